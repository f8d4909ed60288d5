package eldelio.crypto;

import codec.asn1.ASN1Exception;
import codec.asn1.DERDecoder;
import codec.pkcs12.PFX;
import codec.pkcs12.PKCS8ShroudedKeyBag;
import codec.pkcs12.SafeBag;
import codec.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eldelio.Application;

/**
 * Holds a certificate and its public key; the private key lives only in a PKCS12 file under the
 * application home. Change events received are forwarded to all registered listeners.
 */
public class AbstractCertificate implements ChangeListener {

	/**
	 * The public key; the private key is read from the PKCS12 file.
	 */
	private PublicKey pk;
	private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	
	protected X509Certificate cert;
	
	protected ICaCertificate parentCert;
	protected String pkcs12Filename;
	
	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}
	
	public X509Certificate getCertificate() {
		return cert;
	}
	
	/**
	 * Reads the private key from disk on every call. On I/O, ASN.1 or state errors the error is
	 * printed and the pair has a null private key; GeneralSecurityException propagates.
	 */
	public KeyPair getKeyPair(String password) throws GeneralSecurityException {
		
		PrivateKey privk = null;
		
		try {
			privk = this.readPrivateKeyFromPKCS12(pkcs12Filename, password);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ASN1Exception e) {
			e.printStackTrace();
		}
		
		// The public key is the one last given to setKeyPair, null if none was set on this
		// instance.
		return (new KeyPair(pk, privk));
	}
	
	/**
	 * Reads a PrivateKey from a PKCS12 file and the given password
	 * @param filename the filename of the PKCS12 file, relative to the application home and without extension
	 * @param password the password that protects the PKCS12 file (!) and the private key
	 * @return the private key as java.security.PrivateKey
	 * @throws GeneralSecurityException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws ASN1Exception
	 */
	public PrivateKey readPrivateKeyFromPKCS12(String filename, String password) throws GeneralSecurityException, IllegalStateException, IOException, ASN1Exception {
		PFX pfx = new PFX();
		try (FileInputStream in = new FileInputStream(Application.getHome()+filename+"."+KeyStoreProvider.PKCS12_EXTENSION)) {
			DERDecoder decoder = new DERDecoder(in);
			pfx.decode(decoder); // decode the PKCS12 file
		}
		
		// Only the first bag of the first safe contents is read; anything other than a shrouded
		// key bag there fails the cast.
		SafeBag safeBag = pfx.getAuthSafe().getSafeContents(0).getSafeBag(0);
		
		PKCS8ShroudedKeyBag shroudedKeyBag = (PKCS8ShroudedKeyBag)safeBag.getBagValue();
		return shroudedKeyBag.getPrivateKey(password.toCharArray());
	}
	
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Sets the public and private keys of the certificate
	 * @param kp the KeyPair to set
	 * @param password the password of the according PKCS12 file
	 */
	public void setKeyPair(KeyPair kp, String password) {
		this.setKeyPair(kp, password, false);
	}
	
	/**
	 * Sets the public and private keys of the certificate
	 * @param kp the KeyPair to set
	 * @param password the password of the according PKCS12 file
	 * @throws IllegalStateException if the PKCS12 file can't be written
	 * @param exportAlternates 	true to write the PKCS12 file with the
	 * 							additional export options enabled
	 */
	public void setKeyPair(KeyPair kp, String password, boolean exportAlternates) {
		// Stored before writing, so the public key is kept even if the file write fails.
		pk = kp.getPublic();
		
		// Built without the ".p12" suffix that readPrivateKeyFromPKCS12 appends.
		File pkFile = new File(Application.getHome()+pkcs12Filename);
		
		try {
			if (exportAlternates) {
				Export.writeToPkcs12File(kp, cert, password, pkFile.getAbsolutePath(), true, true, true, true, true);
			} else {
				Export.writeToPkcs12File(kp, cert, password, pkFile.getAbsolutePath());
			}
		} catch (CertificateEncodingException e) {
			throw new IllegalStateException(e);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (ASN1Exception e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		// Forwards in registration order; CaCertificate registers itself on added children, so
		// changes reach ancestors this way.
		for (ChangeListener l : listeners) {
			l.stateChanged(e);
		}
	}

}
