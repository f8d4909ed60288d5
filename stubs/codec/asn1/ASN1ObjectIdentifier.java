package codec.asn1;

/**
 * Stand-in for the codec library's ASN.1 OBJECT IDENTIFIER (served by no registry); its text is
 * the dotted form, e.g. "2.5.29.20".
 */
public class ASN1ObjectIdentifier extends ASN1Type {

	public ASN1ObjectIdentifier(String oid) {
		super(new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid));
	}

	@Override
	public String toString() {
		return ((org.bouncycastle.asn1.ASN1ObjectIdentifier) toASN1Primitive()).getId();
	}
}
