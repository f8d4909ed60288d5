/*
 * Runs when a menu command fires. It reads the command's wizard parameter, asks the certificate
 * wizard factory for the matching wizard or builds a CRL wizard, and shows that wizard in a dialog
 * on the active shell.
 */
package eldelio;

import eldelio.wizards.CRLWizard;
import eldelio.wizards.CertificateWizardFactory;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the wizard that the menu entry names in the parameter "eldelio.wizard": root, ca, user,
 * batch, oneclick or crl.
 */
public class OpenWizardHandler extends AbstractHandler {

	private static final String WIZARD_PARAMETER = "eldelio.wizard";

	@Override
	public Object execute(ExecutionEvent event) {
		CertificateWizardFactory factory = CertificateWizardFactory.getInstance();
		String name = event.getParameter(WIZARD_PARAMETER);
		IWizard wizard;
		// Comparing from the literal keeps a missing parameter, which arrives as null, from
		// throwing; it falls through to the last branch instead.
		if ("root".equals(name)) {
			wizard = factory.createRootCertificateWizard();
		} else if ("ca".equals(name)) {
			wizard = factory.createCACertificateWizard();
		} else if ("user".equals(name)) {
			wizard = factory.createUserCertificateWizard();
		} else if ("batch".equals(name)) {
			wizard = factory.createBatchCertificateWizard();
		} else if ("oneclick".equals(name)) {
			wizard = factory.createOneClickCertificateWizard();
		} else {
			// Any name not matched above opens the CRL wizard.
			wizard = new CRLWizard();
		}
		new WizardDialog(HandlerUtil.getActiveShell(event), wizard).open();
		return null;
	}
}
