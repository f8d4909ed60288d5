package codec.x501;

/**
 * Stand-in for the codec library (served by no registry): a distinguished name that can't be
 * parsed.
 */
public class BadNameException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadNameException(String message) {
		super(message);
	}
}
