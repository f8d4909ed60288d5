package codec.x509.extensions;

import codec.asn1.ASN1ObjectIdentifier;
import codec.asn1.ASN1Type;
import codec.x509.X509Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Stand-in for the codec library's authority key identifier extension (served by no registry):
 * the key identifier and the issuer certificate's serial number.
 */
public class AuthorityKeyIdentifierExtension extends X509Extension {

	private byte[] keyIdentifier;
	private BigInteger certSerialNumber;

	public AuthorityKeyIdentifierExtension() {
		super(new ASN1ObjectIdentifier("2.5.29.35"), false, null);
	}

	public void setKeyIdentifier(byte[] keyIdentifier) {
		this.keyIdentifier = keyIdentifier;
	}

	public void setCertSerialNumber(BigInteger certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}

	/**
	 * @return SEQUENCE { [0] keyIdentifier, [2] certSerialNumber }, each where it is set
	 */
	@Override
	public ASN1Type getValue() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		if (keyIdentifier != null) {
			v.add(new DERTaggedObject(false, 0, new DEROctetString(keyIdentifier)));
		}
		if (certSerialNumber != null) {
			v.add(new DERTaggedObject(false, 2, new ASN1Integer(certSerialNumber)));
		}
		return ASN1Type.valueOf(new DERSequence(v));
	}
}
