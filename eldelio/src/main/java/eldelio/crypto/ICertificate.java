/*
 * Defines the common contract for a certificate node in the tree. It exposes the codec X509
 * certificate, a parent link and change-listener registration, and lets a caller read and store a
 * key pair using a password.
 */
package eldelio.crypto;

import codec.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.KeyPair;

import javax.swing.event.ChangeListener;

public interface ICertificate {
	
	public void addChangeListener(ChangeListener l);
	
	/**
	 * @return the certificate
	 */
	public X509Certificate getCertificate();
	
	public KeyPair getKeyPair(String password) throws GeneralSecurityException;

	public ICertificate getParent();
	
	public void removeChangeListener(ChangeListener l);

	public void setKeyPair(KeyPair keyPair, String password);
	
	public void setKeyPair(KeyPair keyPair, String password, boolean exportAlternates);
}
