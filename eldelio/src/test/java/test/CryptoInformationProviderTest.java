package test;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import eldelio.Application;
import eldelio.crypto.AsymDetectionJob;
import eldelio.crypto.CryptoInformationProvider;
import eldelio.crypto.SignatureDetectionJob;

import org.eclipse.core.runtime.jobs.Job;

public class CryptoInformationProviderTest extends TestCase {
	private CryptoInformationProvider cip = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		cip = CryptoInformationProvider.getInstance();
		super.setUp();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		cip = null;
		super.tearDown();
	}

	public void testAddValidAsymmKeySize() {
		// Size 1 is only stored and looked up, never used to build a key.
		cip.addValidAsymmKeySize("Test", 1);
		Set<Integer> ks = cip.getValidKeySizesForAsym("Test");
		assertEquals(true, ks.contains(1));
	}

	public void testAddValidDigestAlgorithm() {
		cip.addValidDigestAlgorithm("Test");
		Set<String> d = cip.getValidDigestAlgorithms();
		assertEquals(true, d.contains("Test"));
	}

	/**
	 * The detection job finds the key sizes that the installed providers accept.
	 */
	public void testGetValidAsymmetricAlgorithms() throws InterruptedException {
		detect(new AsymDetectionJob("asym"));
		Map<String, Set<Integer>> m = cip.getValidAsymmetricAlgorithms();
		assertTrue(m.get("RSA").contains(2048));
		// below the smallest RSA key the JDK generates
		assertFalse(m.get("RSA").contains(128));
		assertTrue(m.get("EC").contains(256));
	}

	/**
	 * Only "...with..." names that AlgorithmIdentifier maps are kept.
	 */
	public void testGetValidSignatureAlgorithms() throws InterruptedException {
		detect(new SignatureDetectionJob("sign"));
		Set<String> s = cip.getValidSignatureAlgorithms();
		assertTrue(s.contains("SHA256withRSA"));
		assertTrue(s.contains("SHA256withECDSA"));
		assertFalse(s.contains("RSASSA-PSS"));
		assertFalse(s.contains("SHA256withECDSAinP1363Format"));
	}

	/**
	 * Prueft die Ueberpruefungsmethoden auf korrekte Funktion: each signature algorithm given for a
	 * key algorithm that the wizard offers signs with a key of that algorithm.
	 */
	public void testGetValidSignatureAlgorithmsFor() throws InterruptedException {
		detect(new AsymDetectionJob("asym"));
		detect(new SignatureDetectionJob("sign"));
		for (String entry : Application.getSettings().getArray("WorkingAlgorithms")) {
			String algo = entry.substring(0, entry.indexOf(","));
			Set<Integer> sizes = cip.getValidKeySizesForAsym(algo);
			try {
				KeyPairGenerator kpg = KeyPairGenerator.getInstance(algo);
				// An RSA key of 1024 bits holds the longest digest, and a DSA key of 1024 bits has a
				// 160-bit q that every digest covers.
				int keysize = "EC".equals(algo) ? 256 : 1024;
				assertTrue(sizes.contains(keysize));
				kpg.initialize(keysize);
				KeyPair kp = kpg.generateKeyPair();
				assertFalse(cip.getValidSignatureAlgorithmsFor(algo).isEmpty());
				for (String signAlgo : cip.getValidSignatureAlgorithmsFor(algo)) {
					Signature s = Signature.getInstance(signAlgo);
					s.initSign(kp.getPrivate());
					s.update("Test".getBytes());
					// The signature bytes are discarded; only completion without an exception
					// counts.
					s.sign();
					System.out.println("Combination ok: " + algo + ", " + keysize + ", " + signAlgo);
				}
			} catch (NoSuchAlgorithmException nsa) {
				assertFalse(true);
			} catch (InvalidKeyException nsa) {
				assertFalse(true);
			} catch (SignatureException nsa) {
				assertFalse(true);
			}
		}
	}

	private static void detect(Job job) throws InterruptedException {
		job.schedule();
		job.join();
	}

}
