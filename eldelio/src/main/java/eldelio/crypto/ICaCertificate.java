package eldelio.crypto;

import codec.x509.X509Crl;

import java.math.BigInteger;
import java.util.List;

/**
 * A CA node of the certificate tree: its sub-CAs, its client certificates and its last full and
 * delta CRL.
 */
public interface ICaCertificate extends ICertificate {

	public boolean addCert(ICertificate cert);

	public boolean contains(Object o);

	public ICaCertificate get(Object o);

	/**
	 * @return every CA below this one, each followed by those below it
	 */
	public List<ICaCertificate> getAllCaCerts();

	public List<ICaCertificate> getCaCerts();

	/**
	 * @return the direct children, sub-CAs first
	 */
	public List<ICertificate> getCertificates();

	public List<IClientCertificate> getClientCerts();

	public X509Crl getCRL();

	public X509Crl getDeltaCrl();

	public ICaCertificate getParentCa();

	/**
	 * @return the direct child with that serial number, null if none
	 */
	public ICertificate getSubCert(BigInteger serial);

	public ICaCertificate[] getSubCertificates();

	public boolean removeCert(ICertificate cert);

	public void setCRL(X509Crl crl);

	public void setDeltaCrl(X509Crl deltaCrl);

	public void setParentCa(ICaCertificate parent);
}
