/*
 * Two-page wizard that fills one CRLJobDescription and, on Finish, tests the issuer password
 * before scheduling a CreateCRLJob with it. Both pages receive that same description in the
 * constructor.
 */
package eldelio.wizards;

import java.security.GeneralSecurityException;

import eldelio.crl.CreateCRLJob;
import eldelio.crypto.KeyStoreProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.Wizard;

public class CRLWizard extends Wizard {

	private CRLJobDescription jobdescription;
	
	
	public CRLWizard()
	{
		super();
		setNeedsProgressMonitor(false);
		jobdescription = new CRLJobDescription();
		setWindowTitle("Create CRL");
		addPage(new CRLWizardFrontPage("CRL Wizard", jobdescription));
		addPage(new CRLWizardPropertiesPage("CRL Wizard", jobdescription));
	}

	
	
	/**
	 * Finish follows the description's complete flag instead of the default check of every page's
	 * completion.
	 */
	@Override
	public boolean canFinish()
	{
		return jobdescription.isComplete();
	}
	
	
	
	@Override
	public boolean performFinish()
	{
		// check the issuer password by unlocking the key pair
		
		try {
			// Unlocking the issuer's key pair serves only as a password test: the key pair is
			// discarded, and the lookup uses the issuer certificate's serial.
			KeyStoreProvider.getInstance().getCertificate(jobdescription.getIssuer().getCertificate().getSerialNumber())
					.getKeyPair(jobdescription.getIssuerPassword());
		} catch (GeneralSecurityException e) {
			IStatus status = new Status(IStatus.ERROR,
					"CRLWizard", IStatus.OK, "GeneralSecurityException caught!", null);
			ErrorDialog.openError(getShell(), "Error",
					"PKCS#12 Password wrong?", status);
			// The wizard stays open, so the password can be corrected.
			return false;
		
		}
		// Returning true after scheduling closes the wizard.
		CreateCRLJob crljob = new CreateCRLJob(jobdescription);
		crljob.schedule();
		return true;
	}
	
}
