/*
 * A JFace wizard page that collects seven yes/no key usage choices for a certificate and writes
 * them into a shared CertificateJobDescription. The two-argument constructor picks the page title
 * from the job's type. createControl builds one radio pair per usage and sets the defaults.
 * pageComplete turns the selected "Yes" buttons into a nine-slot boolean array. setVisible marks
 * the job complete each time the page is shown or hidden. pageComplete reads the buttons, so
 * createControl must run first, and both it and setVisible need the job that only the two-argument
 * constructor stores.
 */
package eldelio.wizards;

import eldelio.cert.CertificateJobDescription;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * used to define basic key usage constraints (rfc5280 key usage bits)
 *
 */
public class CertificateWizardKeyUsagePage extends WizardPage {
	
	/**
	 * Shared job object that this page writes into: setVisible marks it complete and pageComplete
	 * stores the key usage array in it.
	 */
	private CertificateJobDescription certificateJobDescription;
	
	// certificate key usage selection
	private Button buttonDigitalSignatureYes;
	/**
	 * Only the "Yes" radios are kept as fields, because each pair is mutually exclusive: a pair's
	 * "Yes" being unselected means its "No" is selected.
	 */
	private Button buttonOnlyDecryptionYes;
	private Button buttonOnlyEncryptionYes;
	private Button buttonNonRepudabilityYes;
	private Button buttonKeyAgreementYes;
	private Button buttonDataEncryptionYes;
	private Button buttonKeyEncryptionYes;
	
	/**
	 * Leaves certificateJobDescription null, so setVisible and pageComplete would throw a
	 * NullPointerException on a page built this way.
	 */
	protected CertificateWizardKeyUsagePage(String pageName) {
		super(pageName);
	}

	/**
	 * Reads the type right away, so data must not be null here.
	 */
	protected CertificateWizardKeyUsagePage(String pageName, CertificateJobDescription data) {
		super(pageName);
		certificateJobDescription = data;
		
		// 1 = intermediate CA certificate, 2 = user certificate, otherwise root certificate
		int type = certificateJobDescription.getType();
		// Any type other than CA or USER falls through to the root branch. The user flow is titled
		// step 3/3 while the other two are step 2/2.
		if (type == CertificateJobDescription.CA)	{
			setTitle("Create new CA Certificate 2/2");
			setDescription("Use this Wizard to create a new CA Certificate");
			
		} else if (type == CertificateJobDescription.USER)	{
			setTitle("Create new User Certificate 3/3");
			setDescription("Use this Wizard to create a new User Certificate");
		} else {
			setTitle("Create new Root Certificate 2/2");
			setDescription("Use this Wizard to create a new Root Certificate");
		}
		
	}

	/**
	 * master method called by the wizard application framework
	 */
	@Override
	public void createControl(Composite parent) {
		
		Composite container = new Composite(parent, SWT.NONE);
		// One column, so the single group below takes the full row.
		GridLayout containerGridLayout = new GridLayout(1,false);
		container.setLayout(containerGridLayout);
		
		Group groupBasicConstraints = new Group(container, SWT.NONE);
		// Two columns put each label to the left of its radio composite, giving one row per key
		// usage.
		groupBasicConstraints.setLayout(new GridLayout(2, false));
		groupBasicConstraints.setText("Basic Constraints");
		// FILL_HORIZONTAL stretches the group across the container's width.
		groupBasicConstraints.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Yes/No selection for Digital Signature
		Label labelDigitalSignature = new Label(groupBasicConstraints, SWT.NONE);
		labelDigitalSignature.setText("Digital Signature");
		Composite compositeYesNoSelectionDigitalSignature = new Composite(groupBasicConstraints, SWT.NONE);
		compositeYesNoSelectionDigitalSignature.setLayout(new GridLayout(2, false));
		
		// Each Yes/No pair gets its own composite because SWT makes sibling radio buttons mutually
		// exclusive. Without these composites, all fourteen radios would form one group and only
		// one could be selected.
		buttonDigitalSignatureYes = new Button(compositeYesNoSelectionDigitalSignature, SWT.RADIO);
		buttonDigitalSignatureYes.setText("Yes");
		
		Button buttonDigitalSignatureNo = new Button(compositeYesNoSelectionDigitalSignature, SWT.RADIO);
		buttonDigitalSignatureNo.setText("No");
		
		// Yes/No selection for Key Encryption
		Label labelKeyEncryption = new Label(groupBasicConstraints, SWT.NONE);
		labelKeyEncryption.setText("Key Encryption");
		Composite compositeYesNoSelectionKeyEncryption = new Composite(groupBasicConstraints, SWT.NONE);
		// Three columns with only two buttons leave the third column empty, so Yes and No still
		// share one row, as in the two-column Digital Signature pair.
		compositeYesNoSelectionKeyEncryption.setLayout(new GridLayout(3, false));
		
		buttonKeyEncryptionYes = new Button(compositeYesNoSelectionKeyEncryption, SWT.RADIO);
		buttonKeyEncryptionYes.setText("Yes");
		
		Button buttonKeyEncryptionNo = new Button(compositeYesNoSelectionKeyEncryption, SWT.RADIO);
		buttonKeyEncryptionNo.setText("No");
		
		// Yes/No selection for Data Encryption
		Label labelDataEncryption = new Label(groupBasicConstraints, SWT.NONE);
		labelDataEncryption.setText("Data Encryption");
		Composite compositeYesNoSelectionDataEncryption = new Composite(groupBasicConstraints, SWT.NONE);
		compositeYesNoSelectionDataEncryption.setLayout(new GridLayout(3, false));
		
		buttonDataEncryptionYes = new Button(compositeYesNoSelectionDataEncryption, SWT.RADIO);
		buttonDataEncryptionYes.setText("Yes");
		
		Button buttonDataEncryptionNo = new Button(compositeYesNoSelectionDataEncryption, SWT.RADIO);
		buttonDataEncryptionNo.setText("No");
		
		// Yes/No selection for Key Agreement
		Label labelKeyAgreement = new Label(groupBasicConstraints, SWT.NONE);
		labelKeyAgreement.setText("Key Agreement");
		Composite compositeYesNoSelectionKeyAgreement = new Composite(groupBasicConstraints, SWT.NONE);
		compositeYesNoSelectionKeyAgreement.setLayout(new GridLayout(3, false));
		
		buttonKeyAgreementYes = new Button(compositeYesNoSelectionKeyAgreement, SWT.RADIO);
		buttonKeyAgreementYes.setText("Yes");
		
		Button buttonKeyAgreementNo = new Button(compositeYesNoSelectionKeyAgreement, SWT.RADIO);
		buttonKeyAgreementNo.setText("No");
		
		// Yes/No selection for Non-Repudability
		Label labelNonRepudability = new Label(groupBasicConstraints, SWT.NONE);
		labelNonRepudability.setText("Non-Repudability");
		Composite compositeYesNoSelectionNonRepudability = new Composite(groupBasicConstraints, SWT.NONE);
		compositeYesNoSelectionNonRepudability.setLayout(new GridLayout(3, false));
		
		buttonNonRepudabilityYes = new Button(compositeYesNoSelectionNonRepudability, SWT.RADIO);
		buttonNonRepudabilityYes.setText("Yes");
		
		Button buttonNonRepudabilityNo = new Button(compositeYesNoSelectionNonRepudability, SWT.RADIO);
		buttonNonRepudabilityNo.setText("No");
		
		// Yes/No selection for Only Encryption
		Label labelOnlyEncryption = new Label(groupBasicConstraints, SWT.NONE);
		labelOnlyEncryption.setText("Only Encryption");
		Composite compositeYesNoSelectionOnlyEncryption = new Composite(groupBasicConstraints, SWT.NONE);
		compositeYesNoSelectionOnlyEncryption.setLayout(new GridLayout(3, false));
		
		buttonOnlyEncryptionYes = new Button(compositeYesNoSelectionOnlyEncryption, SWT.RADIO);
		buttonOnlyEncryptionYes.setText("Yes");
		
		Button buttonOnlyEncryptionNo = new Button(compositeYesNoSelectionOnlyEncryption, SWT.RADIO);
		buttonOnlyEncryptionNo.setText("No");
		
		// Yes/No selection for Only Decryption
		Label labelOnlyDecryption = new Label(groupBasicConstraints, SWT.NONE);
		labelOnlyDecryption.setText("Only Decryption");
		Composite compositeYesNoSelectionOnlyDecryption = new Composite(groupBasicConstraints, SWT.NONE);
		compositeYesNoSelectionOnlyDecryption.setLayout(new GridLayout(3, false));
		
		buttonOnlyDecryptionYes = new Button(compositeYesNoSelectionOnlyDecryption, SWT.RADIO);
		buttonOnlyDecryptionYes.setText("Yes");
		
		Button buttonOnlyDecryptionNo = new Button(compositeYesNoSelectionOnlyDecryption, SWT.RADIO);
		buttonOnlyDecryptionNo.setText("No");
		
		// set default values
		buttonDataEncryptionYes.setSelection(true);
		// By default the five ordinary usages are on. For the two "Only" choices, "No" is
		// selected, so bits 7 and 8 read false unless the user changes them.
		buttonDigitalSignatureYes.setSelection(true);
		buttonKeyAgreementYes.setSelection(true);
		buttonKeyEncryptionYes.setSelection(true);
		buttonNonRepudabilityYes.setSelection(true);
		buttonOnlyDecryptionNo.setSelection(true);
		buttonOnlyEncryptionNo.setSelection(true);
		
		// Hands the container to the wizard as this page's control; the framework expects this to
		// be set once createControl returns.
		setControl(container);
		
	}
		
	/**
	 * is called on page completion, data is passed to certificateJobDescription
	 */
	public void pageComplete() {
		// key usage data follows the rfc5280 key usage bit order
		boolean keyUsage[]  = new boolean[9];
		// Each array index is the bit position in the key usage bit string. With the default
		// selections the array reads true, true, true, true, true, false, false, false, false.
		keyUsage[0] = buttonDigitalSignatureYes.getSelection();
		keyUsage[1] = buttonNonRepudabilityYes.getSelection();
		keyUsage[2] = buttonKeyEncryptionYes.getSelection();
		keyUsage[3] = buttonDataEncryptionYes.getSelection();
		keyUsage[4] = buttonKeyAgreementYes.getSelection();
		keyUsage[5] = false; // cert sign is not selectable here
		keyUsage[6] = false; // cRLSign is not selectable here
		keyUsage[7] = buttonOnlyEncryptionYes.getSelection();
		keyUsage[8] = buttonOnlyDecryptionYes.getSelection();
		// A fresh array is built on every call, so calling pageComplete again replaces the earlier
		// choice with the current button states.
		certificateJobDescription.setKeyUsage(keyUsage);
		
	}
	

	/**
	 * is executed when displaying this page
	 */
	@Override
	public void setVisible(boolean visible)	{
		
		// notify data object that creation might start
		certificateJobDescription.setComplete();
		
		// let standard setVisible do its work
		super.setVisible(visible);
	}
}
