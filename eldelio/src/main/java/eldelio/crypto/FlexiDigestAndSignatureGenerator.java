package eldelio.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Digests and signs through the JCA with the algorithms it is built with.
 */
public class FlexiDigestAndSignatureGenerator {

	private String digest;
	private String signatureAlgorithm;

	/**
	 * @param digest a digest name such as "SHA1"
	 * @param signatureAlgorithm a signature name such as "SHA256withRSA"
	 */
	public FlexiDigestAndSignatureGenerator(String digest, String signatureAlgorithm) {
		this.digest = digest;
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public byte[] digest(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(digest).digest(data);
	}

	public byte[] getSignature(PrivateKey key, byte[] data) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(signatureAlgorithm);
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}
}
