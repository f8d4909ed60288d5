package codec.pkcs12;

import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Stand-in for the codec library's PKCS#12 SafeBag (served by no registry).
 */
public class SafeBag {

	private final PKCS12SafeBag bag;

	SafeBag(PKCS12SafeBag bag) {
		this.bag = bag;
	}

	/**
	 * @return a PKCS8ShroudedKeyBag for a shrouded key bag, else BouncyCastle's value of the bag
	 */
	public Object getBagValue() {
		Object value = bag.getBagValue();
		if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
			return new PKCS8ShroudedKeyBag((PKCS8EncryptedPrivateKeyInfo) value);
		}
		return value;
	}
}
