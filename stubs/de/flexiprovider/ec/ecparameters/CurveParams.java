package de.flexiprovider.ec.ecparameters;

/**
 * Stand-in for FlexiProvider's named curve parameters (served by no registry): a curve's object
 * identifier and field size.
 */
public class CurveParams {

	private final String oid;
	private final int bits;

	CurveParams(String oid, int bits) {
		this.oid = oid;
		this.bits = bits;
	}

	public String getOID() {
		return oid;
	}

	int getBits() {
		return bits;
	}
}
