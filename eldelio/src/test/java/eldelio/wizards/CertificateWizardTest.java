/*
 * Runs each wizard of CertificateWizardFactory through the base helpers and checks the certificate
 * that results. It checks subject, issuer and signature, the extensions CertificateHelper reads,
 * the certificate's place among KeyStoreProvider's certificates or its issuer's children, and its
 * PKCS#12 file. Other tests check page completion and canFinish for mismatched passwords, emptied
 * fields and path length limits. They also check what happens with a wrong issuer password or an
 * unwritable key file.
 */
package eldelio.wizards;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyStore;
import java.util.Arrays;

import eldelio.Application;
import eldelio.WizardTestCase;
import eldelio.crypto.ICaCertificate;
import eldelio.crypto.ICertificate;
import eldelio.crypto.IClientCertificate;
import eldelio.crypto.KeyStoreProvider;
import eldelio.util.CertificateHelper;

import codec.x509.X509Certificate;

import org.eclipse.swt.widgets.Button;

/**
 * Each certificate wizard of CertificateWizardFactory, filled in and finished, ends in a
 * certificate with its PKCS#12 file and its node in the tree.
 */
public class CertificateWizardTest extends WizardTestCase {

	/**
	 * Object identifier of the CRL distribution points extension.
	 */
	private static final String CRL_DISTRIBUTION_POINTS = "2.5.29.31";

	private static void assertIssuedBy(X509Certificate cert, ICertificate issuer) throws Exception {
		assertEquals(issuer.getCertificate().getSubjectDN(), cert.getIssuerDN());
		cert.verify(issuer.getCertificate().getPublicKey());
		// Compares only the first 59 of the identifier text's 60 characters.
		assertEquals(new CertificateHelper(issuer.getCertificate()).getSKIE().substring(0, 59),
				new CertificateHelper(cert).getAKIE().substring(0, 59));
	}

	private static void assertPkcs12(ICertificate cert) throws Exception {
		// The PKCS#12 file is named after the decimal serial.
		File file = new File(Application.getHome() + cert.getCertificate().getSerialNumber() + ".p12");
		KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(file);
		pkcs12.load(in, PASSWORD.toCharArray());
		in.close();
		// The file must hold exactly one entry, opened with the same password.
		assertEquals(1, pkcs12.size());
		assertKeyPair(cert, PASSWORD);
	}

	public void testRootCertificate() throws Exception {
		ICaCertificate root = createRoot("Root", 2);

		X509Certificate cert = root.getCertificate();
		assertEquals("CN=Root, OU=IT, O=Eldelio, C=DE", cert.getSubjectDN().getName());
		assertIssuedBy(cert, root);
		CertificateHelper helper = new CertificateHelper(cert);
		assertEquals("2", helper.getPathLength());
		// The root has flags 5 and 6 set and a distribution point, since createRoot clicks the CRL
		// button.
		assertTrue(Arrays.equals(new int[] { 0, 0, 0, 0, 0, 1, 1, 0, 0 }, helper.getKeyUsage_int()));
		assertNotNull(cert.getExtensionValue(CRL_DISTRIBUTION_POINTS));
		assertTrue(KeyStoreProvider.getInstance().getCertificates().contains(root));
		assertPkcs12(root);
	}

	public void testCACertificate() throws Exception {
		ICaCertificate root = createRoot("Root for CA", 2);
		ICaCertificate ca = createCA(root, "Sub CA");
		assertSame(root, ca.getParentCa());
		assertTrue(root.getCaCerts().contains(ca));
		assertEquals("EC", ca.getCertificate().getPublicKey().getAlgorithm());
		// An EC key signed by the RSA root with SHA384withRSA.
		assertEquals("SHA384withRSA", ca.getCertificate().getSigAlgName());
		assertIssuedBy(ca.getCertificate(), root);
		CertificateHelper helper = new CertificateHelper(ca.getCertificate());
		assertEquals("1", helper.getPathLength());
		// Only flag 5 is set, and no distribution point is present, because createCA does not
		// click the CRL button.
		assertTrue(Arrays.equals(new int[] { 0, 0, 0, 0, 0, 1, 0, 0, 0 }, helper.getKeyUsage_int()));
		assertNull(ca.getCertificate().getExtensionValue(CRL_DISTRIBUTION_POINTS));
		assertPkcs12(ca);
	}

	public void testUserCertificate() throws Exception {
		ICaCertificate root = createRoot("Root for User", 1);
		open(CertificateWizardFactory.getInstance().createUserCertificateWizard());
		issuer(page(0), root, PASSWORD);
		// A DSA key under the RSA root; SHA256withRSA is the signature of the root's key.
		keySettings(page(0), "DSA", "1024", "SHA256withRSA");
		next(1);
		subject(page(1), "Alice");
		next(2);
		click(page(2), "buttonOnlyEncryptionYes");
		Button dataEncryption = widget(page(2), "buttonDataEncryptionYes");
		// Cleared without an event, so the page's listeners do not run for this change.
		dataEncryption.setSelection(false);
		finish();

		IClientCertificate user = (IClientCertificate) root.getSubCert(lastSerial());
		assertSame(root, user.getParentCertificate());
		assertEquals("CN=Alice, OU=IT, O=Eldelio, C=DE", user.getCertificate().getSubjectDN().getName());
		assertIssuedBy(user.getCertificate(), root);
		CertificateHelper helper = new CertificateHelper(user.getCertificate());
		assertEquals("-1", helper.getPathLength());
		// The flags that result from the choices on page 2.
		assertTrue(Arrays.equals(new int[] { 1, 1, 1, 0, 1, 0, 0, 1, 0 }, helper.getKeyUsage_int()));
		assertPkcs12(user);
	}

	public void testBatchCertificates() throws Exception {
		ICaCertificate root = createRoot("Root for Batch", 1);
		File batch = new File(Application.getHome(), "batch.txt");
		FileWriter writer = new FileWriter(batch);
		writer.write("Bob,Sales,Eldelio,DE\nCarol,Support,Eldelio,AT\n");
		writer.close();
		BigInteger before = lastSerial();

		open(CertificateWizardFactory.getInstance().createBatchCertificateWizard());
		type(page(0), "textFileName", batch.getPath());
		issuer(page(0), root, PASSWORD);
		keySettings(page(0), "RSA", "1024", "SHA256withRSA");
		finish();

		// Two batch lines take two serials: Bob gets before+1 and Carol before+2.
		assertEquals(before.add(BigInteger.valueOf(2)), lastSerial());
		ICertificate carol = root.getSubCert(lastSerial());
		assertTrue(carol instanceof IClientCertificate);
		assertEquals("CN=Carol, OU=Support, O=Eldelio, C=AT", carol.getCertificate().getSubjectDN().getName());
		assertEquals("CN=Bob, OU=Sales, O=Eldelio, C=DE", root.getSubCert(lastSerial().subtract(BigInteger.ONE))
				.getCertificate().getSubjectDN().getName());
		assertIssuedBy(carol.getCertificate(), root);
		assertTrue(Arrays.equals(new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0 },
				new CertificateHelper(carol.getCertificate()).getKeyUsage_int()));
		assertPkcs12(carol);
	}

	public void testOneClickCertificate() throws Exception {
		// No issuer is chosen, so the certificate is self-signed and assertIssuedBy checks it
		// against itself.
		open(CertificateWizardFactory.getInstance().createOneClickCertificateWizard());
		type(page(0), "textCommonName", "Dave");
		type(page(0), "textPW", PASSWORD);
		finish();

		ICaCertificate oneClick = KeyStoreProvider.getInstance().getCertificate(lastSerial());
		assertTrue(KeyStoreProvider.getInstance().getCertificates().contains(oneClick));
		X509Certificate cert = oneClick.getCertificate();
		assertEquals("CN=Dave, OU=Users, O=Eldelio, C=DE", cert.getSubjectDN().getName());
		assertEquals("SHA256withRSA", cert.getSigAlgName());
		assertIssuedBy(cert, oneClick);
		assertEquals("-1", new CertificateHelper(cert).getPathLength());
		assertPkcs12(oneClick);
	}

	public void testWrongIssuerPasswordCreatesNothing() throws Exception {
		ICaCertificate root = createRoot("Root for Wrong Password", 2);
		BigInteger before = lastSerial();
		open(CertificateWizardFactory.getInstance().createCACertificateWizard());
		issuer(page(0), root, "wrong");
		keySettings(page(0), "RSA", "1024", "SHA256withRSA");
		next(1);
		subject(page(1), "Never");

		assertTrue(finishWithError().contains("PKCS#12 Password wrong?"));
		assertEquals(before, lastSerial());
		assertTrue(root.getCertificates().isEmpty());

		// the wizard stayed open with what was entered
		type(page(0), "textIssuerPassword", PASSWORD);
		finish();
		assertEquals("CN=Never, OU=IT, O=Eldelio, C=DE", root.getSubCert(lastSerial()).getCertificate().getSubjectDN().getName());
	}

	public void testUnwritableKeyFileFailsTheJob() throws Exception {
		// A directory named after the next serial's .p12 file stands where the key file would be
		// written.
		File keyFile = new File(Application.getHome() + lastSerial().add(BigInteger.ONE) + ".p12");
		assertTrue(keyFile.mkdir());
		open(CertificateWizardFactory.getInstance().createOneClickCertificateWizard());
		type(page(0), "textCommonName", "Victor");
		type(page(0), "textPW", PASSWORD);
		String failure = null;
		try {
			finish();
		} catch (AssertionError e) {
			failure = e.getMessage();
		}
		// Removed before the assertion so the directory is gone even when the message differs.
		keyFile.delete();
		assertEquals("The certificate could not be created", failure);
	}

	public void testFinishNeedsEveryFieldAndMatchingPasswords() throws Exception {
		ICaCertificate root = createRoot("Root for Finish", 2);
		open(CertificateWizardFactory.getInstance().createCACertificateWizard());
		issuer(page(0), root, PASSWORD);
		keySettings(page(0), "RSA", "1024", "SHA256withRSA");
		// A mismatched repeat password leaves the page incomplete.
		type(page(0), "textPKCS12Password2", "other");
		assertFalse(page(0).isPageComplete());
		type(page(0), "textPKCS12Password2", PASSWORD);
		// another key algorithm empties the key length
		select(page(0), "comboKeyAlgorithm", "DSA");
		// Changing the key algorithm clears the key length, so the page is incomplete until a
		// length is chosen again.
		assertFalse(page(0).isPageComplete());
		select(page(0), "comboKeyLength", "1024");
		next(1);
		subject(page(1), "CA");
		assertTrue(wizard.canFinish());
		type(page(1), "textOrganisation", "");
		assertFalse(wizard.canFinish());
	}

	public void testPathLengthLimit() throws Exception {
		ICaCertificate root = createRoot("Root without Sub CAs", 0);
		open(CertificateWizardFactory.getInstance().createCACertificateWizard());
		select(page(0), "comboIssuer", root.getCertificate().getSerialNumber().toString());
		// Choosing a root of path length 0 shows the limit error, and the page stays incomplete
		// even with every field filled.
		assertEquals("Path Length Limit reached!", page(0).getErrorMessage());
		issuer(page(0), root, PASSWORD);
		keySettings(page(0), "RSA", "1024", "SHA256withRSA");
		assertFalse(page(0).isPageComplete());
	}

	public void testDefaultPathLengthCheckedAgainstIssuer() throws Exception {
		ICaCertificate root = createRoot("Root for One Level", 1);
		open(CertificateWizardFactory.getInstance().createCACertificateWizard());
		issuer(page(0), root, PASSWORD);
		keySettings(page(0), "RSA", "1024", "SHA256withRSA");
		next(1);
		subject(page(1), "Too Long");
		// With the spinner untouched the wizard cannot finish under a root of path length 1;
		// setting it to 0 allows it.
		assertFalse(wizard.canFinish());
		spin(page(1), "spinnerPathLength", 0);
		assertTrue(wizard.canFinish());
	}
}
