package codec.pkcs12;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * Stand-in for the codec library's PKCS#12 shrouded key bag (served by no registry): decrypted by
 * BouncyCastle's provider, which is not installed, and handed back as a key of that provider.
 */
public class PKCS8ShroudedKeyBag {

	private static final Provider PROVIDER = new BouncyCastleProvider();

	private final PKCS8EncryptedPrivateKeyInfo encrypted;

	PKCS8ShroudedKeyBag(PKCS8EncryptedPrivateKeyInfo encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * @throws GeneralSecurityException when the password does not decrypt the key
	 */
	public PrivateKey getPrivateKey(char[] password) throws GeneralSecurityException {
		try {
			// BouncyCastle's keys describe themselves by their contents; an EC key keeps the name
			// "EC", which the JDK's EC signature requires.
			return BouncyCastleProvider.getPrivateKey(
					encrypted.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(PROVIDER).build(password)));
		} catch (Exception e) {
			throw new GeneralSecurityException("The private key can't be decrypted", e);
		}
	}
}
