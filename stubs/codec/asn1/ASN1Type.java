package codec.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.util.ASN1Dump;

/**
 * Stand-in for the codec library's ASN.1 value (served by no registry): one value, held as a
 * BouncyCastle primitive. Sequences, integers, bit and octet strings decode to the subclasses here;
 * a tagged value decodes as its content, so an implicitly tagged key identifier reads as an octet
 * string.
 */
public class ASN1Type {

	private final ASN1Primitive primitive;

	protected ASN1Type(ASN1Encodable value) {
		primitive = value.toASN1Primitive();
	}

	public static ASN1Type valueOf(ASN1Encodable value) {
		ASN1Primitive p = value.toASN1Primitive();
		if (p instanceof org.bouncycastle.asn1.ASN1Sequence) {
			return new ASN1Sequence((org.bouncycastle.asn1.ASN1Sequence) p);
		} else if (p instanceof org.bouncycastle.asn1.ASN1Integer) {
			return new ASN1Integer(((org.bouncycastle.asn1.ASN1Integer) p).getValue());
		} else if (p instanceof org.bouncycastle.asn1.ASN1BitString) {
			return new ASN1BitString((org.bouncycastle.asn1.ASN1BitString) p);
		} else if (p instanceof org.bouncycastle.asn1.ASN1OctetString) {
			return new ASN1OctetString(((org.bouncycastle.asn1.ASN1OctetString) p).getOctets());
		} else if (p instanceof ASN1TaggedObject) {
			return valueOf(((ASN1TaggedObject) p).getBaseObject());
		}
		return new ASN1Type(p);
	}

	ASN1Primitive toASN1Primitive() {
		return primitive;
	}

	public byte[] getEncoded() throws IOException {
		return primitive.getEncoded(ASN1Encoding.DER);
	}

	@Override
	public String toString() {
		return ASN1Dump.dumpAsString(primitive).trim();
	}
}
