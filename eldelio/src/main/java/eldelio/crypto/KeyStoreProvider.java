/*
 * Keeps a single JKS keystore and the list of root CA certificates, and connects the model to the
 * UI. The constructor loads the keystore file from the application home and then calls
 * deserialize. deserialize reads the XML info database, whose nodes name keystore aliases, and
 * rebuilds the CA tree from the entries it finds. serialize walks the tree, puts every certificate
 * into the keystore under a path-shaped alias, and writes the keystore file and then the XML.
 * Change events from added CAs reach stateChanged, which calls refresh on every registered
 * IModelChangeListener.
 */
package eldelio.crypto;

import codec.Base64;
import codec.CorruptedCodeException;
import codec.asn1.ASN1Exception;
import codec.x509.X509Crl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eldelio.Application;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Gateway class for interaction between the UI
 * and the guts.
 * 
 */
public class KeyStoreProvider implements  ChangeListener {
	public static final String KEYSTORE_FILENAME = "eldelio.keystore";
	public static final String KEYSTORE_INFO_DB_FILENAME = "eldelio_infodb.xml";
	public static final String PKCS12_EXTENSION = "p12";
	/**
	 * The constructor uses this password to load the keystore file and serialize uses it to store
	 * it, so both must use the same value.
	 */
	private static final char[] KEYSTORE_PASSWORD = {'c','h','a','n','g','e','m','e'};
	private static KeyStoreProvider instance;

	/**
	 * The instance is created lazily on first use. Because the method is synchronized, concurrent
	 * first calls still get the same object.
	 */
	public static synchronized KeyStoreProvider getInstance() {
		if(instance == null) {
			instance = new KeyStoreProvider();
		}
		return instance;
	}
	/**
	 * The next serial number to hand out. It starts at 1, is restored from the XML attribute
	 * NextSerial, and is written back only by serialize.
	 */
	private BigInteger nextSerialNumber = BigInteger.ONE;
	private ArrayList<IModelChangeListener> listeners = new ArrayList<IModelChangeListener>();
	private KeyStore keyStore;
	/**
	 * Holds only root CAs, which are those with no parent CA. Sub CAs and client certificates live
	 * inside their parent's structure.
	 */
	private List<ICaCertificate> certificates = new ArrayList<ICaCertificate>();

	private KeyStoreProvider() {
		//Uses a JKS keystore
		try {
			// A KeyStore must be loaded before any get or set call, so when no file exists,
			// load(null) creates an empty store instead. Failures here are only printed, and
			// construction carries on to deserialize.
			keyStore = KeyStore.getInstance("JKS");
			// The file name is appended directly to the home string, with no separator added.
			final File ksFile = new File(Application.getHome()+KeyStoreProvider.KEYSTORE_FILENAME);
			if(ksFile.exists() && ksFile.canRead()) {
				try (FileInputStream fis = new FileInputStream(ksFile)) {
					keyStore.load(fis, KeyStoreProvider.KEYSTORE_PASSWORD);
				}
			}else {
				keyStore.load(null, KeyStoreProvider.KEYSTORE_PASSWORD);
			}
		} catch (final KeyStoreException e) {
			e.printStackTrace();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (final CertificateException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		// This runs after the keystore is loaded because the XML holds only aliases, and those are
		// resolved against the keystore entries.
		this.deserialize();
	}

	/**
	 * A null argument is ignored, which drops XML nodes whose alias is missing from the keystore,
	 * and any certificate that has a parent CA is ignored too. An entry that is already present by
	 * equals is skipped. The provider registers itself on each new root, so that changes made
	 * later inside that CA also reach the model listeners.
	 */
	public void addCert(final ICaCertificate cert) {
		if(cert != null && cert.getParentCa() == null) {
			if(this.certificates.contains(cert)) {
				//Already in!!!
				return;
			}
			this.certificates.add(cert);
			cert.addChangeListener(this);
			this.stateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * The listener is not checked for duplicates, so adding one twice makes it refresh twice for
	 * each change.
	 */
	public void addChangeListener(final IModelChangeListener listener) {
		this.listeners.add(listener);
	}

	public void removeChangeListener(final IModelChangeListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Does nothing, and sends no notification, when the XML file is missing or unreadable. If
	 * NextSerial is absent, the counter resets to 1. The current certificate list is not cleared
	 * first, so reloaded roots pass through the duplicate check in addCert.
	 */
	public synchronized void deserialize() {
		final File xmlFile = new File(Application.getHome()+KEYSTORE_INFO_DB_FILENAME);
		if(xmlFile.exists() && xmlFile.canRead()) {
			final SAXBuilder xmlBuilder = new SAXBuilder();
			//Do not resolve external entities
			xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			try {
				final Document doc = xmlBuilder.build(xmlFile);
				final Element root = doc.getRootElement();
				if(root.getAttributeValue("NextSerial") != null) {
					nextSerialNumber = new BigInteger(root.getAttributeValue("NextSerial"));
				}else {
					nextSerialNumber = BigInteger.ONE;
				}
				// Top-level children are treated as CA nodes without checking their element name.
				final List rootElements = root.getChildren();

				for(int i=0;i<rootElements.size();i++) {
					final Element node = (Element)rootElements.get(i);
					if(node != null) {
						this.addCert(deserialize(node, null));
					}
				}
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			} catch (final JDOMException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			// Listeners are notified once more after the load, even when parsing failed part-way.
			this.stateChanged(new ChangeEvent(this));
		}
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final KeyStoreProvider other = (KeyStoreProvider) obj;
		// Equality depends only on the certificate list. The tree content adapter relies on this
		// to recognise the provider as the viewer's root input.
		if (certificates == null) {
			if (other.certificates != null)
				return false;
		} else if (!certificates.equals(other.certificates))
			return false;
		return true;
	}

	public List<ICaCertificate> getAllCaCerts() {
		// Builds a flat list in which each root is followed by whatever its own getAllCaCerts
		// returns. For roots A and B, the result is [A, A's CAs, B, B's CAs].
		final List<ICaCertificate> certs = new ArrayList<ICaCertificate>();
		for(int i=0;i<this.certificates.size();i++) {
			certs.add(this.certificates.get(i));
			certs.addAll(this.certificates.get(i).getAllCaCerts());
		}
		return certs;
	}

	public List<BigInteger> getCaCertificateSerials() {
		// The serials come out in the same order as getAllCaCerts.
		final List<BigInteger> serials = new ArrayList<BigInteger>();
		final List<ICaCertificate> certs = this.getAllCaCerts();
		for(ICaCertificate cert: certs) {
			serials.add(cert.getCertificate().getSerialNumber());
		}
		return serials;
	}

	public ICaCertificate getCertificate(final BigInteger serial) {
		// A linear search over the flattened tree that returns the first CA whose serial equals
		// the argument, or null if none matches.
		List<ICaCertificate> certs = getAllCaCerts();
		for(int i=0;i<certs.size();i++) {
			ICaCertificate current = certs.get(i);
			if(current.getCertificate().getSerialNumber().equals(serial)) {
				return current;
			}
		}
		return null;
	}
	/**
	 * @return the certificates
	 */
	public List<ICaCertificate> getCertificates() {
		// Returns the internal list itself. Adding to it directly bypasses the root and duplicate
		// checks and the notification in addCert.
		return certificates;
	}
	/**
	 * @return the maxSerial
	 */
	public BigInteger getMaxSerial() {
		// The last serial that was handed out. For example, if the next serial is 5 this returns
		// 4, and before any serial has been issued it returns 0.
		return nextSerialNumber.subtract(BigInteger.ONE);
	}

	public BigInteger getNextSerial() {
		// Returns the current value and then advances the counter. For example, with the counter
		// at 5 it returns 5 and leaves 6, which is persisted only on the next serialize.
		BigInteger nextSerial = this.nextSerialNumber;
		this.nextSerialNumber = nextSerialNumber.add(BigInteger.ONE);
		return nextSerial;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((certificates == null) ? 0 : certificates.hashCode());
		return result;
	}

	/**
	 * The keystore is written first, then the XML. The XML stores only aliases that point at
	 * keystore entries, so the two files must stay in step: if the keystore can't be written, the
	 * XML is left as it was.
	 */
	public synchronized void serialize() {
		final Element root = new Element("Eldelio");
		// The root stores the write time in milliseconds and the counter, so deserialize can
		// resume numbering.
		root.setAttribute("Creationtime", String.valueOf(System.currentTimeMillis()));
		root.setAttribute("NextSerial", this.nextSerialNumber.toString());
		// The recursive pass adds the keystore entries as well as the XML nodes, so it has to
		// finish before the keystore is stored below.
		for(int i=0;i<this.certificates.size();i++) {
			serialize(this.certificates.get(i), "Eldelio", root);
		}

		final File keyStoreFile = new File(Application.getHome()+KEYSTORE_FILENAME);
		//Write the keystore to disk.
		try (FileOutputStream fos = new FileOutputStream(keyStoreFile)) {
			keyStore.store(fos, KEYSTORE_PASSWORD);
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (final KeyStoreException e) {
			e.printStackTrace();
			return;
		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
			return;
		} catch (final CertificateException e) {
			e.printStackTrace();
			return;
		} catch (final IOException e) {
			e.printStackTrace();
			return;
		}

		//Now write the info database.
		final File xmlFile = new File(Application.getHome()+KEYSTORE_INFO_DB_FILENAME);

		final Document xml = new Document(root);
		final XMLOutputter xmlOut = new XMLOutputter();
		// Pretty format only affects layout, because deserialize reads elements and attributes.
		xmlOut.setFormat(Format.getPrettyFormat());
		try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
			xmlOut.output(xml, fos);
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	/* (non-Javadoc)
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	@Override
	public void stateChanged(final ChangeEvent e) {
		// Forwards any ChangeEvent, whether it comes from a CA or from this provider, to every
		// model listener on the calling thread. Listeners that need the UI thread must switch
		// threads themselves.
		for(final IModelChangeListener l: listeners) {
			l.refresh();
		}
	}
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// Concatenates each root's toString with no separator between them.
		sb.append("KeyStoreProvider[");
		for(int i=0;i<this.certificates.size();i++) {
			sb.append(certificates.get(i).toString());
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Rebuilds one CA and its subtree. It returns null when the alias is not in the keystore, when
	 * re-encoding to the codec type fails, or when the keystore throws, and in those cases the
	 * whole subtree is dropped. Children are handled by element name: CaCertificate recurses with
	 * this CA as the parent, ClientCertificate is looked up by its own alias, CRL and dCRL are
	 * Base64 DER text, and any other name is ignored.
	 */
	private ICaCertificate deserialize(final Element root, final ICaCertificate parent) {
		final String alias = root.getAttributeValue("alias");
		try {
			final X509Certificate keyStoreCert = (X509Certificate)keyStore.getCertificate(alias);
			if(keyStoreCert == null) {
				return null;
			}
			codec.x509.X509Certificate cert = null;
			try {
				// The certificate is converted from the JDK type to the codec type through its DER
				// encoding.
				final byte[] encoded = keyStoreCert.getEncoded();
				cert = new codec.x509.X509Certificate(encoded);
			} catch (final CertificateEncodingException e) {
				e.printStackTrace();
			}
			if(cert == null) {
				//Something went wrong
				return null;
			}
			final ICaCertificate ca = new CaCertificate(cert, parent);
			final List nodes = root.getChildren();
			for(int i=0;i<nodes.size();i++) {
				final Element node = (Element)nodes.get(i);
				if(node != null) {
					if(node.getName().equals("CaCertificate")) {
						ca.addCert(deserialize(node,ca));
					}else if(node.getName().equals("ClientCertificate")) {
						// A client node carries a full alias path of its own, so it is looked up
						// directly rather than built from the parent's alias.
						final String clientAlias = node.getAttributeValue("alias");
						final X509Certificate javaCert = (X509Certificate)keyStore.getCertificate(clientAlias);
						if(javaCert == null) {
							// Not in the keystore: this client is left out, the others still load.
							continue;
						}
						codec.x509.X509Certificate codecCert = null;
						try {
							final byte[] clientEncoded = javaCert.getEncoded();
							codecCert = new codec.x509.X509Certificate(clientEncoded);
						} catch (final CertificateEncodingException e) {
							e.printStackTrace();
						}
						final IClientCertificate clientCert = new ClientCertificate(codecCert, ca);
						ca.addCert(clientCert);
					}else if(node.getName().equals("CRL")) {
						// A Base64 or ASN.1 failure is printed and leaves the CRL unset, while the
						// remaining child nodes still load.
						final String encodedCRL = node.getText();
						try {
							final byte[] decodedCRL = Base64.decode(encodedCRL);
							final ByteArrayInputStream bais = new ByteArrayInputStream(decodedCRL);
							final X509Crl crl = new X509Crl(bais);
							bais.close();
							ca.setCRL(crl);
						} catch (final CorruptedCodeException e) {
							e.printStackTrace();
						} catch (final IOException e) {
							e.printStackTrace();
						} catch (final ASN1Exception e) {
							e.printStackTrace();
						}
						
					}else if(node.getName().equals("dCRL")) {
						// Same handling as the CRL branch, except the result is set as the delta
						// CRL.
						final String encodedCRL = node.getText();
						try {
							final byte[] decodedCRL = Base64.decode(encodedCRL);
							final ByteArrayInputStream bais = new ByteArrayInputStream(decodedCRL);
							final X509Crl crl = new X509Crl(bais);
							bais.close();
							ca.setDeltaCrl(crl);
						} catch (final CorruptedCodeException e) {
							e.printStackTrace();
						} catch (final IOException e) {
							e.printStackTrace();
						} catch (final ASN1Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return ca;
		} catch (final KeyStoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Aliases encode the path of serials from the root. A root with serial 1, a sub CA with serial
	 * 3 and a client with serial 7 give Eldelio:1, Eldelio:1:3 and Eldelio:1:3:7. An alias is
	 * unique only while sibling serials are unique, and setCertificateEntry overwrites any entry
	 * already stored under the same alias.
	 */
	private void serialize(final ICaCertificate icac, final String aliasToken, final Element dbNode) {
		if(icac != null && icac.getCertificate() != null) {
			final Element myDbNode = new Element("CaCertificate");

			//In Database
			final String myAliasToken = aliasToken+":"+icac.getCertificate().getSerialNumber();
			myDbNode.setAttribute("serial", String.valueOf(icac.getCertificate().getSerialNumber()));
			myDbNode.setAttribute("alias", myAliasToken);

			//Save Cert in keystore
			try {
				keyStore.setCertificateEntry(myAliasToken, icac.getCertificate());
			} catch (final KeyStoreException e) {
				e.printStackTrace();
			}
			//Save sub ca certificates.
			for(int i=0;i<icac.getSubCertificates().length;i++) {
				// Sub CAs are written before clients and CRLs, so each CA node lists its child CA
				// nodes first.
				serialize(icac.getSubCertificates()[i],myAliasToken, myDbNode);
			}
			//Now fetch and serialize client certificates
			for(int i=0;i<icac.getClientCerts().size();i++) {
				final IClientCertificate client = icac.getClientCerts().get(i);
				if(client != null) {
					final codec.x509.X509Certificate clientX509 = client.getClientCertificate();

					//Save Cert in keystore
					final String clientAliasToken = myAliasToken+":"+clientX509.getSerialNumber();
					try {
						keyStore.setCertificateEntry(clientAliasToken, clientX509);
					} catch (final KeyStoreException e) {
						e.printStackTrace();
					}

					//Save in Database
					final Element clientDbNode = new Element("ClientCertificate");
					clientDbNode.setAttribute("serial", String.valueOf(clientX509.getSerialNumber()));
					clientDbNode.setAttribute("alias", clientAliasToken);
					myDbNode.addContent(clientDbNode);
				}
			}
			try {
				// CRLs are kept as Base64 DER text inside the XML rather than in the keystore, and
				// deserialize reverses this with Base64.decode.
				if(icac.getCRL() != null) {
					//Add it to the database
					final String encodedCRL = Base64.encode(icac.getCRL().getEncoded());
					final Element crl = new Element("CRL");
					crl.setText(encodedCRL);
					myDbNode.addContent(crl);
				}
			} catch (final CRLException e) {
				//Should not happen.
				e.printStackTrace();
			}
			
			try {
				if(icac.getDeltaCrl() != null) {
					//Add it to the database
					final String encodedCRL = Base64.encode(icac.getDeltaCrl().getEncoded());
					final Element dCrl = new Element("dCRL");
					dCrl.setText(encodedCRL);
					myDbNode.addContent(dCrl);
				}
			} catch (final CRLException e) {
				//Should not happen.
				e.printStackTrace();
			}
			// The node is attached only once it is complete. A null CA, or one with no
			// certificate, adds nothing, and its subtree is not saved.
			dbNode.addContent(myDbNode);
		}
	}
}
