package eldelio.wizards;

import eldelio.cert.CertificateJobDescription;

/**
 * This Class provides a convenient way to create the different types of Certificate Wizards
 * needed in Mini-CA.
 */
public class CertificateWizardFactory {
	
	/**
	 * Created on first call to getInstance.
	 */
	private static CertificateWizardFactory instance = null;
	
	public static CertificateWizardFactory getInstance() {
		if (instance == null)
			instance = new CertificateWizardFactory();
		return instance;
	}
	
	
    /**
     * This method sets up a Wizard for creating a Certificate & Keypair in Batch Mode
     *  
     * @return CertificateWizard
     */
	public CertificateWizard createBatchCertificateWizard() {
		// Type 3 gives the batch title and the single-page wizard. It also gets the issuer
		// password check in performFinish.
		CertificateJobDescription certificateJobDescription = new CertificateJobDescription(CertificateJobDescription.BATCH);
		
		CertificateWizardFrontPage frontPage = new CertificateWizardFrontPage("Create new User Certificate (Batch Mode) 1/1", certificateJobDescription);
		CertificateWizard wizard = new CertificateWizard(frontPage, certificateJobDescription);
		
		return wizard;
	}
	
    /**
     * This method sets up a Wizard for creating a CA Certificate & Keypair
     *  
     * @return CertificateWizard
     */
	public CertificateWizard createCACertificateWizard() {
		// Type 1 uses the front and properties pages. Its issuer password is checked on finish.
		CertificateJobDescription certificateJobDescription = new CertificateJobDescription(CertificateJobDescription.CA);
		
		CertificateWizardFrontPage frontPage = new CertificateWizardFrontPage("Create new CA Certificate 1/2", certificateJobDescription);
		CertificateWizardPropertiesPage propertiesPage = new CertificateWizardPropertiesPage("Create new CA Certificate 2/2", certificateJobDescription);
		CertificateWizard wizard = new CertificateWizard(frontPage, propertiesPage, certificateJobDescription);
		
		return wizard;
	}
	
    /**
     * This method sets up a Wizard for creating a Certificate & Keypair in One-Click Mode
     *  
     * @return CertificateWizard
     */
	public CertificateWizard createOneClickCertificateWizard() {
		// Type 4 gives the one-click title and skips the issuer password check on finish.
		CertificateJobDescription certificateJobDescription = new CertificateJobDescription(CertificateJobDescription.ONECLICK);
		
		CertificateWizardFrontPage frontPage = new CertificateWizardFrontPage("Create new User Certificate (One Click Mode) 1/1", certificateJobDescription);
		CertificateWizard wizard = new CertificateWizard(frontPage, certificateJobDescription);
		
		return wizard;
	}
	
    /**
     * This method sets up a Wizard for creating a Root Certificate & Keypair
     *  
     * @return CertificateWizard
     */
	public CertificateWizard createRootCertificateWizard() {
		// Type 0 skips the issuer password check on finish.
		CertificateJobDescription certificateJobDescription = new CertificateJobDescription(CertificateJobDescription.ROOT);
		
		CertificateWizardFrontPage frontPage = new CertificateWizardFrontPage("Create new Root Certificate 1/2", certificateJobDescription);
		CertificateWizardPropertiesPage propertiesPage = new CertificateWizardPropertiesPage("Create new Root Certificate 2/2", certificateJobDescription);
		CertificateWizard wizard = new CertificateWizard(frontPage, propertiesPage, certificateJobDescription);
		
		return wizard;
	}
	
    /**
     * This method sets up a Wizard for creating a Certificate & Keypair
     *  
     * @return CertificateWizard
     */
	public CertificateWizard createUserCertificateWizard() {
		// Type 2 is the only wizard with a key usage page. The "1/3" to "3/3" titles match the
		// three pages added.
		CertificateJobDescription certificateJobDescription = new CertificateJobDescription(CertificateJobDescription.USER);
		
		CertificateWizardFrontPage frontPage = new CertificateWizardFrontPage("Create new User Certificate 1/3", certificateJobDescription);
		CertificateWizardPropertiesPage propertiesPage = new CertificateWizardPropertiesPage("Create new User Certificate 2/3", certificateJobDescription);
		CertificateWizardKeyUsagePage keyusagepage = new CertificateWizardKeyUsagePage("Create new User Certificate 3/3", certificateJobDescription);
		CertificateWizard wizard = new CertificateWizard(frontPage, propertiesPage, keyusagepage, certificateJobDescription);
		
		return wizard;
	}
}
