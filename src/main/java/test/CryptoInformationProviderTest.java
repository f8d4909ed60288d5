package test;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import eldelio.crypto.CryptoInformationProvider;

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

	public void testAddValidSignatureAlgorithm() {
		fail("Not yet implemented");
	}

	public void testAddValidSymmKeySize() {
		fail("Not yet implemented");
	}

	public void testGetValidAsymmetricAlgorithms() {
		fail("Not yet implemented");
	}

	public void testGetValidDigestAlgorithms() {
		fail("Not yet implemented");
	}

	public void testGetValidKeySizesForAsym() {
		fail("Not yet implemented");
	}

	public void testGetValidKeySizesForSymm() {
		fail("Not yet implemented");
	}

	public void testGetValidSignatureAlgorithms() {
		fail("Not yet implemented");
	}

	/**
	 * Prueft die Ueberpruefungsmethoden auf korrekte Funktion.
	 * 
	 */
	public void testGetValidSignatureAlgorithmsFor() {
		Map<String, Set<Integer>> m = cip.getValidAsymmetricAlgorithms();
		System.out.println(m.size());
		for (Iterator<String> iterator = m.keySet().iterator(); iterator.hasNext();) {
			String algo = iterator.next();
			Set<Integer> sizes = m.get(algo);
			try {
				KeyPairGenerator kpg = KeyPairGenerator.getInstance(algo);
				// Only the first size the set's iterator yields is tried for each algorithm. An
				// empty set makes next() throw NoSuchElementException, which ends the test as an
				// error.
				int keysize = sizes.iterator().next();
				// An unsupported size throws the unchecked InvalidParameterException, which none
				// of the catches below handle.
				kpg.initialize(keysize);
				KeyPair kp = kpg.generateKeyPair();
				try {
					// Every key pair from the map is signed with this one algorithm.
					String signAlgo = "MD5withRSA";
					Signature s = Signature.getInstance(signAlgo);
					s.initSign(kp.getPrivate());
					s.update("Test".getBytes());
					// The signature bytes are discarded; only completion without an exception
					// counts.
					s.sign();
					System.out.println("Combination ok: " + algo + ", " + keysize + ", " + signAlgo);
				} catch (NoSuchAlgorithmException nsa) {
					assertFalse(true);
				} catch (InvalidKeyException nsa) {
					assertFalse(true);
				} catch (SignatureException nsa) {
					assertFalse(true);
				}
			} catch (NoSuchAlgorithmException e) {
				// Every map key must be an algorithm name the installed providers recognise.
				assertFalse(true);
			}
		}
	}

	public void testGetValidSymmetricAlgorithms() {
		fail("Not yet implemented");
	}

	public void testSaveDb() {
		fail("Not yet implemented");
	}

}
