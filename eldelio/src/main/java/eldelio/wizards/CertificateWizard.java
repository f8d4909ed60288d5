package eldelio.wizards;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import eldelio.cert.CertificateJobDescription;
import eldelio.cert.CreateCertificateJob;
import eldelio.crypto.KeyStoreProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.Wizard;

/**
 * This class contains the Wizard, which consists of a list of Pages
 * Parts of the frontPage, propertiesPage and keyUsagePage depend on the
 * specificities of the Certificate to be created.
 */
public class CertificateWizard extends Wizard {
	
	
	private CertificateJobDescription jobdescription;
	private CertificateWizardFrontPage front = null;
	private CertificateWizardPropertiesPage properties = null;
	private CertificateWizardKeyUsagePage keyusage = null;
	
	/**
	 * Single-page wizard. Only types 3 (batch) and 4 (one-click) get their own title here. Other
	 * types keep the default title.
	 */
	public CertificateWizard(CertificateWizardFrontPage frontpage, 
			CertificateJobDescription jobdescription) {
		front = frontpage;
		
		setNeedsProgressMonitor(false);
		addPage(frontpage);
		
		if (jobdescription.getType() == CertificateJobDescription.BATCH) {
			this.setWindowTitle("Create Certificate (Batch Mode)");
		} else if (jobdescription.getType() == CertificateJobDescription.ONECLICK) {
			this.setWindowTitle("Create Certificate (One-Click)");
		}
		
		this.jobdescription = jobdescription;

	}
	
	
	public CertificateWizard(CertificateWizardFrontPage frontpage, CertificateWizardPropertiesPage propertiespage,
			CertificateJobDescription jobdescription) {
		front = frontpage;
		properties = propertiespage;
		
		setNeedsProgressMonitor(false);
		addPage(frontpage);
		addPage(propertiespage);
		this.setWindowTitle("Create Certificate");
		
		this.jobdescription = jobdescription;
	}
	
	public CertificateWizard(CertificateWizardFrontPage frontpage, CertificateWizardPropertiesPage propertiespage,
			CertificateWizardKeyUsagePage keyusagepage, CertificateJobDescription jobdescription) {
		front = frontpage;
		properties = propertiespage;
		keyusage = keyusagepage;
		
		setNeedsProgressMonitor(false);
		addPage(frontpage);
		addPage(propertiespage);
		addPage(keyusagepage);
		this.setWindowTitle("Create Certificate");
		
		this.jobdescription = jobdescription;
	}
		
	/**
	 * Finishing depends only on the job description's flag, not on each page's complete state.
	 */
	public boolean canFinish() {	
		return jobdescription.isComplete();
	}
	

	public boolean performFinish() {
		// The front page is finalised before the issuer and password are read from the job
		// description.
		front.pageComplete();

		// except for root and one-click certificates, check the issuer password by loading its key pair
		if (jobdescription.getType() != CertificateJobDescription.ROOT && jobdescription.getType() != CertificateJobDescription.ONECLICK) {
			try {				
				// The issuer is held as a decimal serial string. The key pair is discarded;
				// loading it only checks that the password opens it.
				KeyStoreProvider
					.getInstance()
					.getCertificate(
							new BigInteger(jobdescription.getIssuer()))
					.getKeyPair(jobdescription.getIssuerPassword());
			} catch (GeneralSecurityException e1) {
				Status status = new Status(IStatus.ERROR, "CertificateWizard", IStatus.OK, "GeneralSecurityException caught!", null);
				ErrorDialog.openError(getShell(), "Error", "PKCS#12 Password wrong?", status);
				// The wizard stays open after the error dialog, so the password can be
				// corrected, and no job is scheduled.
				return false;
			} 

		}
		
		// The properties and key usage pages exist only for wizards built with the longer
		// constructors.
		if (properties != null) {
			properties.pageComplete();
		}
		if (keyusage != null) {
			keyusage.pageComplete();
		}
		
		CreateCertificateJob job = new CreateCertificateJob(jobdescription);
		// Marked as a user job, so its progress is shown to the user.
		job.setUser(true);
		job.schedule();
		
		return true;
	}

}
