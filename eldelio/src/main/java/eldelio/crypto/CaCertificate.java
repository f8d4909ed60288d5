/*
 * Represents a CA node in a certificate tree that holds its X.509 certificate, its full and delta
 * CRLs, and its direct client and sub-CA children. The constructor registers the node with its
 * parent through the parent's addCert, which subscribes the parent as a change listener and adds
 * the child. Change events fired here are forwarded by the inherited stateChanged to every
 * listener, so they travel up the parent chain. The contains, get, getAllCaCerts and removeCert
 * methods recurse through the sub-CA lists to cover the whole subtree.
 */
package eldelio.crypto;

import codec.x509.X509Certificate;
import codec.x509.X509Crl;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;

public class CaCertificate extends AbstractCertificate implements ICaCertificate {

	private X509Crl crl;
	private X509Crl deltaCrl;
	private List<IClientCertificate> clientCerts;
	private List<ICaCertificate> subCerts;
	
	public CaCertificate(X509Certificate cert, ICaCertificate parent) {
		this.cert = cert;
		this.parentCert = parent;
		clientCerts = new ArrayList<IClientCertificate>();
		subCerts = new ArrayList<ICaCertificate>();
		
		if (parentCert != null) {
			// The parent subscribes itself as a listener here, so the event fired at the end of
			// this constructor already reaches the parent.
			parentCert.addCert(this);
		}
		
		// The decimal serial number becomes the PKCS12 file name, which the inherited key methods
		// resolve relative to the application home. A null certificate leaves the file name unset.
		if (this.cert != null)
			this.pkcs12Filename = this.cert.getSerialNumber().toString();
		
		this.stateChanged(new ChangeEvent(this));
	}
	
	@Override
	public boolean addCert(ICertificate cert) {
		// A child is accepted only if its own getParent equals this node, and this method does not
		// recurse. Duplicates are detected with equals, which compares certificates, children and
		// CRL.
		if (cert != null && cert.getParent() != null) {
			ICertificate parent = cert.getParent();
			if (this.equals(parent)) {
				cert.addChangeListener(this);
				
				if (cert instanceof IClientCertificate) {
					IClientCertificate client = (IClientCertificate)cert;
					if (!clientCerts.contains(client)) {
						clientCerts.add(client);
						this.stateChanged(new ChangeEvent(this));
						return true;
					}
				} else if (cert instanceof ICaCertificate) {
					ICaCertificate ca = (ICaCertificate)cert;
					if (!subCerts.contains(ca)) {
						subCerts.add(ca);
						this.stateChanged(new ChangeEvent(this));
						return true;
					}
				}
			}
		}
		return false;
		
	}

	
	/**
	 * Matches this node, any direct client, or anything in a sub-CA's subtree through the
	 * recursive contains.
	 */
	@Override
	public boolean contains(Object o) {
		
		// Check this certificate itself
		if (this.equals(o))
			return true;
		
		// Iterate clientCerts
		for (int i = 0; i < clientCerts.size(); i++) {
			if (clientCerts.get(i).equals(o))
				return true;
		}
		
		// Iterate subCerts
		for (int i = 0; i < subCerts.size(); i++) {
			if (subCerts.get(i).equals(o))
				return true;
			if (subCerts.get(i).contains(o))
				return true;
		}
		
		return false;
	}
	
	
	/**
	 * Compares the certificate, the client list, the CRL and the sub-CA list. The lists compare
	 * element by element, so children are compared recursively. The delta CRL and the parent are
	 * not part of equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CaCertificate other = (CaCertificate) obj;
		if (cert == null) {
			if (other.cert != null)
				return false;
		} else if (!cert.equals(other.cert))
			return false;
		if (clientCerts == null) {
			if (other.clientCerts != null)
				return false;
		} else if (!clientCerts.equals(other.clientCerts))
			return false;
		if (crl == null) {
			if (other.crl != null)
				return false;
		} else if (!crl.equals(other.crl))
			return false;
		if (subCerts == null) {
			if (other.subCerts != null)
				return false;
		} else if (!subCerts.equals(other.subCerts))
			return false;
		return true;
	}
	
	/**
	 * Returns only CA nodes. A client certificate yields null even when contains finds it, because
	 * the client lists are never searched here.
	 */
	@Override
	public ICaCertificate get(Object o) {
		// Return value will be this ICert
		if (this.equals(o))
			return this;
		
		// Iterate subCerts
		for (int i = 0; i < subCerts.size(); i++) {
			if (subCerts.get(i).equals(o))
				return subCerts.get(i);
			if (subCerts.get(i).contains(o))
				return subCerts.get(i).get(o);
		}
			
		return null;
	}
	
	@Override
	public List<ICaCertificate> getAllCaCerts() {
		List<ICaCertificate> l = new ArrayList<ICaCertificate>();
		
		for (int i = 0; i < subCerts.size(); i++) {
			l.add(subCerts.get(i));
			l.addAll(subCerts.get(i).getAllCaCerts());
		}
		
		return l;
	}

	@Override
	public List<ICaCertificate> getCaCerts() {
		return subCerts;
	}
	
	@Override
	public List<ICertificate> getCertificates() {
		List<ICertificate> c = new ArrayList<ICertificate>();
		c.addAll(subCerts);
		c.addAll(clientCerts);
		return c;
	}
	
	public IClientCertificate[] getClientCertificates() {
		IClientCertificate[] a = new IClientCertificate[0];
		return clientCerts.toArray(a);
	}
	
	public List<IClientCertificate> getClientCerts() {
		return clientCerts;
	}

	
	@Override
	public X509Crl getCRL() {
		return crl;
	}

	public X509Crl getDeltaCrl() {
		return deltaCrl;
	}
	
	@Override
	public ICertificate getParent() {
		return this.getParentCa();
	}
	
	public ICaCertificate getParentCa() {
		return this.parentCert;
	}
	
	
	@Override
	public ICertificate getSubCert(BigInteger serial) {
		// Iterate subCerts
		for (ICaCertificate cert : subCerts) {
			if (cert.getCertificate().getSerialNumber().equals(serial)) {
				return cert;
			}
		}
		
		// Iterate clientCerts
		for (ICertificate cert : clientCerts) {
			if (cert.getCertificate().getSerialNumber().equals(serial)) {
				return cert;
			}
		}
		
		return null;
	}
	
	public ICaCertificate[] getSubCertificates() {
		ICaCertificate[] a = new ICaCertificate[0];
		return subCerts.toArray(a);
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cert == null) ? 0 : cert.hashCode());
		result = prime * result + ((clientCerts == null) ? 0 : clientCerts.hashCode());
		result = prime * result + ((crl == null) ? 0 : crl.hashCode());
		result = prime * result + ((subCerts == null) ? 0 : subCerts.hashCode());
		return result;
	}
	
	@Override
	public boolean removeCert(ICertificate cert) {
		if (cert != null && cert.getParent() != null && this.equals(cert.getParent())) {
			cert.removeChangeListener(this);
			if (cert instanceof ICaCertificate) {
				this.subCerts.remove(cert);
				this.stateChanged(new ChangeEvent(this));
				return true;
			} else if (cert instanceof IClientCertificate) {
				this.clientCerts.remove(cert);
				this.stateChanged(new ChangeEvent(this));
				return true;
			} else {
				return false;
			}
		} else {
			for (int i = 0; i < subCerts.size(); i++) {
				if (subCerts.get(i).removeCert(cert)) {
					this.stateChanged(new ChangeEvent(this));
					return true;
				}
			}
		}
		// The certificate was not found below this certificate
		return false;
	}
	
	public void setCertificate(X509Certificate cert) {
		this.cert = cert;
	}
	
	@Override
	public void setCRL(X509Crl crl) {
		this.crl = crl;
	}

	public void setDeltaCrl(X509Crl deltaCrl) {
		this.deltaCrl = deltaCrl;
	}
	
	@Override
	public void setParentCa(ICaCertificate parent) {
		this.parentCert = parent;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CaCertificate[");
		sb.append("Cert: ");
		if (cert != null) {
			sb.append(cert.getSerialNumber() + ", " + cert.getSubjectDN());
		}
		sb.append(", CRL: ");
		if (crl != null) {
			sb.append(crl.toString());
		}
		sb.append(", ClientCerts: ");
		if (clientCerts != null) {
			for (int i = 0; i < clientCerts.size(); i++) {
				sb.append(clientCerts.get(i).toString() + ", ");
			}
		}
		sb.append(", SubCerts: ");
		if (subCerts != null) {
			for (int i = 0; i < subCerts.size(); i++) {
				sb.append(subCerts.get(i).toString() + ", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
