/*
 * Builds the last page of a CRL creation wizard, where the issuer's certificates are moved by
 * serial number between a valid list and a revoked list. setVisible fills both lists from the
 * issuer's certificates and from the serials on its CRL and delta CRL. The ">" and "<" handlers
 * then add serials and reason codes to the shared CRLJobDescription, or remove them, while
 * certSelected counts the pending moves. checkFinished turns that count into the completion flag
 * of both the page and the job description. Selecting an entry in either list shows that
 * certificate's subject fields and serial in the read-only group.
 */
package eldelio.wizards;

import codec.x509.X509Certificate;

import java.math.BigInteger;
import java.util.ArrayList;

import eldelio.crypto.ICaCertificate;
import eldelio.crypto.ICertificate;
import eldelio.util.CRLHelper;
import eldelio.util.CertificateHelper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.progress.UIJob;

/**
 * The Second and Final Page of the CRL Creation Wizard
 */
public class CRLWizardPropertiesPage extends WizardPage {
	/**
	 * Set only by the two-argument constructor; every listener, setVisible and checkFinished read
	 * and change it.
	 */
	private CRLJobDescription jobdescription; 
	/**
	 * Holds the decimal string form of each serial, which the handlers parse back with new
	 * BigInteger.
	 */
	private List listCertificates;
	/**
	 * The combo index of the chosen entry gives the RFC 5280 revocation reason code, so the order of
	 * these names fixes the code each name stands for. Code 7 is unused: from "Remove from CRL" on,
	 * the code is the index plus one.
	 */
	private String[] reasons = {"unspecified", "Key Compromised", "CA Compromised", "Affiliation Changed", "Superseded", "Cessation of Operation", "Certificate Hold", "Remove from CRL", "Privilege Withdrawn", "aACompromise"};
	/**
	 * Mixes serials already on the issuer's CRLs with serials moved here by ">" in this session.
	 */
	private List listRevokedCertificates;

	private Text textSerial;
	private Text textOU;
	private Text textO;
	private Text textCN;
	private Text textC;
	
	private java.util.List<ICertificate> certs;
	/**
	 * Count of certificates moved to the revoked list with ">" and not back with "<"; checkFinished
	 * completes the page whenever it is not zero.
	 */
	private int certSelected = 0;

	private Combo comboReason;
	/**
	 * Serials read from the issuer's CRL plus its delta CRL; the selection listener uses them to
	 * keep "<" disabled.
	 */
	private ArrayList<BigInteger> revokedCertificates;
	private Button buttonRevoke;
	/**
	 * Written by the selection listener and read later by the UIJob it schedules, so the job sees
	 * the value as it stands when it runs, not when it was scheduled.
	 */
	private boolean enableRevokeButton = true;
	
	protected CRLWizardPropertiesPage(String pageName) {
		super(pageName);
	}
	
	protected CRLWizardPropertiesPage(String pageName,
			CRLJobDescription description) {
		super(pageName);
		
		jobdescription = description; 
		setTitle("Create CRL Wizard 2/2");
		setDescription("Use this Wizard to create a CRL");		
	}

	/**
	 * Lays out a three-column row (valid list, button column, revoked list), then the reason
	 * combo, then the details group, and wires the listeners onto these widgets.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		Composite innerComposite = new Composite(composite, SWT.NONE);
		innerComposite.setLayout(new GridLayout(3, false));
		innerComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label labelCertificates = new Label(innerComposite, SWT.NONE);
		labelCertificates.setText("Valid Certificates");
		labelCertificates.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		new Label(innerComposite, SWT.NONE);

		Label labelCertificatesToRevoke = new Label(innerComposite, SWT.NONE);
		labelCertificatesToRevoke.setText("Revoked Certificates");
		labelCertificatesToRevoke.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


		
		listCertificates = new List(innerComposite, SWT.V_SCROLL|SWT.MULTI|SWT.BORDER);
		listCertificates.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite compositeButtons = new Composite(innerComposite, SWT.NONE);
		compositeButtons.setLayout(new GridLayout(1, false));
		Button buttonToRight = new Button(compositeButtons, SWT.NONE);

		buttonRevoke = new Button(compositeButtons, SWT.NONE);

		buttonToRight.setText(">");
		buttonRevoke.setText("<");

		listRevokedCertificates = new List(innerComposite, SWT.V_SCROLL|SWT.MULTI|SWT.BORDER);
		listRevokedCertificates.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite compositeReason = new Composite(composite, SWT.NONE);
		compositeReason.setLayout(new GridLayout(2, false));
		compositeReason.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label labelReason = new Label(compositeReason, SWT.NONE);
		labelReason.setText("Reason:");
		
		// Being read-only, the combo reports index -1 until a reason is picked, and ">" refuses to
		// move anything in that state.
		comboReason = new Combo(compositeReason, SWT.READ_ONLY);
		comboReason.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Adding the names in array order makes the combo index equal the array index that ">"
		// turns into a reason code.
		for (int i = 0; i < reasons.length; i++) {
			comboReason.add(reasons[i]);
		}
		
		Group groupCertificateInformation = new Group(composite, SWT.NONE);
		groupCertificateInformation.setLayout(new GridLayout(2, false));
		groupCertificateInformation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		groupCertificateInformation.setText("Certificate Information");
		
		Label labelCN = new Label(groupCertificateInformation, SWT.NONE);
		labelCN.setText("Common Name:");
	
		textCN = new Text(groupCertificateInformation, SWT.BORDER | SWT.READ_ONLY);
		textCN.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label labelO = new Label(groupCertificateInformation, SWT.NONE);
		labelO.setText("Organisation:");
		
		textO = new Text(groupCertificateInformation, SWT.BORDER | SWT.READ_ONLY);
		textO.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label labelOU = new Label(groupCertificateInformation, SWT.NONE);
		labelOU.setText("Organisational Unit:");
		
		textOU = new Text(groupCertificateInformation, SWT.BORDER | SWT.READ_ONLY);
		textOU.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label labelC = new Label(groupCertificateInformation, SWT.NONE);
		labelC.setText("Country:");
		
		textC = new Text(groupCertificateInformation, SWT.BORDER | SWT.READ_ONLY);
		textC.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label labelSerial = new Label(groupCertificateInformation, SWT.NONE);
		labelSerial.setText("Serial Number:");
		
		textSerial = new Text(groupCertificateInformation, SWT.BORDER | SWT.READ_ONLY);
		textSerial.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		SelectionListener revocationListSelectionListener = new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				setErrorMessage(null);
				X509Certificate cert = null;
				
				// Clearing the other list's selection ties the details group to one list at a
				// time.
				listCertificates.deselectAll();
								
				if (listRevokedCertificates.getSelectionCount() > 0) {
					
					// With multiple selection allowed, only the first selected serial fills the
					// details group.
					BigInteger serial = new BigInteger(listRevokedCertificates.getSelection()[0]);


					cert = jobdescription.getIssuer().getSubCert(serial).getCertificate();
					
					CertificateHelper helper = new CertificateHelper(cert);
					
					// The array is read by position: 0 to common name, 1 to organisation, 2 to
					// unit, 3 to country.
					String[] dn = helper.getSubjectDN_array();
					textCN.setText(dn[0]);
					textO.setText(dn[1]);
					textOU.setText(dn[2]);
					textC.setText(dn[3]);
					textSerial.setText(cert.getSerialNumber().toString());

					
				
				
			
				// Each selected serial schedules its own button update. "<" may move the selection
				// back only if none of its serials is on the issuer's CRLs.
				enableRevokeButton = true;
				for (String current: listRevokedCertificates.getSelection()) {
					setErrorMessage(null);
	
					BigInteger currentCertSerial = new BigInteger(current);
					
					
					
					
					
					// certificates already listed in the issuer's CRLs can not be moved back
					for (int j = 0; j < revokedCertificates.size(); j++) {
						if (revokedCertificates.get(j).equals(currentCertSerial)) {
							enableRevokeButton = false;
						}
					}
					
					// The job runs after this handler returns, so all jobs scheduled in one
					// selection apply the loop's final flag. For example, selecting a CRL serial A
					// and a moved serial B leaves the flag false, and both jobs disable "<".
					UIJob uijob = new UIJob("Switch Button") {
						
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							buttonRevoke.setEnabled(enableRevokeButton);
							return Status.OK_STATUS;
						}
					};
					uijob.schedule();
				
				}}
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		};
			
		SelectionListener certificateListSelectionListener = new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				setErrorMessage(null);
				X509Certificate cert = null;
				
				listRevokedCertificates.deselectAll();
								
				if (listCertificates.getSelectionCount() > 0) {
					
					BigInteger serial = new BigInteger(listCertificates.getSelection()[0]);


					cert = jobdescription.getIssuer().getSubCert(serial).getCertificate();
					
					CertificateHelper helper = new CertificateHelper(cert);
					
					String[] dn = helper.getSubjectDN_array();
					textCN.setText(dn[0]);
					textO.setText(dn[1]);
					textOU.setText(dn[2]);
					textC.setText(dn[3]);
					textSerial.setText(cert.getSerialNumber().toString());

				}
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		};
		
		
		
		// Listens for SWT.MouseDown, so the move happens on the mouse press itself.
		buttonToRight.addListener(SWT.MouseDown, new Listener() {
			
			public void handleEvent(Event event) {
				setErrorMessage(null);
				// The selection is copied before the loop, because removing items from the list
				// changes what getSelection would return.
				String[] selection = listCertificates.getSelection();

				if (listCertificates.getSelectionCount() > 0) {
					if (comboReason.getSelectionIndex() != -1) {
						// Counts every selected item at once. Moving three serials raises the
						// count by 3, which makes checkFinished complete the page.
						certSelected += listCertificates.getSelectionCount();
						
						for (String cur: selection) {
		
							listCertificates.remove(cur);
							listRevokedCertificates.add(cur);
							
							// Adds the serial to the job description with the reason code.
							int reason = comboReason.getSelectionIndex();
							// The reason is read for each item but is the same for the whole
							// batch. For example, index 6 ("Certificate Hold") gives code 6, while
							// index 9 ("aACompromise") gives 10.
							jobdescription.addToBeRevokedCertificate(new BigInteger(cur), reason < 7 ? reason : reason + 1);
						}
					} else {						
						setErrorMessage("Please Select a Reason for the Revocation of this Certificate!");
					}

				}
				// Runs even when nothing moved or no reason was chosen, keeping the completion
				// state in step with the counter.
				checkFinished();
			}
		});
		
		buttonRevoke.addListener(SWT.MouseDown, new Listener() {
			
			public void handleEvent(Event event) {
				setErrorMessage(null);

				String[] selection = listRevokedCertificates.getSelection();
		
				if (listRevokedCertificates.getSelectionCount() > 0) {	
					for (String cur: selection) {							
						// Only serials moved with ">" go back; those on the issuer's CRLs stay.
						if (!jobdescription.getToBeRevokedCertificates().contains(new BigInteger(cur))) {
							continue;
						}
						// Only serials moved with ">" reach this line, so the counter drops back
						// exactly. For example, moving two serials and returning one leaves 1, and
						// the page stays complete.
						certSelected--;
						listRevokedCertificates.remove(cur);
						listCertificates.add(cur);
	
						jobdescription.removeToBeRevokedCertificate(new BigInteger(cur));
					}					
				}
				
				checkFinished();
			}
		});

		
		
		// Choosing a reason only clears the error that ">" may have set for a missing reason.
		comboReason.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				setErrorMessage(null);

			
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		listCertificates.addSelectionListener(certificateListSelectionListener);
		listRevokedCertificates.addSelectionListener(revocationListSelectionListener);
				
		// Registers the outer composite as the page's control, as WizardPage requires.
		setControl(composite);
	}

	
	@Override
	public void setVisible(boolean visible) {
		// The superclass runs first, and the lists are rebuilt afterwards.
		super.setVisible(visible);
		
		// Both lists are rebuilt from the issuer each time visibility changes, hiding included, so
		// earlier moves vanish from the lists and from the job description.
		listCertificates.removeAll();
		listRevokedCertificates.removeAll();
		certSelected = 0;
		// Serials and reason codes are cleared together, so no reason code is left without its
		// serial.
		jobdescription.getToBeRevokedCertificates().clear();
		jobdescription.getReasonCodes().clear();
		checkFinished();
		
		ICaCertificate issuer = jobdescription.getIssuer();
		
		certs = jobdescription.getIssuer().getCertificates();
		
		CRLHelper helper = new CRLHelper(issuer.getCRL());
		
		// The delta CRL serials are appended to the same list, so a serial on both CRLs appears
		// twice; only contains checks use the list.
		revokedCertificates = helper.getCRLEntrySerials();
		if (issuer.getDeltaCrl() != null) {
			helper = new CRLHelper(issuer.getDeltaCrl());
			revokedCertificates.addAll(helper.getCRLEntrySerials());
		}
		
		// Each certificate lands in exactly one list: the revoked list if its serial is on either
		// CRL, the valid list otherwise.
		for(ICertificate current: certs) {
			BigInteger currentSerial = current.getCertificate().getSerialNumber();
		
			if (revokedCertificates.contains(currentSerial)) {
				listRevokedCertificates.add(currentSerial.toString());
			} else {
				listCertificates.add(currentSerial.toString());
			}
		
		}		
	}
	
	/**
	 * Mirrors the counter into both the page's completion and the job description's flag. A count
	 * of 0, including right after setVisible, marks both incomplete.
	 */
	private void checkFinished() {
		if (certSelected != 0) {
			jobdescription.setComplete(true);
			setPageComplete(true);
		} else {
			jobdescription.setComplete(false);
			setPageComplete(false);
		}
	}
}
