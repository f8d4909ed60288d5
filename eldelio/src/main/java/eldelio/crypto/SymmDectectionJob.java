/*
 * A background job that asks every installed provider's KeyGenerator services which key sizes they
 * accept. Each accepted algorithm and size pair is recorded with the CryptoInformationProvider
 * singleton.
 */
package eldelio.crypto;

import java.security.Provider;
import java.security.Security;
import java.util.Set;

import javax.crypto.KeyGenerator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SymmDectectionJob extends Job {
	public SymmDectectionJob(final String name) {
		super(name);
	}

	/**
	 * Any exception from getInstance or init, including an unsupported size, counts as not
	 * supported. Only init is called, so no key is actually generated.
	 */
	private boolean testKeySize(final String algorithm, final Provider provider, final int keysize) {
		try{
			final KeyGenerator kg = KeyGenerator.getInstance(algorithm, provider);
			kg.init(keysize);
			return true;
		}catch(final Exception e) {
			return false;
		}
	}
	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		final CryptoInformationProvider cip = CryptoInformationProvider.getInstance();
		final Provider[] providers = Security.getProviders();

		for (int i = 0; i < providers.length; i++) {
			final Set<Provider.Service> services = providers[i].getServices();
			
			for (final Provider.Service s : services) {
				if(s.getType().equals("KeyGenerator")) {
					//Ok but which key sizes?
					final	int min = 8;
					final	int max = 4097;
					final int stepWidth = 8;
					// Because the bound is exclusive, the loop tries 8, 16, up to 4096, which is
					// 512 sizes for each KeyGenerator service.
					for(int j=min;j<max;j+=stepWidth) {
						//We don't know which key widths are supported by an algorithm thus 
						// we test them all...
						if(testKeySize(s.getAlgorithm(), providers[i], j)) {
							//Good, that one works.
							cip.addValidSymmKeySize(s.getAlgorithm(), j);
						}
					}
				}
			}
		}
		return Status.OK_STATUS;
	}
}
