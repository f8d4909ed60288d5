package codec;

/**
 * Stand-in for the codec library's Base64 (served by no registry), handed on to java.util.Base64.
 * Decoding skips line breaks and other white space.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) throws CorruptedCodeException {
		try {
			return java.util.Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new CorruptedCodeException(e.getMessage());
		}
	}
}
