/*
 * A certificate contract for client certificates that adds lookup by object and a typed link to
 * its parent CA certificate.
 */
package eldelio.crypto;

import codec.x509.X509Certificate;

public interface IClientCertificate extends ICertificate {
	
	public boolean contains(Object o);
	
	public IClientCertificate get(Object object);

	/**
	 * @return the ClientCertificate
	 */
	public X509Certificate getClientCertificate();
	
	public ICaCertificate getParentCertificate();

}
