package codec.pkcs12;

import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;

/**
 * Stand-in for the codec library's PKCS#12 AuthenticatedSafe (served by no registry): the PFX's
 * safe contents in order.
 */
public class AuthenticatedSafe {

	private final ContentInfo[] contents;

	AuthenticatedSafe(ContentInfo[] contents) {
		this.contents = contents;
	}

	/**
	 * @throws IllegalStateException where the safe contents are encrypted
	 */
	public SafeContents getSafeContents(int index) {
		try {
			return new SafeContents(new PKCS12SafeBagFactory(contents[index]).getSafeBags());
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
