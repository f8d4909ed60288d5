/*
 * Runs the CRL wizard end to end. fillFrontPage sets the file, issuer, password and type, page 1
 * moves certificates to the revoked list, and finish waits for the job. read loads the written
 * file with the JDK's CertificateFactory and verifies it with the issuer's public key, and number
 * decodes an integer extension. The tests cover numbering across full and delta CRLs, reason
 * codes, signing by an EC CA, the next update date, keeping entries after a wrong password, and
 * undoing moves.
 */
package eldelio.wizards;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Calendar;

import eldelio.Application;
import eldelio.WizardTestCase;
import eldelio.crl.CreateCRLJob;
import eldelio.crypto.ICaCertificate;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.List;

/**
 * The CRL wizard, filled in as a user would, issues CRLs and delta CRLs through CreateCRLJob.
 */
public class CRLWizardTest extends WizardTestCase {

	/**
	 * Object identifiers of the CRL number and delta CRL indicator extensions.
	 */
	private static final String CRL_NUMBER = "2.5.29.20";
	private static final String DELTA_CRL_INDICATOR = "2.5.29.27";

	/**
	 * Issues one CRL revoking a single serial; fileName is given without the .crl extension.
	 */
	private X509CRL issue(ICaCertificate issuer, String type, String fileName, BigInteger serial, String reason) throws Exception {
		fillFrontPage(issuer, PASSWORD, type, fileName);
		next(1);
		revoke(serial, reason);
		finish();
		return read(issuer, fileName);
	}

	/** The CRL file as the JDK reads it, its signature verified. */
	private static X509CRL read(ICaCertificate issuer, String fileName) throws Exception {
		// The path is getHome() followed directly by the name and ".crl", for example "first.crl".
		FileInputStream in = new FileInputStream(new File(Application.getHome() + fileName + ".crl"));
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		in.close();
		crl.verify(issuer.getCertificate().getPublicKey());
		return crl;
	}

	private static BigInteger number(X509CRL crl, String oid) throws Exception {
		// getExtensionValue returns the value wrapped in an OCTET STRING; parseExtensionValue
		// unwraps it, and the cast expects an INTEGER.
		return ((ASN1Integer) JcaX509ExtensionUtils.parseExtensionValue(crl.getExtensionValue(oid))).getValue();
	}

	public void testCRL() throws Exception {
		ICaCertificate root = createRoot("Root for CRL", 1);
		createUsers(root, "Erin", "Frank");
		BigInteger frank = lastSerial();
		fillFrontPage(root, PASSWORD, "CRL", "first");
		Calendar shown = Calendar.getInstance();
		// Cleared first so hour and minute are zero; the month combo's index is 0-based like
		// Calendar.MONTH, and only year and day of year are compared below.
		shown.clear();
		shown.set(Integer.parseInt(((Combo) widget(page(0), "comboYearStart")).getText()),
				((Combo) widget(page(0), "comboMonthStart")).getSelectionIndex(),
				Integer.parseInt(((Combo) widget(page(0), "comboDayStart")).getText()));
		next(1);
		revoke(frank, "Key Compromised");
		List revoked = widget(page(1), "listRevokedCertificates");
		assertEquals(frank.toString(), revoked.getItem(0));
		finish();

		X509CRL crl = read(root, "first");
		assertEquals(root.getCertificate().getSubjectX500Principal(), crl.getIssuerX500Principal());
		assertEquals(1, crl.getRevokedCertificates().size());
		assertEquals(CRLReason.KEY_COMPROMISE, crl.getRevokedCertificate(frank).getRevocationReason());
		assertEquals(BigInteger.ONE, number(crl, CRL_NUMBER));
		assertNotNull(crl.getExtensionValue("2.5.29.35"));
		assertNull(crl.getExtensionValue(DELTA_CRL_INDICATOR));
		// the next update is the date the first page showed, about a month ahead
		Calendar next = Calendar.getInstance();
		next.setTime(crl.getNextUpdate());
		assertEquals(shown.get(Calendar.YEAR), next.get(Calendar.YEAR));
		assertEquals(shown.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
		// 27 days in milliseconds is 2,332,800,000, past the int range, hence the long arithmetic.
		assertTrue(next.getTimeInMillis() - System.currentTimeMillis() > 27L * 24 * 3600 * 1000);
		// The issuer's stored CRL is updated as well as the file.
		assertEquals(frank, root.getCRL().getRevokedCertificates().iterator().next().getSerialNumber());

		// the second page lists what the issuer's CRL revoked on its right
		fillFrontPage(root, PASSWORD, "CRL", "again");
		next(1);
		assertEquals(frank.toString(), ((List) widget(page(1), "listRevokedCertificates")).getItem(0));
	}

	public void testNumberingAfterCRLAndDeltaCRL() throws Exception {
		ICaCertificate root = createRoot("Root for Numbering", 1);
		createUsers(root, "Grace", "Heidi", "Ivan", "Judy", "Ken");
		BigInteger ken = lastSerial();
		// The five users get consecutive serials, so judy-3 is Grace, judy-2 Heidi and judy-1
		// Ivan.
		BigInteger judy = ken.subtract(BigInteger.ONE);

		// n1 is CRL 1 with Grace; n2 is CRL 2 and keeps Grace beside Heidi, hence two entries.
		issue(root, "CRL", "n1", judy.subtract(BigInteger.valueOf(3)), "unspecified");
		X509CRL second = issue(root, "CRL", "n2", judy.subtract(BigInteger.valueOf(2)), "unspecified");
		assertEquals(BigInteger.valueOf(2), number(second, CRL_NUMBER));
		assertEquals(2, second.getRevokedCertificates().size());

		// The delta is number 3, its critical indicator names base CRL 2, and it holds only Ivan.
		X509CRL delta = issue(root, "Delta-CRL", "d3", judy.subtract(BigInteger.ONE), "Superseded");
		assertEquals(BigInteger.valueOf(3), number(delta, CRL_NUMBER));
		assertTrue(delta.getCriticalExtensionOIDs().contains(DELTA_CRL_INDICATOR));
		assertEquals(BigInteger.valueOf(2), number(delta, DELTA_CRL_INDICATOR));
		assertEquals(1, delta.getRevokedCertificates().size());
		assertNotNull(root.getDeltaCrl());

		// The full CRL number 4 holds Grace, Heidi, Ivan and Judy, and the issuer no longer has a
		// delta CRL.
		X509CRL afterDelta = issue(root, "CRL", "n4", judy, "unspecified");
		assertEquals(BigInteger.valueOf(4), number(afterDelta, CRL_NUMBER));
		assertEquals(4, afterDelta.getRevokedCertificates().size());
		assertNull(root.getDeltaCrl());

		// the next full CRL numbers on and holds the delta's entry once
		X509CRL next = issue(root, "CRL", "n5", ken, "unspecified");
		assertEquals(BigInteger.valueOf(5), number(next, CRL_NUMBER));
		assertEquals(5, next.getRevokedCertificates().size());
	}

	public void testCRLFromCAOfAnotherKeyType() throws Exception {
		ICaCertificate ca = createCA(createRoot("Root for EC CA", 2), "EC CA");
		createUsers(ca, "Quentin");
		X509CRL crl = issue(ca, "CRL", "ec", lastSerial(), "Key Compromised");
		// The CA's own certificate was signed SHA384withRSA by the RSA root, but its key is EC, so
		// the CRL keeps SHA-384 and signs with ECDSA.
		assertEquals("SHA384withECDSA", crl.getSigAlgName());
		assertEquals(CRLReason.KEY_COMPROMISE, crl.getRevokedCertificate(lastSerial()).getRevocationReason());
	}

	public void testReasonCodes() throws Exception {
		ICaCertificate root = createRoot("Root for Reasons", 1);
		createUsers(root, "Mallory", "Niaj");
		BigInteger niaj = lastSerial();
		fillFrontPage(root, PASSWORD, "CRL", "reasons");
		next(1);
		// Several moves on one page each keep their own reason.
		revoke(niaj.subtract(BigInteger.ONE), "Certificate Hold");
		revoke(niaj, "Privilege Withdrawn");
		finish();
		X509CRL crl = read(root, "reasons");
		assertEquals(CRLReason.CERTIFICATE_HOLD, crl.getRevokedCertificate(niaj.subtract(BigInteger.ONE)).getRevocationReason());
		assertEquals(CRLReason.PRIVILEGE_WITHDRAWN, crl.getRevokedCertificate(niaj).getRevocationReason());
	}

	public void testWrongIssuerPasswordIssuesNothing() throws Exception {
		ICaCertificate root = createRoot("Root for Wrong CRL Password", 1);
		createUsers(root, "Olivia");
		fillFrontPage(root, "wrong", "CRL", "never");
		next(1);
		revoke(lastSerial(), "unspecified");

		// The wizard's error dialog names the PKCS#12 password, and neither the issuer's CRL nor
		// the file exists afterwards.
		assertTrue(finishWithError().contains("PKCS#12 Password wrong?"));
		assertNull(root.getCRL());
		assertFalse(new File(Application.getHome() + "never.crl").exists());
		// the job itself reports the failure
		CreateCRLJob job = new CreateCRLJob((CRLJobDescription) widget(page(0), "jobdescription"));
		job.schedule();
		job.join();
		assertEquals(IStatus.ERROR, job.getResult().getSeverity());
		assertNull(root.getCRL());

		// the wizard stayed open with what was entered
		type(page(0), "textPassword", PASSWORD);
		finish();
		assertEquals(1, read(root, "never").getRevokedCertificates().size());
		new File(Application.getHome() + "never.crl").delete();
	}

	public void testMovesUndoneWhenLeavingThePage() throws Exception {
		ICaCertificate root = createRoot("Root for Going Back", 1);
		createUsers(root, "Trent");
		fillFrontPage(root, PASSWORD, "CRL", "back");
		next(1);
		revoke(lastSerial(), "unspecified");
		assertTrue(wizard.canFinish());
		// Leaving page 1 and coming back empties the revoked list, and with nothing to revoke
		// Finish is disabled.
		dialog.showPage(page(0));
		next(1);
		assertEquals(0, ((List) widget(page(1), "listRevokedCertificates")).getItemCount());
		assertFalse(wizard.canFinish());
	}
}
