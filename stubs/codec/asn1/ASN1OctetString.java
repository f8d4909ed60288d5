package codec.asn1;

import org.bouncycastle.asn1.DEROctetString;

/**
 * Stand-in for the codec library's ASN.1 OCTET STRING (served by no registry); its text is
 * "Octet String " followed by each byte as two hex digits and a space.
 */
public class ASN1OctetString extends ASN1Type {

	private final byte[] octets;

	public ASN1OctetString(byte[] octets) {
		super(new DEROctetString(octets));
		this.octets = octets.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Octet String ");
		for (byte b : octets) {
			sb.append(String.format("%02X ", b & 0xFF));
		}
		return sb.toString();
	}
}
