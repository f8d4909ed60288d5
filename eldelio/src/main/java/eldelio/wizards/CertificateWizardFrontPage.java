package eldelio.wizards;

import codec.x509.X509Certificate;

import de.flexiprovider.ec.ecparameters.CurveParams;
import de.flexiprovider.ec.ecparameters.CurveRegistry;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import eldelio.Application;
import eldelio.cert.CertificateJobDescription;
import eldelio.crypto.CryptoInformationProvider;
import eldelio.crypto.KeyStoreProvider;
import eldelio.util.CertificateHelper;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * Wizard page where the user selects the ciphers that should get used
 *
 */
public class CertificateWizardFrontPage extends WizardPage {
	/**
	 * text field: file name
	 */
	private Text textFileName;
	/**
	 * selection: issuer 
	 */
	private Combo comboIssuer;
	/**
	 * text field: issuers certificate password
	 */
	private Text textIssuerPassword;
	/**
	 * selection: key algorithm
	 */
	private Combo comboKeyAlgorithm;
	/**
	 * text field: PKCS12 Password
	 */
	private Text textPKCS12Password;
	/**
	 * text field: second PKCS12 Password
	 */
	private Text textPKCS12Password2;
	/**
	 * selection: key length
	 */
	private Combo comboKeyLength;
	/**
	 * Mapping of asymmetric algorithms to key strengths
	 */
	private Map<String,Set<Integer>> asymAlgos;
	/**
	 * set of valid signature algorithms
	 */
	private Set<String> signAlgos;	
	/**
	 * Has the file name been set?
	 */
	private boolean fileNameSet = false;	
	/**
	 * Has the issuer been selected?
	 */
	private boolean issuerSelected = false;
	/**
	 * Has the issuer password been set?
	 */
	private boolean issuerPasswordSet = false;
	/**
	 * Has the algorithm been selected?
	 */
	private boolean algorithmSelected = false;
	/**
	 * Has the PKCS12 password been set?
	 */
	private boolean pkcs12PasswordSet = false;
	/**
	 * Has the key length been selected?
	 */
	private boolean keyLengthSelected = false;
	/**
	 * Has the signature algorithm been selected?
	 */
	private boolean signatureAlgorithmSelected = false;
	/**
	 * Is the path length limit of the issuer not yet reached?
	 */
	private boolean pathLengthValid = true;
	/**
	 * has the common name been set?
	 */
	private boolean commonNameSet = true;
	/**
	 * text field where the user can enter the common name for a simple certificate
	 */
	private Text textCommonName;
	/**
	 * Internal representation of all data
	 */
	private CertificateJobDescription certificateJobDescription;
	/**
	 * selection dropdown: the signature algorithm
	 */
	private Combo comboSignatureAlgorithm;
	/**
	 * selection dropdown: the EC curve
	 */
	private Combo comboCurve;
	/**
	 * Label that tells the user how strong his selected key strength is
	 */
	private Label labelKeyStrengthValue;
	/**
	 * Adjusts the Key Strength
	 */
	private Scale scale;

	/**
	 * Password field for the PKCS#12
	 */
	private Text textPW;
	
	/**
	 * Constructor.
	 * 
	 * @param pageName
	 *            the page name
	 * @param data
	 *            the complete certificate
	 */
	public CertificateWizardFrontPage(String pageName,
			CertificateJobDescription data) {
		super(pageName);
		certificateJobDescription = data;
		// Set Title
		int type = certificateJobDescription.getType();
		// Type codes: 1 CA, 2 user, 3 batch, 4 one-click. Any other value, including 0, is treated
		// as a root certificate.
		if (type == CertificateJobDescription.CA) {
			this.setTitle("Create new CA Certificate 1/2");
			this.setDescription("Use this Wizard to create a new CA Certificate");
		}
		else if (type == CertificateJobDescription.USER) {
			this.setTitle("Create new User Certificate 1/3");
			this.setDescription("Use this Wizard to create a new User Certificate");
		}
		else if (type == CertificateJobDescription.BATCH) {
			this.setTitle("Create new User Certificates 1/1");
			this.setDescription("Use this Wizard to create several new User Certificates in Batch Mode");
		}
		else if (type == CertificateJobDescription.ONECLICK) {
			this.setTitle("Create new User Certificate 1/1");
			this.setDescription("Use this Wizard to create a new User Certificates with one click");
		} else {
		this.setTitle("Create new Root Certificate 1/2");
		this.setDescription("Use this Wizard to create a new Root Certificate");
		}
		// The page starts incomplete; only checkFinished can enable the wizard's next or finish
		// buttons.
		this.setPageComplete(false);
	}

	/**
	 * create the controls for the page.
	 * 
	 * @param parent
	 *            The parent composite where this control will be placed.
	 * @see IDialogPage#createControl
	 */
	public void createControl(Composite parent) {
		CurveParams[] params = CurveRegistry.curveParams;

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		
		
		// try to one-click define a certificate
		if (certificateJobDescription.getType() == CertificateJobDescription.ONECLICK) {
			// The field starts true so other types never require a common name; only one-click
			// must collect one here.
			this.commonNameSet = false;
			
			// Common Name
			Group commonNameGroup = new Group(composite, SWT.NONE);
			commonNameGroup.setText("Common Name");
			commonNameGroup.setLayout(new GridLayout(2, false));
			commonNameGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Label labelCommonName = new Label(commonNameGroup, SWT.NONE);
			labelCommonName.setText("Common Name:");
			this.textCommonName = new Text(commonNameGroup, SWT.BORDER);
			this.textCommonName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			// Key Strength
			Label labelKeyStrength = new Label(commonNameGroup, SWT.NONE);
			labelKeyStrength.setText("Key Strength:");
			this.scale = new Scale(commonNameGroup, SWT.NONE);
			this.scale.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Positions 0, 1 and 2 map to key lengths 1024, 2048 and 4096. The label's alignment
			// follows the thumb: left, centre, right.
			this.scale.setMaximum(2);
			this.scale.setPageIncrement(1);
			Label labelKSILabel = new Label(commonNameGroup, SWT.NONE);
			labelKSILabel.setText("");
			this.labelKeyStrengthValue = new Label(commonNameGroup, SWT.NONE);
			this.labelKeyStrengthValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			this.labelKeyStrengthValue.setAlignment(SWT.LEFT);
			this.labelKeyStrengthValue.setText("Weak");
			// Matches the scale's initial position 0 and the "Weak" label, so the job data holds
			// 1024 even if the slider is never touched.
			this.certificateJobDescription.setKeyLength(1024);
			
			// PKCS#12 Password
			Label labelPW = new Label(commonNameGroup, SWT.NONE);
			labelPW.setText("PKCS#12 Password:");
			this.textPW = new Text (commonNameGroup, SWT.BORDER);
			this.textPW.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			// Handle common name and password set events
			Listener commonNameListener = new Listener() {
				public void handleEvent(Event event) {
					// check if common name is not empty
					String cn = textCommonName.getText();
					// Any non-empty text counts, including whitespace.
					if (!cn.equals("")) {
						// common name was set
						setErrorMessage(null);
						commonNameSet = true;
						certificateJobDescription.setCommonName(cn);
					} else {
						// no common name was set
						setErrorMessage("Please provide a Common Name!");
						commonNameSet = false;
					}
					// Completion is re-evaluated on every key release, so the page state follows
					// the field as it is typed.
					checkFinished();
				}
			};
			Listener passwordListener = new Listener() {
				public void handleEvent(Event event) {
					// check if the password is not empty
					String pkcspw = textPW.getText();
					if (!pkcspw.equals("")) {
						// password was set
						setErrorMessage(null);
						pkcs12PasswordSet = true;
					} else {
						// no password was set
						setErrorMessage("Please enter a password!");
						pkcs12PasswordSet = false;
					}
					checkFinished();
				}
			};
			
			// Listen for Slider actions
			SelectionListener keyStrengthListener = new  SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
					// nothing to do
				}

				public void widgetSelected(SelectionEvent e) {
					if (scale.getSelection() == 0) {
						labelKeyStrengthValue.setText("Weak");
						labelKeyStrengthValue.setAlignment(SWT.LEFT);
						certificateJobDescription.setKeyLength(1024);
					}
					if (scale.getSelection() == 1) {
						labelKeyStrengthValue.setText("Normal");
						labelKeyStrengthValue.setAlignment(SWT.CENTER);
						certificateJobDescription.setKeyLength(2048);
					}
					if (scale.getSelection() == 2) {
						labelKeyStrengthValue.setText("Strong");
						labelKeyStrengthValue.setAlignment(SWT.RIGHT);
						certificateJobDescription.setKeyLength(4096);
					}
					
				}
			};
			// register listeners
			scale.addSelectionListener(keyStrengthListener);
			textCommonName.addListener(SWT.KeyUp, commonNameListener);
			textPW.addListener(SWT.KeyUp, passwordListener);
			
			// everything done, set the wizards control
			this.setControl(composite);
		} else {
			

		
		// type 3: several user certificates in batch mode
		if (certificateJobDescription.getType() == CertificateJobDescription.BATCH) {
			Group groupFileName = new Group(composite, SWT.NONE);
			groupFileName.setLayout(new GridLayout(3, false));
			groupFileName.setText("Certificate Filename");
			if (certificateJobDescription.getType() == CertificateJobDescription.BATCH) {
				groupFileName.setText("Batch Filename");
			}
			groupFileName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Filename
			Label labelFileName = new Label(groupFileName, SWT.NONE);
			labelFileName.setText("Filename:");
			Composite composite0 = new Composite(groupFileName, SWT.NONE);
			composite0.setLayout(new GridLayout(1, false));
			composite0.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			textFileName = new Text(composite0, SWT.BORDER);
			textFileName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Button buttonFileOpen = new Button(groupFileName, SWT.NONE);
			buttonFileOpen.setText("Open");
			buttonFileOpen.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
					// stub
				}

				public void widgetSelected(SelectionEvent e) {
					FileDialog fd = new FileDialog(
							getShell(), SWT.OPEN);
					fd.setText("Open");
					String filepath = fd.open();
					// the dialog returns null when it was cancelled
					if (filepath != null) {
						textFileName.setText(filepath);
						// setText does not raise a KeyUp event, so a path picked in the dialog
						// sets the flag directly.
						fileNameSet = true;
						checkFinished();
					}
				}
			});
		}

		// Issuer Information
		Group groupIssuer = new Group(composite, SWT.NONE);
		groupIssuer.setLayout(new GridLayout(2, false));
		groupIssuer.setText("Issuer Information");
		groupIssuer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Issuer Certificate
		Label labelIssuerCertificate = new Label(groupIssuer, SWT.LEFT);
		labelIssuerCertificate.setText("Issuer Certificate:");
		Composite composite1 = new Composite(groupIssuer, SWT.NONE);
		composite1.setLayout(new GridLayout(1, false));
		composite1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comboIssuer = new Combo(composite1, SWT.READ_ONLY);
		comboIssuer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// get the key store instance
		List<BigInteger> serials = KeyStoreProvider.getInstance()
				.getCaCertificateSerials();

		for (int i = 0; i < serials.size(); i++) {
			// Serials are shown in decimal, and the issuer listener parses the text back with new
			// BigInteger.
			comboIssuer.add(serials.get(i).toString());
		}

		// Issuer Password
		Label labelIssuerPassword = new Label(groupIssuer, SWT.LEFT);
		labelIssuerPassword.setText("Password:");
		Composite composite2 = new Composite(groupIssuer, SWT.NONE);
		composite2.setLayout(new GridLayout(1, false));
		composite2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textIssuerPassword = new Text(composite2, SWT.PASSWORD
				| SWT.BORDER);
		textIssuerPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// type 0: root certificates have no issuer
		if (this.certificateJobDescription.getType() == CertificateJobDescription.ROOT) {

			// The group is still built when hidden, so pageComplete reads empty strings from the
			// issuer combo and password field for root certificates.
			groupIssuer.setVisible(false);
		}

		// Key Settings
		Group groupKeySettings = new Group(composite, SWT.NONE);
		groupKeySettings.setLayout(new GridLayout(2, false));
		groupKeySettings.setText("Key Settings");
		groupKeySettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label labelKeyAlgorithm = new Label(groupKeySettings, SWT.LEFT);
		labelKeyAlgorithm.setText("Key Algorithm:");
		Composite composite3 = new Composite(groupKeySettings, SWT.NONE);
		composite3.setLayout(new GridLayout(1, false));
		composite3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comboKeyAlgorithm = new Combo(composite3, SWT.READ_ONLY);
		comboKeyAlgorithm.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// get information about asymmetric algorithms and their strengths
		CryptoInformationProvider cip = CryptoInformationProvider.getInstance();
		this.asymAlgos = cip.getValidAsymmetricAlgorithms();
		
		// Add algorithms to combo
		String[] algos = Application.getSettings().getArray("WorkingAlgorithms");
		for (int i=0;i<algos.length;i++) {
			String current = algos[i];
			// Each WorkingAlgorithms entry must contain a comma, and only the part before the
			// first one is shown; "X,Y" shows "X". Without a comma, indexOf gives -1 and substring
			// throws.
			int cut = current.indexOf(",");
			String edited = current.substring(0, cut);
			comboKeyAlgorithm.add(edited);
		}

		Label labelKeyLength = new Label(groupKeySettings, SWT.LEFT);
		labelKeyLength.setText("Key Length:");
		Composite composite4 = new Composite(groupKeySettings, SWT.NONE);
		composite4.setLayout(new GridLayout(1, false));
		composite4.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comboKeyLength = new Combo(composite4, SWT.READ_ONLY);
		comboKeyLength.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Add Elliptic-Curve support
		Label labelParameters = new Label(groupKeySettings, SWT.LEFT);
		labelParameters.setText("EC Curve:");
		Composite compositeEC = new Composite(groupKeySettings, SWT.NONE);
		compositeEC.setLayout(new GridLayout(1, false));
		compositeEC.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comboCurve = new Combo(compositeEC, SWT.NONE);
		for (CurveParams param : params) {
			comboCurve.add(param.getOID().toString());
		}
		comboCurve.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// signature algorithm
		Label labelSignatureAlgorithm = new Label(groupKeySettings, SWT.LEFT);
		labelSignatureAlgorithm.setText("Signature Algorithm:");
		Composite composite7 = new Composite(groupKeySettings, SWT.NONE);
		composite7.setLayout(new GridLayout(1, false));
		composite7.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comboSignatureAlgorithm = new Combo(composite7, SWT.READ_ONLY);
		comboSignatureAlgorithm.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.signAlgos = cip.getValidSignatureAlgorithms();
		SortedSet<String> signAlgosSorted = new TreeSet<String>();
		signAlgosSorted.addAll(this.signAlgos);
		String[] signatureAlgos = Application.getSettings().getArray("WorkingSignatures");
		for (int i=0;i<signatureAlgos.length;i++) {
			// Same comma rule as WorkingAlgorithms; an entry with no comma makes substring throw.
			String algo = signatureAlgos[i].substring(0, signatureAlgos[i].indexOf(","));
			comboSignatureAlgorithm.add(algo);
		}
		
		// PKCS12
		Group groupPKCS12 = new Group(composite, SWT.NONE);
		groupPKCS12.setLayout(new GridLayout(2, false));
		groupPKCS12.setText("PKCS12 Settings");
		groupPKCS12.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// PKCS12 Password
		Label labelPKCS12Password = new Label(groupPKCS12, SWT.LEFT);
		labelPKCS12Password.setText("Password:");
		Composite composite5 = new Composite(groupPKCS12, SWT.NONE);
		composite5.setLayout(new GridLayout(1, false));
		composite5.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textPKCS12Password = new Text(composite5, SWT.PASSWORD
				| SWT.BORDER);
		textPKCS12Password.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label labelPKCS12Password2 = new Label(groupPKCS12,SWT.LEFT);
		labelPKCS12Password2.setText("Repeat Password:");
		Composite composite6 = new Composite(groupPKCS12,SWT.NONE);
		composite6.setLayout(new GridLayout(1,false));
		composite6.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textPKCS12Password2 = new Text(composite6,SWT.PASSWORD |SWT.BORDER);
		textPKCS12Password2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Handle password set event
		Listener pkcs12PasswordListener = new Listener() {
			public void handleEvent(Event event) {
				// check if both passwords are equal
				if (textPKCS12Password.getText().equals(
						textPKCS12Password2.getText())) {
					// password was set
					setErrorMessage(null);
					pkcs12PasswordSet = true;
				} else {
					// passwords are not equal
					setErrorMessage("PKCS12 Passwords do not match!");
					pkcs12PasswordSet = false;
				}
				checkFinished();
			}
		};

		// Handle filename set event
		Listener fileNameListener = new Listener() {
			public void handleEvent(Event event) {
				// check if filename is not empty
				String filename = textFileName.getText();
				if (!filename.equals("")) {
					// file name was set
					setErrorMessage(null);
					fileNameSet = true;
				} else {
					// no filename was set
					setErrorMessage("Please insert a Filename!");
					fileNameSet = false;
				}
				checkFinished();
			}
		};

		// Handle issuer password set event
		Listener issuerPasswordListener = new Listener() {
			public void handleEvent(Event event) {
				// check if issuer password is not empty
				String issuerPassword = textIssuerPassword.getText();
				if (!issuerPassword.equals("")) {
					// issuer password was set
					setErrorMessage(null);
					issuerPasswordSet = true;
				} else {
					// no issuer password was set
					setErrorMessage("Please provide the Issuer's PKCS12 Password to unlock the private Key!");
					issuerPasswordSet = false;
				}
				checkFinished();
			}
		};

		// Listen for key algorithm changes
		SelectionListener algorithmChangeListener = new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do
			}

			public void widgetSelected(SelectionEvent e) {
				// get strengths
				Set<Integer> strengthsTmp = asymAlgos.get(comboKeyAlgorithm.getText());
				// A TreeSet lists the key lengths in ascending order.
				SortedSet<Integer> strengths = new TreeSet<Integer>();
				strengths.addAll(strengthsTmp);

				// set combo
				comboKeyLength.removeAll();
				Iterator<Integer> iterator = strengths.iterator();
				while (iterator.hasNext()) {
					Integer i = iterator.next();
					comboKeyLength.add(String.valueOf(i));
				}

				// get valid signature algorithms
				CryptoInformationProvider cip = CryptoInformationProvider
						.getInstance();
				// Registered only for type 0: the root signs with its own key, so the signature
				// list follows the chosen key algorithm here, not an issuer.
				Set<String> signAlgos = cip
						.getValidSignatureAlgorithmsFor(comboKeyAlgorithm
								.getText());
				SortedSet<String> signAlgosSorted = new TreeSet<String>();
				signAlgosSorted.addAll(signAlgos);

				// fill combo with new algorithms
				comboSignatureAlgorithm.removeAll();
				Iterator<String> iterator2 = signAlgosSorted.iterator();
				while (iterator2.hasNext()) {
					String string = iterator2.next();
					comboSignatureAlgorithm.add(string);
				}
				comboKeyLength.setEnabled(true);

				// enable Elliptic Curve selection if needed
				if (comboKeyAlgorithm.getText().contains("EC")) {
					comboCurve.setEnabled(true);
				} else {
					comboCurve.setEnabled(false);
				}
				// both combos were refilled, so both must be chosen again
				keyLengthSelected = false;
				signatureAlgorithmSelected = false;
				checkFinished();
			}
		};

		// Listen for key algorithm changes
		SelectionListener keyAlgorithmSelectionListener = new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do
			}

			public void widgetSelected(SelectionEvent e) {
				// get strengths
				Set<Integer> strengthsTmp = asymAlgos
						.get(comboKeyAlgorithm.getText());
				SortedSet<Integer> strengths = new TreeSet<Integer>();
				strengths.addAll(strengthsTmp);

				// set combo
				comboKeyLength.removeAll();
				Iterator<Integer> iterator = strengths.iterator();
				while (iterator.hasNext()) {
					Integer i = iterator.next();
					comboKeyLength.add(String.valueOf(i));
				}
				comboKeyLength.setEnabled(true);

				// enable Elliptic Curve selection if needed
				if (comboKeyAlgorithm.getText().contains("EC")) {
					comboCurve.setEnabled(true);
				} else {
					comboCurve.setEnabled(false);
				}
				// the key length combo was refilled, so it must be chosen again
				keyLengthSelected = false;
				checkFinished();
			}
		};

		// Listen for issuer changes
		SelectionListener issuerSelectionListener = new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do
			}

			public void widgetSelected(SelectionEvent e) {
				// reset error message
				setErrorMessage(null);
				// Cleared first so a previously chosen issuer with an exhausted path length does
				// not keep blocking the page.
				pathLengthValid = true;

				// an issuer has been selected
				// check if path length limit of issuer is reached
				X509Certificate issuer = KeyStoreProvider.getInstance()
						.getCertificate(new BigInteger(comboIssuer.getText()))
						.getCertificate();
				CertificateHelper helper = new CertificateHelper(issuer);

				// the path length limit only matters when no user certificate
				// (types 2 and 3) is created
				if ((certificateJobDescription.getType() != CertificateJobDescription.USER)
						&& (certificateJobDescription.getType() != CertificateJobDescription.BATCH)) {
					// check issuer
					if (issuer != null) {
						// if path length extension is set to '0', path length
						// limit is reached
						if ("0".equals(helper.getPathLength())) {
							setErrorMessage("Path Length Limit reached!");
							pathLengthValid = false;
							checkFinished();
						} else {
							setErrorMessage(null);
							pathLengthValid = true;
							checkFinished();
						}
					}
				}

				// Select signature algorithms
				CryptoInformationProvider cip = CryptoInformationProvider
						.getInstance();

				// The signature algorithm must fit the issuer's key type, since that key produces
				// the signature.
				String issuerKeyAlgo = issuer.getPublicKey().getAlgorithm();
				Set<String> signAlgos = cip
						.getValidSignatureAlgorithmsFor(issuerKeyAlgo);
				SortedSet<String> signAlgosSorted = new TreeSet<String>();
				signAlgosSorted.addAll(signAlgos);

				// fill combo with new algorithms
				comboSignatureAlgorithm.removeAll();
				Iterator<String> iterator2 = signAlgosSorted.iterator();
				while (iterator2.hasNext()) {
					String string = iterator2.next();
					comboSignatureAlgorithm.add(string);
				}
				// the signature combo was refilled, so it must be chosen again
				signatureAlgorithmSelected = false;
				checkFinished();
			}
		};

		// Do we have a selected EC curve?
		SelectionListener curveSelectionListener = new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// stub
			}

			public void widgetSelected(SelectionEvent e) {
				// disable combo with key size
				comboKeyLength.setEnabled(false);
				keyLengthSelected = true;
			}
		};

		SelectionListener comboSelectionListener = new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do
			}

			public void widgetSelected(SelectionEvent e) {
				// validate
				if (!comboKeyAlgorithm.getText().equals("")) {
					algorithmSelected = true;
				}
				if (!comboKeyLength.getText().equals("")) {
					keyLengthSelected = true;

					// EC curve selection
					if (comboKeyAlgorithm.getText().contains("EC")) {
						// get keysize
						int keylength = Integer.valueOf(comboKeyLength
								.getText());
						// Picks the registry's default curve for the chosen length, e.g. length
						// 256 selects the OID of getDefaultCurveParams(256). The curve combo lists
						// the same registry's OIDs.
						comboCurve.select(comboCurve.indexOf(CurveRegistry
								.getDefaultCurveParams(keylength).getOID()
								.toString()));

					}
				}
				if (!comboIssuer.getText().equals("")) {
					issuerSelected = true;
					certificateJobDescription.setIssuer(comboIssuer.getText());

				}
				if (!comboSignatureAlgorithm.getText().equals("")) {
					signatureAlgorithmSelected = true;
				}

				checkFinished();
			}
		};

		// register listeners
		textPKCS12Password.addListener(SWT.KeyUp, pkcs12PasswordListener);
		textPKCS12Password2.addListener(SWT.KeyUp, pkcs12PasswordListener);
		textIssuerPassword.addListener(SWT.KeyUp, issuerPasswordListener);
		// Listeners run in the order they are added, so this validator runs before the refill
		// listeners below. It therefore sees the key-length and signature combos as they were
		// before a new key algorithm refilled them; the refill listeners clear their flags.
		comboKeyAlgorithm.addSelectionListener(comboSelectionListener);
		comboSignatureAlgorithm.addSelectionListener(comboSelectionListener);
		comboKeyLength.addSelectionListener(comboSelectionListener);
		comboIssuer.addSelectionListener(comboSelectionListener);
		// Types other than 0 get key lengths from the key algorithm but signature algorithms from
		// the issuer's key, because the issuer signs.
		if (this.certificateJobDescription.getType() != CertificateJobDescription.ROOT) {
			comboKeyAlgorithm
					.addSelectionListener(keyAlgorithmSelectionListener);
			comboIssuer.addSelectionListener(issuerSelectionListener);

		}
		// A root certificate has no issuer, so its signature algorithms follow its own key
		// algorithm, which algorithmChangeListener also refills.
		if (this.certificateJobDescription.getType() == CertificateJobDescription.ROOT) {
			comboKeyAlgorithm.addSelectionListener(algorithmChangeListener);
		}
		if (this.certificateJobDescription.getType() == CertificateJobDescription.BATCH) {
			textFileName.addListener(SWT.KeyUp, fileNameListener);
		} else {
			// Only batch mode asks for a file name; every other type treats it as given.
			fileNameSet = true;
		}
		comboCurve.addSelectionListener(curveSelectionListener);
		// The curve stays disabled until an algorithm whose name contains "EC" is selected.
		comboCurve.setEnabled(false);

		this.setControl(composite);
		}
		// Runs for both layouts after the controls exist, so a new page is never complete before
		// the user acts.
		setPageComplete(false);
	}
	/**
	 * when the page is complete..
	 */
	public void pageComplete() {
		// if the certificate is of type OneClick, set other data as well
		if (certificateJobDescription.getType() == CertificateJobDescription.ONECLICK) {
			String[] subject = Application.getSettings().getArray("OneClickDefaultDN");
			// The first element of OneClickDefaultDN is the slot for the common name and is
			// replaced by the user's entry.
			subject[0] = this.textCommonName.getText();
			this.certificateJobDescription.setSubject(subject);
			this.certificateJobDescription.setAlgorithm(Application.getSettings().get("OneClickDefaultKeyAlgorithm"));
			this.certificateJobDescription.setSignatureAlgorithm(Application.getSettings().get("OneClickDefaultSignatureAlgorithm"));
			certificateJobDescription.setPKCS12Password(this.textPW.getText());
			// One-click asks for a single password and uses it both to protect the new PKCS12 and
			// as the issuer password.
			certificateJobDescription.setIssuerPassword(this.textPW.getText());
			// valid from and to
			GregorianCalendar gcstart = new GregorianCalendar();
			GregorianCalendar gcend = new GregorianCalendar();
			// Validity runs from now for one calendar year; created on 10 March, it ends on 10
			// March of the next year.
			gcend.add(Calendar.YEAR, 1);
			certificateJobDescription.setValidNotBefore(gcstart);
			certificateJobDescription.setValidNotAfter(gcend);
			
		} else {
			// if type is Multiple User set filename
			if (certificateJobDescription.getType() == CertificateJobDescription.BATCH) {
				certificateJobDescription.setFileName(textFileName.getText());
			}

			// set algorithm
			// if key length is not set, use '1' as default
			if (comboKeyLength.getText().equals("")) {
				certificateJobDescription.setCiperData(
						comboKeyAlgorithm.getText(), 1);
			} else {
				certificateJobDescription.setCiperData(
						comboKeyAlgorithm.getText(),
						Integer.valueOf(comboKeyLength.getText()));
			}
			// set EC Curve
			certificateJobDescription.setECCurve(comboCurve.getText());

			// set PKCS12 password
			certificateJobDescription.setPKCS12Password(textPKCS12Password2
					.getText());

			// set signature algorithm
			certificateJobDescription.setSignatureAlgorithm(comboSignatureAlgorithm
					.getText());

			// set issuer data
			certificateJobDescription.setIssuerPassword(textIssuerPassword.getText());
			// Set again here because comboSelectionListener stores the issuer only when a
			// selection event fires.
			certificateJobDescription.setIssuer(comboIssuer.getText());
		}
	}

	/**
	 * All data needed for completion
	 */
	protected void checkFinished() {
		// are all data needed for completion available?

		/* Set needed variables to true automatically based on type */

		// type 0: root certificate
		// issuer password is useless
		if (this.certificateJobDescription.getType() == CertificateJobDescription.ROOT) {
			// root certificates have no issuer
			this.issuerSelected = true;

			// and so they don't need an issuer password
			this.issuerPasswordSet = true;
		} else {
		// One-click has none of the other controls, so every flag except the common name and the
		// PKCS12 password is forced true on each call.
		if (this.certificateJobDescription.getType() == CertificateJobDescription.ONECLICK) {
			// one-click needs only the Common Name and the pkcs12 pw to be set.
			this.keyLengthSelected = true;
			this.issuerSelected = true;
			this.pathLengthValid = true;
			this.fileNameSet = true;
			this.algorithmSelected = true;
			this.issuerPasswordSet = true;
			this.signatureAlgorithmSelected = true;
		}
		}
		// check variables

		if (this.algorithmSelected == true && fileNameSet == true
				&& issuerPasswordSet == true && issuerSelected == true
				&& keyLengthSelected == true && pkcs12PasswordSet == true
				&& signatureAlgorithmSelected == true
				&& pathLengthValid == true && commonNameSet == true) {
			// set jobData to complete
			if (this.certificateJobDescription.getType() == CertificateJobDescription.BATCH
					|| this.certificateJobDescription.getType() == CertificateJobDescription.ONECLICK) {
			certificateJobDescription.setComplete();
			}
			setPageComplete(true);
		} else {
			// set jobData to not complete
			certificateJobDescription.setInComplete();
			setPageComplete(false);
		}
	}
}
