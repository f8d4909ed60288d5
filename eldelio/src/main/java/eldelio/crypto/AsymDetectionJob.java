/*
 * Checks every installed security provider's KeyPairGenerator services to find which key sizes
 * they accept, and records each accepted size under its algorithm name in the shared
 * CryptoInformationProvider instance. Sizes that fail are left out.
 */
package eldelio.crypto;

import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class AsymDetectionJob extends Job {

	public AsymDetectionJob(String name) {
		super(name);
	}

	/**
	 * Only creates and initializes a generator, no key is generated; any exception counts as
	 * unsupported.
	 */
	private boolean testKeySize(String algorithm, Provider provider, int keysize) {
		try {
			// Passing the Provider object limits the lookup to that one provider, so a size that
			// another provider accepts does not count for this one.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, provider);
			kpg.initialize(keysize);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		CryptoInformationProvider cip = CryptoInformationProvider.getInstance();


		Provider[] providers = Security.getProviders();

		// The outer loop supplies the provider for testKeySize, while s.getProvider() is read only
		// for the name check.
		for (int i = 0; i<providers.length; i++) {

			Set<Provider.Service> services = providers[i].getServices();
			for (Provider.Service s : services) {
				if (s.getType().equals("KeyPairGenerator")) {

					// Tests 128 to 2048 in steps of 128; for providers whose name contains "EC",
					// up to 512.
					int max = 2049;
					if (s.getProvider().getName().contains("EC"))
						max = 600;

					for (int j = 128; j < max; j+= 128) {
						if (testKeySize(s.getAlgorithm(), providers[i], j))
							cip.addValidAsymmKeySize(s.getAlgorithm(), j);
					}
				}
			}

		}


		return Status.OK_STATUS;
	}
}
