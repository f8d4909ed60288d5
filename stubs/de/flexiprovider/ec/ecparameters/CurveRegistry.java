package de.flexiprovider.ec.ecparameters;

/**
 * Stand-in for FlexiProvider's curve registry (served by no registry): the named curves that the
 * JDK's EC key pair generator supports, secp256r1, secp384r1 and secp521r1.
 */
public class CurveRegistry {

	public static final CurveParams[] curveParams = {
		new CurveParams("1.2.840.10045.3.1.7", 256),
		new CurveParams("1.3.132.0.34", 384),
		new CurveParams("1.3.132.0.35", 521)
	};

	/**
	 * @return the smallest curve whose field has at least that many bits, null if none is that large
	 */
	public static CurveParams getDefaultCurveParams(int bits) {
		for (CurveParams params : curveParams) {
			if (params.getBits() >= bits) {
				return params;
			}
		}
		return null;
	}
}
