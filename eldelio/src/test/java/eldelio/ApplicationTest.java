/*
 * Checks what the application's start ties together, making certificates with the wizard helpers
 * inherited from WizardTestCase. It tests that the settings name only algorithms the detection
 * found, and that a saved key store comes back whole in a fresh KeyStoreProvider. It also tests
 * that entries missing from the key store drop their nodes, that a failed save leaves the info
 * file as it was, and the tree's labels.
 */
package eldelio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Set;

import eldelio.crypto.CryptoInformationProvider;
import eldelio.crypto.ICaCertificate;
import eldelio.crypto.KeyStoreProvider;
import eldelio.crypto.KeyStoreTreeLabelAdapter;

import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * What the start joins: the settings that the wizards read, and the key store that the workbench
 * saves when it closes and reads back at the next start.
 */
public class ApplicationTest extends WizardTestCase {

	public void testSettingsNameWhatDetectionFinds() {
		IDialogSettings settings = Application.getSettings();
		CryptoInformationProvider cip = CryptoInformationProvider.getInstance();
		// Each entry is text of the form "name,..."; only the part before the first comma is
		// looked up in the detected results.
		for (String entry : settings.getArray("WorkingAlgorithms")) {
			assertFalse(entry, cip.getValidKeySizesForAsym(entry.substring(0, entry.indexOf(","))).isEmpty());
		}
		Set<String> signatures = cip.getValidSignatureAlgorithms();
		for (String entry : settings.getArray("WorkingSignatures")) {
			assertTrue(entry, signatures.contains(entry.substring(0, entry.indexOf(","))));
		}
		// The one-click default subject must supply the four fields CN, OU, O and C that a subject
		// needs.
		assertEquals(4, settings.getArray("OneClickDefaultDN").length);
		// The one-click default signature must sign with the default key algorithm, as matched by
		// the "with" suffix rule of getValidSignatureAlgorithmsFor.
		assertTrue(cip.getValidSignatureAlgorithmsFor(settings.get("OneClickDefaultKeyAlgorithm"))
				.contains(settings.get("OneClickDefaultSignatureAlgorithm")));
	}

	public void testKeyStoreReadBackAtNextStart() throws Exception {
		ICaCertificate root = createRoot("Root for Restart", 1);
		createUsers(root, "Peggy");
		BigInteger peggy = lastSerial();
		fillFrontPage(root, PASSWORD, "CRL", "restart");
		next(1);
		revoke(peggy, "Superseded");
		finish();
		// what Application does when the workbench closes
		KeyStoreProvider.getInstance().serialize();

		// The fresh provider holds only what serialize wrote, so the checks below compare the
		// saved state with the original: the same root certificate, Peggy as its first client, the
		// same CRL bytes, the serial counter and Peggy's key pair under the password.
		KeyStoreProvider next = start();
		ICaCertificate readBack = next.getCertificate(root.getCertificate().getSerialNumber());
		assertTrue(next.getCertificates().contains(readBack));
		assertEquals(root.getCertificate(), readBack.getCertificate());
		assertEquals(peggy, readBack.getClientCerts().get(0).getCertificate().getSerialNumber());
		assertTrue(Arrays.equals(root.getCRL().getEncoded(), readBack.getCRL().getEncoded()));
		assertEquals(lastSerial(), next.getMaxSerial());
		assertKeyPair(readBack.getClientCerts().get(0), PASSWORD);
	}

	public void testEntriesMissingFromTheKeyStoreAreLeftOut() throws Exception {
		ICaCertificate root = createRoot("Root for Lost Entries", 2);
		ICaCertificate ca = createCA(root, "Lost CA");
		createUsers(root, "Lost User", "Kept User");
		BigInteger kept = lastSerial();
		KeyStoreProvider.getInstance().serialize();
		// Key store aliases are "Eldelio:", the root's serial, a colon and then the entry's
		// serial.
		String alias = "Eldelio:" + root.getCertificate().getSerialNumber() + ":";
		KeyStore keyStore = KeyStore.getInstance("JKS");
		File file = new File(Application.getHome() + KeyStoreProvider.KEYSTORE_FILENAME);
		FileInputStream in = new FileInputStream(file);
		keyStore.load(in, "changeme".toCharArray());
		in.close();
		keyStore.deleteEntry(alias + ca.getCertificate().getSerialNumber());
		// kept minus one is the user created just before Kept User, which relies on the two users
		// getting consecutive serials.
		keyStore.deleteEntry(alias + kept.subtract(BigInteger.ONE));
		FileOutputStream out = new FileOutputStream(file);
		keyStore.store(out, "changeme".toCharArray());
		out.close();

		// the next start reads the rest
		ICaCertificate readBack = start().getCertificate(root.getCertificate().getSerialNumber());
		// With their entries removed, those nodes are left out: no sub-CA remains, and only Kept
		// User stays under the root.
		assertTrue(readBack.getCaCerts().isEmpty());
		assertEquals(1, readBack.getClientCerts().size());
		assertEquals(kept, readBack.getClientCerts().get(0).getCertificate().getSerialNumber());
	}

	public void testXmlKeptWhenTheKeyStoreCannotBeWritten() throws Exception {
		createRoot("Root for Unwritable Store", 1);
		File store = new File(Application.getHome() + KeyStoreProvider.KEYSTORE_FILENAME);
		File xml = new File(Application.getHome() + KeyStoreProvider.KEYSTORE_INFO_DB_FILENAME);
		byte[] saved = Files.readAllBytes(xml.toPath());
		byte[] savedStore = Files.readAllBytes(store.toPath());
		// a folder where the key store goes
		store.delete();
		// With a folder at the key store's path, writing the key store cannot succeed.
		store.mkdir();
		KeyStoreProvider.getInstance().serialize();
		store.delete();
		// The original key store is put back before the assertion, so a failing check still leaves
		// later tests a readable store.
		Files.write(store.toPath(), savedStore);
		assertTrue(Arrays.equals(saved, Files.readAllBytes(xml.toPath())));
	}

	public void testTreeLabelsAndIcons() throws Exception {
		ICaCertificate root = createRoot("Root for Tree", 1);
		KeyStoreTreeLabelAdapter labels = new KeyStoreTreeLabelAdapter();
		assertEquals("CN=Root for Tree,OU=IT,O=Eldelio,C=DE (" + lastSerial() + ")", labels.getText(root));
		// one icon for every repaint, not a new one each time
		assertSame(labels.getImage(root), labels.getImage(root));
		labels.dispose();
	}

	/** A new KeyStoreProvider, as the next start makes it. */
	private static KeyStoreProvider start() throws Exception {
		Constructor<KeyStoreProvider> start = KeyStoreProvider.class.getDeclaredConstructor();
		// The constructor is not accessible to the test, so access checks are lifted to build a
		// second provider.
		start.setAccessible(true);
		return start.newInstance();
	}
}
