package eldelio.crypto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds what the detection jobs found the installed providers to support. The jobs write while a
 * wizard reads, so every method is synchronized and the getters return copies; key sizes come in
 * ascending order.
 */
public class CryptoInformationProvider {

	private static CryptoInformationProvider instance;

	public static synchronized CryptoInformationProvider getInstance() {
		if (instance == null) {
			instance = new CryptoInformationProvider();
		}
		return instance;
	}

	private Map<String, Set<Integer>> asymmetricKeySizes = new HashMap<String, Set<Integer>>();
	private Map<String, Set<Integer>> symmetricKeySizes = new HashMap<String, Set<Integer>>();
	private Set<String> digestAlgorithms = new TreeSet<String>();
	private Set<String> signatureAlgorithms = new TreeSet<String>();

	private CryptoInformationProvider() {
	}

	private static void addKeySize(Map<String, Set<Integer>> keySizes, String algorithm, int keySize) {
		if (!keySizes.containsKey(algorithm)) {
			keySizes.put(algorithm, new TreeSet<Integer>());
		}
		keySizes.get(algorithm).add(keySize);
	}

	public synchronized void addValidAsymmKeySize(String algorithm, int keySize) {
		addKeySize(asymmetricKeySizes, algorithm, keySize);
	}

	public synchronized void addValidDigestAlgorithm(String algorithm) {
		digestAlgorithms.add(algorithm);
	}

	public synchronized void addValidSignatureAlgorithm(String algorithm) {
		signatureAlgorithms.add(algorithm);
	}

	public synchronized void addValidSymmKeySize(String algorithm, int keySize) {
		addKeySize(symmetricKeySizes, algorithm, keySize);
	}

	/**
	 * @return each key algorithm with its key sizes
	 */
	public synchronized Map<String, Set<Integer>> getValidAsymmetricAlgorithms() {
		Map<String, Set<Integer>> copy = new HashMap<String, Set<Integer>>();
		for (String algorithm : asymmetricKeySizes.keySet()) {
			copy.put(algorithm, new TreeSet<Integer>(asymmetricKeySizes.get(algorithm)));
		}
		return copy;
	}

	public synchronized Set<String> getValidDigestAlgorithms() {
		return new TreeSet<String>(digestAlgorithms);
	}

	/**
	 * @return the key sizes of the algorithm, empty for one that was not found
	 */
	public synchronized Set<Integer> getValidKeySizesForAsym(String algorithm) {
		Set<Integer> sizes = new TreeSet<Integer>();
		if (asymmetricKeySizes.containsKey(algorithm)) {
			sizes.addAll(asymmetricKeySizes.get(algorithm));
		}
		return sizes;
	}

	public synchronized Set<String> getValidSignatureAlgorithms() {
		return new TreeSet<String>(signatureAlgorithms);
	}

	/**
	 * A signature name "DIGESTwithKEY" signs with a key of type KEY; an EC key signs
	 * "DIGESTwithECDSA".
	 * @param keyAlgorithm the key's algorithm, as PublicKey.getAlgorithm() names it
	 * @return the detected signature algorithms that sign with such a key
	 */
	public synchronized Set<String> getValidSignatureAlgorithmsFor(String keyAlgorithm) {
		Set<String> valid = new TreeSet<String>();
		for (String algorithm : signatureAlgorithms) {
			String key = algorithm.substring(algorithm.indexOf("with") + 4);
			if (key.equals(keyAlgorithm) || key.equals(keyAlgorithm + "DSA")) {
				valid.add(algorithm);
			}
		}
		return valid;
	}
}
