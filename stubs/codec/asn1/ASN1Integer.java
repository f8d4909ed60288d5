package codec.asn1;

import java.math.BigInteger;

/**
 * Stand-in for the codec library's ASN.1 INTEGER (served by no registry).
 */
public class ASN1Integer extends ASN1Type {

	private final BigInteger value;

	public ASN1Integer(int value) {
		this(BigInteger.valueOf(value));
	}

	public ASN1Integer(BigInteger value) {
		super(new org.bouncycastle.asn1.ASN1Integer(value));
		this.value = value;
	}

	public BigInteger getBigInteger() {
		return value;
	}

	@Override
	public String toString() {
		return "Integer " + value;
	}
}
