package eldelio;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in's activator.
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * Found through the class loader, so it works in the running program and on a plain class path.
	 * @param path a path in the plug-in, e.g. "icons/tick.png"
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return ImageDescriptor.createFromURL(Activator.class.getResource("/" + path));
	}
}
