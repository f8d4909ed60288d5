/*
 * Makes certificates through the wizard helpers and checks what CertificateMultiPageEditorInput
 * and CertificateHelper read from them: the name, the DN arrays, key identifiers, path length, key
 * usage, validity and the private key behind the password. One test instead builds a CA
 * certificate directly with Bouncy Castle, so the path length is read from a basic constraints
 * extension that has none.
 */
package eldelio.editors;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import eldelio.WizardTestCase;
import eldelio.crypto.ICaCertificate;
import eldelio.crypto.ICertificate;
import eldelio.util.CertificateHelper;

import codec.x509.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * What the certificate editor's pages read from its input, for certificates the program made.
 */
public class CertificateMultiPageEditorInputTest extends WizardTestCase {

	public void testPagesReadTheCertificate() throws Exception {
		ICaCertificate root = createRoot("Root for Editor", 1);
		createUsers(root, "Rupert");
		ICertificate user = root.getSubCert(lastSerial());

		CertificateMultiPageEditorInput input = new CertificateMultiPageEditorInput(user);
		// The name is the subject DN followed by the serial in parentheses.
		assertEquals("CN=Rupert, OU=Sales, O=Eldelio, C=DE (" + lastSerial() + ")", input.getName());
		CertificateHelper helper = new CertificateHelper(input.getCertificate());
		// The arrays come in CN, O, OU, C order, not the DN's CN, OU, O, C order.
		assertTrue(Arrays.equals(new String[] { "Rupert", "Eldelio", "Sales", "DE" }, helper.getSubjectDN_array()));
		assertTrue(Arrays.equals(new String[] { "Root for Editor", "Eldelio", "IT", "DE" }, helper.getIssuerDN_array()));
		CertificateHelper rootHelper = new CertificateHelper(root.getCertificate());
		// The key identifier text is 60 characters; the user's authority key identifier equals the
		// root's subject key identifier, and the self-signed root's two identifiers are equal.
		assertEquals(60, helper.getSKIE().length());
		assertEquals(rootHelper.getSKIE(), helper.getAKIE());
		assertEquals(rootHelper.getSKIE(), rootHelper.getAKIE());
		// "-1" stands for no path length on an end-entity certificate.
		assertEquals("-1", helper.getPathLength());
		assertEquals("1", rootHelper.getPathLength());
		// Nine flags; a batch user gets the first five set.
		assertTrue(Arrays.equals(new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0 }, helper.getKeyUsage_int()));
		String today = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY).format(new Date());
		// The first validity entry is the start date in German medium format, expected to be
		// today.
		assertEquals(today, helper.getValidity()[0]);
	}

	public void testCAWithoutPathLength() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=Other CA");
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
				new Date(), name, keys.getPublic());
		// The CA flag is set without a path length, and the helper still reports "-1".
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		byte[] encoded = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		assertEquals("-1", new CertificateHelper(new X509Certificate(encoded)).getPathLength());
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
			// A wrong password must throw GeneralSecurityException rather than return a key pair.
			icert.getKeyPair("wrong");
			fail("a wrong password opened the key");
		} catch (GeneralSecurityException e) {
			// the editor shows "Wrong Password given!"
		}
	}
}
