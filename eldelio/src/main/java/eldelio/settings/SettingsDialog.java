/*
 * An empty JFace dialog that only passes its parent shell to Dialog.
 */
package eldelio.settings;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class SettingsDialog extends Dialog{

	protected SettingsDialog(Shell parentShell) {
		super(parentShell);
	}

}
