/*
 * A background job that scans every installed security provider for Signature services. It
 * registers each algorithm that passes isValidSignAlgo with the CryptoInformationProvider
 * singleton.
 */
package eldelio.crypto;

import codec.x509.AlgorithmIdentifier;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SignatureDetectionJob extends Job {
	public SignatureDetectionJob(final String name) {
		super(name);
	}

	/**
	 * Accepts only names containing with, such as SHA256withRSA, that both the JCA and codec
	 * AlgorithmIdentifier can build. The same name offered by several providers is registered once
	 * per provider.
	 */
	private boolean isValidSignAlgo(final String algorithm) {
		if(!algorithm.contains("with")) {
			return false;
		}
		try{
			Signature.getInstance(algorithm);
			new AlgorithmIdentifier(algorithm);
			return true;
		}catch(final NoSuchAlgorithmException e) {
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
				if(s.getType().equals("Signature") && this.isValidSignAlgo(s.getAlgorithm())) {
					cip.addValidSignatureAlgorithm(s.getAlgorithm());
				}
			}
		}
		return Status.OK_STATUS;
	}
}
