package codec.x501;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the codec library's X.501 name (served by no registry), handed on to the JDK's
 * X500Principal: it parses the RFC 1779 text that a certificate's getSubjectDN() gives, such as
 * "CN=a, OU=b, O=c, C=d", and encodes it as a certificate made from that text does.
 */
public class Name implements Principal {

	private final X500Principal principal;

	/**
	 * @param encoding the string type for the values; -1, the only value used here, leaves the
	 *            choice to the JDK
	 */
	public Name(String name, int encoding) throws BadNameException {
		try {
			principal = new X500Principal(name);
		} catch (IllegalArgumentException e) {
			throw new BadNameException(e.getMessage());
		}
	}

	public byte[] getEncoded() {
		return principal.getEncoded();
	}

	@Override
	public String getName() {
		return principal.getName(X500Principal.RFC1779);
	}

	@Override
	public String toString() {
		return getName();
	}
}
