package codec;

/**
 * Stand-in for the codec library (served by no registry): thrown when Base64 text can't be decoded.
 */
public class CorruptedCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public CorruptedCodeException(String message) {
		super(message);
	}
}
