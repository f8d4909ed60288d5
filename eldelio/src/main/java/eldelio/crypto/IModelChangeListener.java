package eldelio.crypto;

/**
 * Tells the listener that the model has changed and
 * its data needs to be refreshed.
 *
 */
public interface IModelChangeListener {

	/**
	 * Implementations here defer widget work to a UIJob instead of touching the UI directly.
	 */
	public void refresh();
}
