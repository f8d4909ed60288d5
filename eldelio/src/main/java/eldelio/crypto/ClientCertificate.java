package eldelio.crypto;

import codec.x509.X509Certificate;

import javax.swing.event.ChangeEvent;

/**
 * A user certificate, a leaf of the certificate tree below the CA that issued it.
 */
public class ClientCertificate extends AbstractCertificate implements IClientCertificate {

	public ClientCertificate(X509Certificate cert, ICaCertificate parent) {
		this.cert = cert;
		this.parentCert = parent;

		if (parentCert != null) {
			parentCert.addCert(this);
		}

		// The PKCS12 file is named after the decimal serial number, as for a CA.
		if (this.cert != null)
			this.pkcs12Filename = this.cert.getSerialNumber().toString();

		this.stateChanged(new ChangeEvent(this));
	}

	@Override
	public boolean contains(Object o) {
		return this.equals(o);
	}

	@Override
	public IClientCertificate get(Object object) {
		return this.contains(object) ? this : null;
	}

	@Override
	public X509Certificate getClientCertificate() {
		return cert;
	}

	@Override
	public ICertificate getParent() {
		return this.getParentCertificate();
	}

	@Override
	public ICaCertificate getParentCertificate() {
		return parentCert;
	}

	@Override
	public String toString() {
		return "ClientCertificate[" + cert.getSerialNumber() + ", " + cert.getSubjectDN() + "]";
	}
}
