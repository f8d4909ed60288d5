package codec.x509.extensions;

import codec.asn1.ASN1ObjectIdentifier;
import codec.asn1.ASN1Type;
import codec.x509.X509Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;

/**
 * Stand-in for the codec library's authority key identifier extension (served by no registry):
 * the key identifier and the issuer certificate's serial number, encoded by BouncyCastle.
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

	@Override
	public ASN1Type getValue() {
		return ASN1Type.valueOf(new AuthorityKeyIdentifier(keyIdentifier, null, certSerialNumber));
	}
}
