/*
 * Displays one certificate, read-only, in a tabbed Eclipse editor. init takes the certificate from
 * a CertificateMultiPageEditorInput and wraps it in a CertificateHelper. createPages then builds
 * the Properties, Details, ASN.1 and Keys tabs in that order. It adds the Last CRL and Last Delta
 * CRL tabs only when the path length is not "-1" and those lists exist. On the Keys tab, a UI job
 * passes the entered PKCS#12 password to the ICertificate; success stores the private key and
 * calls showPrivateKey, failure fills the error label. The shared white color and the tab icons
 * come from one resource manager released in dispose.
 */
package eldelio.editors;

import codec.x509.X509Crl;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;

import eldelio.Activator;
import eldelio.crypto.ICaCertificate;
import eldelio.crypto.ICertificate;
import eldelio.util.CertificateHelper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.progress.UIJob;

public class CertificateMultiPageEditor
	extends MultiPageEditorPart {

	/**
	 * Identifier for opening this editor; its value equals the fully qualified class name.
	 */
	public static String ID = "eldelio.editors.CertificateMultiPageEditor";

	/**
	 * The password and private-key widgets are fields because createPage4 builds them while
	 * showPrivateKey and the decryption job change them later; they stay null until createPages
	 * has run.
	 */
	private Group groupPKCS12Password;
	private Text textPKCS12Password;
	private Composite compositePKCS12Password;
	private Label labelPKCS12Password;
	private Button buttonPKCS12Password;
	private Text textPrivateKey;
	private Label labelPrivateKey;
	private Composite composite;
	private Composite compositePrivateKey;
	private Group groupDecryptedPrivateKey;
	/**
	 * Set in init from the input's X509 certificate; every page builder reads the displayed values
	 * through it.
	 */
	private CertificateHelper certHelper;
	/**
	 * Source of the key pair for the Keys tab and of the CRLs for the last two tabs.
	 */
	private ICertificate icert;
	/**
	 * Private key from the last successful decryption; null until the user enters a password that
	 * getKeyPair accepts, and showPrivateKey reads it, so it must be set before that call.
	 */
	private PrivateKey pk;
	/**
	 * Background of every read-only text field; created at the start of createPages, before any
	 * page builder reads it, and released through resources.
	 */
	private Color white;
	/**
	 * Shows the wrong-password message under the password field; cleared on the next key press.
	 */
	private Label labelError;
	/**
	 * Creates the icons and the color of the pages, and releases them when the editor closes.
	 */
	private LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources());

	/**
	 * Saving does nothing; with isDirty always false the workbench has nothing to save.
	 */
	public void doSave(final IProgressMonitor monitor) {// nothing
	}

	public void doSaveAs() {// nothing
	}

	/**
	 * The <code>MultiPageEditorPart</code> implementation of this
	 * <code>IEditorPart</code> method sets its site to the given site.
	 */
	@Override
	public void init(final IEditorSite site, final IEditorInput input)
		throws PartInitException {
		// The input must be a CertificateMultiPageEditorInput, or the casts below throw
		// ClassCastException. The helper and icert set here feed every page that createPages
		// builds later.
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		certHelper =
			new CertificateHelper(((CertificateMultiPageEditorInput) input)
				.getCertificate());
		icert = ((CertificateMultiPageEditorInput) input).getICertificate();
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void setFocus() {

	}

	/**
	 * Disables the password controls and shows the decrypted private key.
	 */
	public void showPrivateKey() {
		// Disabling every password control keeps the user from starting another decryption once
		// the key is shown.
		groupPKCS12Password.setEnabled(false);
		labelPKCS12Password.setEnabled(false);
		textPKCS12Password.setEnabled(false);
		buttonPKCS12Password.setEnabled(false);
		compositePKCS12Password.setEnabled(false);
		groupDecryptedPrivateKey.redraw();
		// createPage4 hid this group; after the key text is set, layout() on its parent lets the
		// grid size it to that text.
		groupDecryptedPrivateKey.setVisible(true);
		textPrivateKey.setText(pk.toString());
		groupDecryptedPrivateKey.getParent().layout();
	}

	/**
	 * Creates the properties page showing subject, issuer, serial number and
	 * validity period.
	 */
	private void createPage1() {
		// The labels below assume index 0 is CN, 1 O, 2 OU and 3 C in both DN arrays, and that
		// validity holds the start at 0 and the end at 1; shorter arrays throw
		// ArrayIndexOutOfBoundsException.
		String[] subject_dn;
		String[] issuer_dn;
		String[] validity;
		subject_dn = certHelper.getSubjectDN_array();
		issuer_dn = certHelper.getIssuerDN_array();
		validity = certHelper.getValidity();

		// Unlike the other pages, this page's container is kept in the composite field.
		composite = new Composite(getContainer(), SWT.NONE);
		final GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		final Group subjectGroup = new Group(composite, SWT.NONE);
		subjectGroup.setLayout(new GridLayout(2, false));
		subjectGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		subjectGroup.setText("Subject");
		final Label labelID = new Label(subjectGroup, SWT.RIGHT);
		// Every label gets a fixed 130-pixel width hint, so the value columns of all groups line
		// up.
		labelID.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelID.setText("Key Identifier:");
		// Key identifiers can be long, so this field wraps and scrolls, unlike the single-line
		// name fields.
		final Text textID = new Text(subjectGroup, SWT.MULTI | SWT.WRAP
			| SWT.V_SCROLL | SWT.BORDER);
		textID.setEditable(false);
		textID.setText(certHelper.getSKIE());
		textID
			.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textID.setBackground(white);
		final Label labelCN = new Label(subjectGroup, SWT.RIGHT);
		labelCN.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelCN.setText("Common Name (CN):");
		final Text textCN =
			new Text(subjectGroup, SWT.BORDER);
		textCN.setEditable(false);
		textCN.setText(subject_dn[0]);
		textCN.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textCN.setBackground(white);
		final Label labelO = new Label(subjectGroup, SWT.RIGHT);
		labelO.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelO.setText("Organisation (O):");
		final Text textO =
			new Text(subjectGroup, SWT.BORDER);
		textO.setEditable(false);
		textO.setText(subject_dn[1]);
		textO.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textO.setBackground(white);
		final Label labelOU = new Label(subjectGroup, SWT.RIGHT);
		labelOU.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelOU.setText("Organisational Unit (OU):");
		final Text textOU =
			new Text(subjectGroup, SWT.BORDER);
		textOU.setEditable(false);
		textOU.setText(subject_dn[2]);
		textOU.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textOU.setBackground(white);
		final Label labelC = new Label(subjectGroup, SWT.RIGHT);
		labelC.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelC.setText("Country (C):");
		final Text textC =
			new Text(subjectGroup, SWT.BORDER);
		textC.setEditable(false);
		textC.setText(subject_dn[3]);
		textC.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textC.setBackground(white);

		final Group issuerGroup = new Group(composite, 1);
		issuerGroup.setText("Issuer");
		issuerGroup.setLayout(new GridLayout(2, false));
		issuerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Label labelIssuerID = new Label(issuerGroup, SWT.RIGHT);
		labelIssuerID.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelIssuerID.setText("Key Identifier:");
		final Text textIssuerID =
			new Text(issuerGroup, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL
				| SWT.BORDER);
		textIssuerID.setEditable(false);
		textIssuerID.setText(certHelper.getAKIE());
		textIssuerID.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textIssuerID.setBackground(white);
		final Label labelIssuerCN = new Label(issuerGroup, SWT.RIGHT);
		labelIssuerCN.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelIssuerCN.setText("Common Name (CN):");
		final Text textIssuerCN =
			new Text(issuerGroup, SWT.BORDER);
		textIssuerCN.setEditable(false);
		textIssuerCN.setText(issuer_dn[0]);
		textIssuerCN
			.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textIssuerCN.setBackground(white);
		final Label labelIssuerO = new Label(issuerGroup, SWT.RIGHT);
		labelIssuerO.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelIssuerO.setText("Organisation (O):");
		final Text textIssuerO =
			new Text(issuerGroup, SWT.BORDER);
		textIssuerO.setEditable(false);
		textIssuerO.setText(issuer_dn[1]);
		textIssuerO
			.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textIssuerO.setBackground(white);
		final Label labelIssuerOU = new Label(issuerGroup, SWT.RIGHT);
		labelIssuerOU.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelIssuerOU.setText("Organisational Unit (OU):");
		final Text textIssuerOU =
			new Text(issuerGroup, SWT.BORDER);
		textIssuerOU.setEditable(false);
		textIssuerOU.setText(issuer_dn[2]);
		textIssuerOU
			.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textIssuerOU.setBackground(white);
		final Label labelIssuerC = new Label(issuerGroup, SWT.RIGHT);
		labelIssuerC.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelIssuerC.setText("Country (C):");
		final Text textIssuerC =
			new Text(issuerGroup, SWT.BORDER);
		textIssuerC.setEditable(false);
		textIssuerC.setText(issuer_dn[3]);
		textIssuerC
			.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textIssuerC.setBackground(white);

		final Group serialGroup = new Group(composite, 1);
		serialGroup.setText("Serial Number (SN)");
		serialGroup.setLayout(new GridLayout(1, false));
		serialGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Text textSerial =
			new Text(serialGroup, SWT.BORDER);
		// The serial number is shown as its toString result.
		textSerial.setText(certHelper.getCertificate().getSerialNumber()
			.toString());
		textSerial.setEditable(false);
		textSerial.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textSerial.setBackground(white);

		final Group timeGroup = new Group(composite, 1);
		timeGroup.setText("Validity Period");
		timeGroup.setLayout(new GridLayout(2, false));
		timeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Label labelTimeStart = new Label(timeGroup, SWT.NONE);
		labelTimeStart.setText("Not before:");
		labelTimeStart.setLayoutData(new GridData(130, SWT.DEFAULT));
		final Text textTimeStart =
			new Text(timeGroup, SWT.BORDER);
		textTimeStart.setText(validity[0]);
		textTimeStart.setEditable(false);
		textTimeStart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textTimeStart.setBackground(white);
		final Label labelTimeEnd = new Label(timeGroup, SWT.NONE);
		labelTimeEnd.setText("Not after:");
		labelTimeEnd.setLayoutData(new GridData(130, SWT.DEFAULT));
		final Text textTimeEnd = new Text(timeGroup, SWT.BORDER);
		textTimeEnd.setText(validity[1]);
		textTimeEnd.setEditable(false);
		textTimeEnd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textTimeEnd.setBackground(white);

		// addPage returns the new tab's index, which setPageText needs. createPages calls the
		// builders in order, so this page becomes the first tab.
		final int index = addPage(composite);
		setPageText(index, "Properties");
	}

	private void createPage2() {
		// Both icons are created through the resource manager, so dispose releases them together
		// with the editor.
		final Image image_true =
			resources.createImage(Activator.getImageDescriptor("icons/tick.png"));
		final Image image_false =
			resources.createImage(Activator.getImageDescriptor("icons/cross.png"));
		// Each entry indexes images_keyusage, so it must be 0 or 1. Nine entries are read below,
		// in the order of the labels.
		final int[] key_usage = certHelper.getKeyUsage_int();
		// indexed by a key usage flag: 0 = not set, 1 = set
		final Image[] images_keyusage = {
			image_false, image_true
		};

		final Composite composite = new Composite(getContainer(), SWT.NULL);
		final GridLayout layout = new GridLayout(1, true);
		composite.setLayout(layout);

		final Group caParametersGroup = new Group(composite, SWT.NONE);
		caParametersGroup.setLayout(new GridLayout(2, false));
		caParametersGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		caParametersGroup.setText("Basic Contstraints");
		final Label labelIsCA = new Label(caParametersGroup, SWT.RIGHT);
		labelIsCA.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelIsCA.setText("CA Certificate:");
		final Label labelIsCAValue = new Label(caParametersGroup, SWT.RIGHT);
		labelIsCAValue.setLayoutData(new GridData(30, SWT.DEFAULT));
		final Label labelPathLength = new Label(caParametersGroup, SWT.RIGHT);
		labelPathLength.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelPathLength.setText("Path Length:");
		final Text textPathLength =
			new Text(caParametersGroup, SWT.BORDER);
		textPathLength.setEditable(false);
		textPathLength.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textPathLength.setBackground(white);

		// A path length of "-1" is shown as not a CA certificate: cross icon and "Not available".
		// Any other string, for example "0", shows the tick and that text.
		final String length = certHelper.getPathLength();
		if ("-1".equals(length)) {
			labelIsCAValue.setImage(image_false);
			textPathLength.setText("Not available");
		}
		else {
			labelIsCAValue.setImage(image_true);
			textPathLength.setText(String.valueOf(length));
		}

		final Group keyUsageGroup = new Group(composite, SWT.NONE);
		// Four columns hold two label and icon pairs per row, so the nine flags take five rows,
		// the last with one pair.
		keyUsageGroup.setLayout(new GridLayout(4, false));
		keyUsageGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		keyUsageGroup.setText("Key Usage");
		final Label labelSigning = new Label(keyUsageGroup, SWT.RIGHT);
		labelSigning.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelSigning.setText("Signing:");
		final Label labelSigningValue = new Label(keyUsageGroup, SWT.RIGHT);
		labelSigningValue.setLayoutData(new GridData(30, SWT.DEFAULT));
		// For example, key_usage[0] == 1 selects image_true, the tick, and 0 selects the cross.
		labelSigningValue.setImage(images_keyusage[key_usage[0]]);
		final Label labelNonRepudiability =
			new Label(keyUsageGroup, SWT.RIGHT);
		labelNonRepudiability.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelNonRepudiability.setText("Non-Repudiability:");
		final Label labelNonRepudiabilityValue =
			new Label(keyUsageGroup, SWT.RIGHT);
		labelNonRepudiabilityValue.setLayoutData(new GridData(30,
			SWT.DEFAULT));
		labelNonRepudiabilityValue.setImage(images_keyusage[key_usage[1]]);
		final Label labelKeyEncryption = new Label(keyUsageGroup, SWT.RIGHT);
		labelKeyEncryption.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelKeyEncryption.setText("Key Encryption:");
		final Label labelKeyEncryptionValue =
			new Label(keyUsageGroup, SWT.RIGHT);
		labelKeyEncryptionValue.setLayoutData(new GridData(30, SWT.DEFAULT));
		labelKeyEncryptionValue.setImage(images_keyusage[key_usage[2]]);
		final Label labelDataEncryption = new Label(keyUsageGroup, SWT.RIGHT);
		labelDataEncryption.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelDataEncryption.setText("Data Encryption:");
		final Label labelDataEncryptionValue =
			new Label(keyUsageGroup, SWT.RIGHT);
		labelDataEncryptionValue.setLayoutData(new GridData(30, SWT.DEFAULT));
		labelDataEncryptionValue.setImage(images_keyusage[key_usage[3]]);
		final Label labelKeyAgreement = new Label(keyUsageGroup, SWT.RIGHT);
		labelKeyAgreement.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelKeyAgreement.setText("Key Agreement:");
		final Label labelKeyAgreementValue =
			new Label(keyUsageGroup, SWT.RIGHT);
		labelKeyAgreementValue.setLayoutData(new GridData(30, SWT.DEFAULT));
		labelKeyAgreementValue.setImage(images_keyusage[key_usage[4]]);
		final Label labelCertSignature = new Label(keyUsageGroup, SWT.RIGHT);
		labelCertSignature.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelCertSignature.setText("Certificate Signing:");
		final Label labelCertSignatureValue =
			new Label(keyUsageGroup, SWT.RIGHT);
		labelCertSignatureValue.setLayoutData(new GridData(30, SWT.DEFAULT));
		labelCertSignatureValue.setImage(images_keyusage[key_usage[5]]);
		final Label labelCRLSignature = new Label(keyUsageGroup, SWT.RIGHT);
		labelCRLSignature.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelCRLSignature.setText("CRL Signature:");
		final Label labelCRLSignatureValue = new Label(keyUsageGroup, SWT.RIGHT);
		labelCRLSignatureValue.setLayoutData(new GridData(30, SWT.DEFAULT));
		labelCRLSignatureValue.setImage(images_keyusage[key_usage[6]]);
		final Label labelOnlyEncryption = new Label(keyUsageGroup, SWT.RIGHT);
		labelOnlyEncryption.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelOnlyEncryption.setText("Only Encryption:");
		final Label labelOnlyEncryptionValue =
			new Label(keyUsageGroup, SWT.RIGHT);
		labelOnlyEncryptionValue.setLayoutData(new GridData(30, SWT.DEFAULT));
		labelOnlyEncryptionValue.setImage(images_keyusage[key_usage[7]]);
		final Label labelOnlyDecryption = new Label(keyUsageGroup, SWT.RIGHT);
		labelOnlyDecryption.setLayoutData(new GridData(130, SWT.DEFAULT));
		labelOnlyDecryption.setText("Only Decryption:");
		final Label labelOnlyDecryptionValue =
			new Label(keyUsageGroup, SWT.RIGHT);
		labelOnlyDecryptionValue.setLayoutData(new GridData(30, SWT.DEFAULT));
		labelOnlyDecryptionValue.setImage(images_keyusage[key_usage[8]]);

		final int index = addPage(composite);
		setPageText(index, "Details");
	}

	private void createPage3() {
		final Composite composite = new Composite(getContainer(), SWT.NULL);
		final GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		final Text certificateText =
			new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL
				| SWT.BORDER);
		certificateText.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The ASN.1 tab shows the certificate's toString result in one field that fills the page.
		certificateText.setText(certHelper.getCertificate().toString());
		certificateText.setEditable(false);
		certificateText.setBackground(white);

		final int index = addPage(composite);
		setPageText(index, "ASN.1");
	}

	private void createPage4() {
		final Composite composite = new Composite(getContainer(), SWT.NULL);
		final GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);

		// These controls are fields, not locals, because showPrivateKey disables them after a
		// successful decryption.
		groupPKCS12Password = new Group(composite, SWT.NONE);
		groupPKCS12Password.setLayout(new GridLayout(2, false));
		groupPKCS12Password.setLayoutData(new GridData(
			GridData.FILL_HORIZONTAL));
		groupPKCS12Password.setText("PKCS#12 Password");
		labelPKCS12Password = new Label(groupPKCS12Password, SWT.NONE);
		labelPKCS12Password.setText("PKCS12 Password:");

		compositePKCS12Password = new Composite(groupPKCS12Password, SWT.NONE);
		compositePKCS12Password.setLayout(new GridLayout(2, false));
		compositePKCS12Password.setLayoutData(new GridData(
			GridData.FILL_HORIZONTAL));
		textPKCS12Password =
			new Text(compositePKCS12Password, SWT.BORDER | SWT.PASSWORD);
		textPKCS12Password
			.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		buttonPKCS12Password = new Button(compositePKCS12Password, SWT.NONE);
		buttonPKCS12Password.setText("Ok");

		// labelDummy fills the first column of the two-column group, so labelError lines up under
		// the password field.
		final Label labelDummy = new Label(groupPKCS12Password, SWT.NONE);
		labelDummy.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		labelError = new Label(groupPKCS12Password, SWT.NONE);
		labelError.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		// clears the error message as soon as the user types again
		final Listener pkcs12TextBoxListener = new Listener() {

			public void handleEvent(final Event event) {
				labelError.setText("");
			}
		};
		// Any key press in the password field clears the error from the previous attempt.
		textPKCS12Password.addListener(SWT.KeyDown, pkcs12TextBoxListener);

		final SelectionListener listenerButtonPKCS12PasswordOK =
			new SelectionListener() {

				public void widgetDefaultSelected(final SelectionEvent e) {
				}

				public void widgetSelected(final SelectionEvent e) {

					// A UIJob runs runInUIThread on the display thread, so it can read the text
					// field and change widgets directly. setUser(true) marks it as a user job,
					// which the workbench may report with progress feedback.
					final UIJob job = new UIJob("Decrypting Private Key") {

						@Override
						public IStatus runInUIThread(
							final IProgressMonitor monitor) {
							KeyPair kp;
							try {
								// The typed password goes to getKeyPair. Any
								// GeneralSecurityException is reported as a wrong password and
								// leaves pk and the hidden key group as they were.
								kp =
									icert
										.getKeyPair(textPKCS12Password
											.getText());
								pk = kp.getPrivate();
								showPrivateKey();
							}
							catch (final GeneralSecurityException e) {
								showMessagePasswordWrong();
							}

							// OK is returned in both cases; a failure shows up only through
							// labelError.
							return Status.OK_STATUS;
						}
					};
					job.setUser(true);
					job.schedule();

				}
			};
		buttonPKCS12Password.addSelectionListener(listenerButtonPKCS12PasswordOK);

		final Group groupPublicKey = new Group(composite, SWT.NONE);
		groupPublicKey.setLayout(new GridLayout(1, false));
		groupPublicKey.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		groupPublicKey.setText("Public Key");
		final Composite compositePublicKey =
			new Composite(groupPublicKey, SWT.NONE);
		compositePublicKey.setLayout(new GridLayout(1, false));
		compositePublicKey.setLayoutData(new GridData(
			GridData.FILL_HORIZONTAL));
		final Text textPublicKey =
			new Text(compositePublicKey, SWT.MULTI | SWT.WRAP | SWT.BORDER);
		textPublicKey.setEditable(false);
		// The public key needs no password and is filled in at once from the certificate.
		textPublicKey.setText(certHelper.getCertificate().getPublicKey()
			.toString());
		textPublicKey.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textPublicKey.setBackground(white);
		// The private-key group is built now but stays hidden until showPrivateKey fills and
		// reveals it.
		groupDecryptedPrivateKey = new Group(composite, SWT.NONE);
		groupDecryptedPrivateKey.setLayout(new GridLayout(1, false));
		groupDecryptedPrivateKey.setLayoutData(new GridData(
			GridData.FILL_HORIZONTAL));
		groupDecryptedPrivateKey.setText("Private Key");
		compositePrivateKey =
			new Composite(groupDecryptedPrivateKey, SWT.NONE);
		compositePrivateKey.setLayout(new GridLayout(1, false));
		compositePrivateKey.setLayoutData(new GridData(
			GridData.FILL_HORIZONTAL));
		textPrivateKey =
			new Text(compositePrivateKey, SWT.MULTI | SWT.WRAP | SWT.BORDER);
		textPrivateKey.setEditable(false);
		textPrivateKey.setText("");
		textPrivateKey.setBackground(white);
		textPrivateKey.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		groupDecryptedPrivateKey.setVisible(false);

		final int index = addPage(composite);
		setPageText(index, "Keys");

	}

	private void createPage5() {
		// A tab is added only when icert is an ICaCertificate with a non-null CRL; otherwise this
		// method adds nothing.
		if (icert instanceof ICaCertificate) {
			final ICaCertificate cert = (ICaCertificate) icert;
			final X509Crl crl = cert.getCRL();
			if (crl != null) {
				final Composite composite =
					new Composite(getContainer(), SWT.NULL);
				final GridLayout layout = new GridLayout(1, false);
				composite.setLayout(layout);
				final Text certificateText =
					new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL
						| SWT.BORDER);
				certificateText.setLayoutData(new GridData(GridData.FILL_BOTH));
				certificateText.setText(cert.getCRL().toString());
				certificateText.setEditable(false);
				certificateText.setBackground(white);

				final int index = addPage(composite);
				setPageText(index, "Last CRL");
			}
		}
	}

	private void createPage6() {
		if (icert instanceof ICaCertificate) {
			final ICaCertificate cert = (ICaCertificate) icert;
			// Checked independently of createPage5, so a delta CRL tab can appear without a CRL
			// tab.
			if (cert.getDeltaCrl() != null) {
				final X509Crl deltacrl = cert.getDeltaCrl();

				final Composite composite =
					new Composite(getContainer(), SWT.NULL);
				final GridLayout layout = new GridLayout(1, false);
				composite.setLayout(layout);
				final Text certificateText =
					new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL
						| SWT.BORDER);
				certificateText.setLayoutData(new GridData(GridData.FILL_BOTH));
				certificateText.setText(deltacrl.toString());
				certificateText.setEditable(false);
				certificateText.setBackground(white);
				final int index = addPage(composite);
				setPageText(index, "Last Delta CRL");
			}
		}
	}

	/**
	 * The message stays until the next key press in the password field clears it.
	 */
	private void showMessagePasswordWrong() {
		labelError.setText("Wrong Password given!");
	}

	/**
	 * Creates the pages of this multi-page editor.
	 */
	@Override
	protected void createPages() {
		// The color is created first because every page builder sets it as a background.
		white = resources.createColor(new RGB(0xFF, 0xFF, 0xFF));
		createPage1();
		createPage2();
		createPage3();
		createPage4();
		// The path length is read from a fresh helper over icert's certificate. The CRL tabs are
		// tried only when it is not "-1", and createPage5 and createPage6 then check again for an
		// ICaCertificate and for each list.
		final CertificateHelper helper = new CertificateHelper(icert.getCertificate());
		if (!helper.getPathLength().equals("-1"))
		{
			createPage5();
			createPage6();
		}
		
	}

	@Override
	public void dispose() {
		// Releasing the resource manager frees the color and both icons before the superclass
		// disposes the pages.
		resources.dispose();
		super.dispose();
	}
}
