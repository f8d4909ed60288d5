package codec.pkcs12;

import org.bouncycastle.pkcs.PKCS12SafeBag;

/**
 * Stand-in for the codec library's PKCS#12 SafeContents (served by no registry).
 */
public class SafeContents {

	private final PKCS12SafeBag[] bags;

	SafeContents(PKCS12SafeBag[] bags) {
		this.bags = bags;
	}

	public SafeBag getSafeBag(int index) {
		return new SafeBag(bags[index]);
	}
}
