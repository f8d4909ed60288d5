package codec.asn1;

/**
 * Stand-in for the codec library's ASN.1 BIT STRING (served by no registry).
 */
public class ASN1BitString extends ASN1Type {

	ASN1BitString(org.bouncycastle.asn1.ASN1BitString bits) {
		super(bits);
	}

	/**
	 * @return one entry per encoded bit, bit 0 first
	 */
	public boolean[] getBits() {
		org.bouncycastle.asn1.ASN1BitString bitString = (org.bouncycastle.asn1.ASN1BitString) toASN1Primitive();
		byte[] bytes = bitString.getBytes();
		boolean[] bits = new boolean[bytes.length * 8 - bitString.getPadBits()];
		for (int i = 0; i < bits.length; i++) {
			bits[i] = (bytes[i / 8] & (0x80 >> (i % 8))) != 0;
		}
		return bits;
	}
}
