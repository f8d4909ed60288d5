package codec.asn1;

/**
 * Stand-in for the codec library (served by no registry): an ASN.1 structure that can't be read or
 * built.
 */
public class ASN1Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public ASN1Exception(String message) {
		super(message);
	}
}
