package codec.x509;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * Stand-in for the codec library's algorithm identifier (served by no registry): a JCA signature
 * name such as "SHA256withRSA" mapped to its object identifier by BouncyCastle.
 */
public class AlgorithmIdentifier {

	private final org.bouncycastle.asn1.x509.AlgorithmIdentifier identifier;

	/**
	 * @throws NoSuchAlgorithmException for a name that has no identifier
	 */
	public AlgorithmIdentifier(String algorithm) throws NoSuchAlgorithmException {
		try {
			identifier = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException(algorithm);
		}
	}

	org.bouncycastle.asn1.x509.AlgorithmIdentifier toASN1() {
		return identifier;
	}
}
