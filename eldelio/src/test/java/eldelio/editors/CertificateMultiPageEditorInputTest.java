package eldelio.editors;

import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import eldelio.WizardTestCase;
import eldelio.crypto.ICaCertificate;
import eldelio.crypto.ICertificate;
import eldelio.util.CertificateHelper;

/**
 * What the certificate editor's pages read from its input, for certificates the program made.
 */
public class CertificateMultiPageEditorInputTest extends WizardTestCase {

	public void testPagesReadTheCertificate() throws Exception {
		ICaCertificate root = createRoot("Root for Editor", 1);
		createUsers(root, "Rupert");
		ICertificate user = root.getSubCert(lastSerial());

		CertificateMultiPageEditorInput input = new CertificateMultiPageEditorInput(user);
		assertEquals("CN=Rupert, OU=Sales, O=Eldelio, C=DE (" + lastSerial() + ")", input.getName());
		CertificateHelper helper = new CertificateHelper(input.getCertificate());
		assertTrue(Arrays.equals(new String[] { "Rupert", "Eldelio", "Sales", "DE" }, helper.getSubjectDN_array()));
		assertTrue(Arrays.equals(new String[] { "Root for Editor", "Eldelio", "IT", "DE" }, helper.getIssuerDN_array()));
		CertificateHelper rootHelper = new CertificateHelper(root.getCertificate());
		assertEquals(60, helper.getSKIE().length());
		assertEquals(rootHelper.getSKIE(), helper.getAKIE());
		assertEquals(rootHelper.getSKIE(), rootHelper.getAKIE());
		assertEquals("-1", helper.getPathLength());
		assertEquals("1", rootHelper.getPathLength());
		assertTrue(Arrays.equals(new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0 }, helper.getKeyUsage_int()));
		String today = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY).format(new Date());
		assertEquals(today, helper.getValidity()[0]);
	}

	public void testPrivateKeyBehindThePassword() throws Exception {
		ICaCertificate root = createRoot("Root for Keys", 1);
		ICertificate icert = new CertificateMultiPageEditorInput(root).getICertificate();
		assertKeyPair(icert, PASSWORD);
		// what the Keys tab shows: the key's own text, not Class@hash
		String shown = icert.getKeyPair(PASSWORD).getPrivate().toString();
		assertTrue(shown, shown.contains("RSA") && shown.contains("modulus"));
		assertFalse(shown, shown.contains("@"));
		try {
			icert.getKeyPair("wrong");
			fail("a wrong password opened the key");
		} catch (GeneralSecurityException e) {
			// the editor shows "Wrong Password given!"
		}
	}
}
