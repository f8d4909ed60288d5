package eldelio;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Set;

import eldelio.crypto.CryptoInformationProvider;
import eldelio.crypto.ICaCertificate;
import eldelio.crypto.KeyStoreProvider;

import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * What the start joins: the settings that the wizards read, and the key store that the workbench
 * saves when it closes and reads back at the next start.
 */
public class ApplicationTest extends WizardTestCase {

	public void testSettingsNameWhatDetectionFinds() {
		IDialogSettings settings = Application.getSettings();
		CryptoInformationProvider cip = CryptoInformationProvider.getInstance();
		for (String entry : settings.getArray("WorkingAlgorithms")) {
			assertFalse(entry, cip.getValidKeySizesForAsym(entry.substring(0, entry.indexOf(","))).isEmpty());
		}
		Set<String> signatures = cip.getValidSignatureAlgorithms();
		for (String entry : settings.getArray("WorkingSignatures")) {
			assertTrue(entry, signatures.contains(entry.substring(0, entry.indexOf(","))));
		}
		assertEquals(4, settings.getArray("OneClickDefaultDN").length);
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

		Constructor<KeyStoreProvider> start = KeyStoreProvider.class.getDeclaredConstructor();
		start.setAccessible(true);
		KeyStoreProvider next = start.newInstance();
		ICaCertificate readBack = next.getCertificate(root.getCertificate().getSerialNumber());
		assertTrue(next.getCertificates().contains(readBack));
		assertEquals(root.getCertificate(), readBack.getCertificate());
		assertEquals(peggy, readBack.getClientCerts().get(0).getCertificate().getSerialNumber());
		assertTrue(Arrays.equals(root.getCRL().getEncoded(), readBack.getCRL().getEncoded()));
		assertEquals(lastSerial(), next.getMaxSerial());
		assertKeyPair(readBack.getClientCerts().get(0), PASSWORD);
	}
}
