/*
 * Turns one wizard description into certificates in the background. For a batch it reads one
 * subject per line of the file; otherwise it takes the description's subject. Each subject goes
 * through createCertificate, which makes a key pair, builds and signs an X.509 v3 certificate with
 * the BouncyCastle builder, and hangs the result into the key store's tree. The key store is saved
 * after every run, whether it ended well or not.
 */
package eldelio.cert;

import codec.x509.X509Certificate;

import java.io.BufferedReader;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.security.auth.x500.X500Principal;

import eldelio.crypto.AbstractCertificate;
import eldelio.crypto.CaCertificate;
import eldelio.crypto.ClientCertificate;
import eldelio.crypto.FlexiDigestAndSignatureGenerator;
import eldelio.crypto.ICaCertificate;
import eldelio.crypto.KeyStoreProvider;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Creates the certificates a CertificateJobDescription describes, with their key pairs and PKCS#12
 * files, adds them to the certificate tree and saves the key store.
 */
public class CreateCertificateJob extends Job {

	private CertificateJobDescription description;

	public CreateCertificateJob(CertificateJobDescription description) {
		super("Creating Certificate");
		this.description = description;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			if (description.getType() == CertificateJobDescription.BATCH) {
				// one user certificate for each line "CN,OU,O,C" of the batch file
				BufferedReader reader = new BufferedReader(new FileReader(description.getFileName()));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Blank lines are skipped. A line with fewer than four comma-separated
						// fields makes createCertificate throw, which ends the job with the error
						// status but keeps the certificates from earlier lines.
						if (line.trim().length() > 0) {
							createCertificate(line.split(","));
						}
					}
				} finally {
					reader.close();
				}
			} else {
				createCertificate(description.getSubject());
			}
		} catch (Exception e) {
			return new Status(IStatus.ERROR, "eldelio", "The certificate could not be created", e);
		} finally {
			// Saving in finally keeps whatever certificates were made before a failure.
			KeyStoreProvider.getInstance().serialize();
		}
		return Status.OK_STATUS;
	}

	private void createCertificate(String[] subject) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(description.getAlgorithm());
		// A named curve is used only for an algorithm containing "EC" with a non-empty curve OID;
		// an "EC" description with an empty curve falls back to initializing by key length.
		if (description.getAlgorithm().contains("EC") && description.getECCurve() != null
				&& description.getECCurve().length() > 0) {
			kpg.initialize(new ECGenParameterSpec(description.getECCurve()));
		} else {
			kpg.initialize(description.getKeyLength());
		}
		KeyPair keyPair = kpg.generateKeyPair();

		X500Principal subjectName = new X500Principal("CN=" + subject[0].trim() + ", OU=" + subject[1].trim()
				+ ", O=" + subject[2].trim() + ", C=" + subject[3].trim());
		// A root and a one-click certificate sign themselves; the others are signed by their issuer.
		ICaCertificate issuer = null;
		X500Principal issuerName = subjectName;
		PublicKey issuerKey = keyPair.getPublic();
		PrivateKey signingKey = keyPair.getPrivate();
		if (description.getType() != CertificateJobDescription.ROOT
				&& description.getType() != CertificateJobDescription.ONECLICK) {
			// The issuer is found by the serial parsed from the description's decimal text, and
			// signing uses its private key unlocked by the issuer password.
			issuer = KeyStoreProvider.getInstance().getCertificate(new BigInteger(description.getIssuer()));
			issuerName = issuer.getCertificate().getSubjectX500Principal();
			issuerKey = issuer.getCertificate().getPublicKey();
			signingKey = issuer.getKeyPair(description.getIssuerPassword()).getPrivate();
		}

		// Key identifiers are the SHA1 digest of the encoded public key, as CreateCRLJob makes them.
		FlexiDigestAndSignatureGenerator generator = new FlexiDigestAndSignatureGenerator("SHA1", description.getSignatureAlgorithm());
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
				KeyStoreProvider.getInstance().getNextSerial(), description.getValidNotBefore().getTime(),
				description.getValidNotAfter().getTime(), subjectName, keyPair.getPublic());
		builder.addExtension(Extension.keyUsage, true, toKeyUsage(description.getKeyUsage()));
		builder.addExtension(Extension.subjectKeyIdentifier, false,
				new SubjectKeyIdentifier(generator.digest(keyPair.getPublic().getEncoded())));
		// For a self-signed certificate issuerKey is the new public key, so both key identifiers
		// hold the same digest.
		builder.addExtension(Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifier(generator.digest(issuerKey.getEncoded())));
		// getCertificateType folds BATCH and ONECLICK into USER, so only root and CA certificates
		// get the critical basic constraints, built from the description's path length.
		if (description.getCertificateType() != CertificateJobDescription.USER) {
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(description.getPathLength()));
		}
		// The distribution point is read only when isCRL is true, so it must then be non-null; an
		// empty one adds no extension.
		if (description.isCRL() && description.getCRLDistributionPoint().length() > 0) {
			GeneralNames uri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
					description.getCRLDistributionPoint()));
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] { new DistributionPoint(new DistributionPointName(uri), null, null) }));
		}
		X509Certificate cert = new X509Certificate(
				builder.build(new JcaContentSignerBuilder(description.getSignatureAlgorithm()).build(signingKey)).getEncoded());

		AbstractCertificate node;
		// With no issuer, the certificate starts a new tree at the key store's top level; the
		// ClientCertificate constructor adds itself to its issuer's children.
		if (issuer == null) {
			CaCertificate root = new CaCertificate(cert, null);
			KeyStoreProvider.getInstance().addCert(root);
			node = root;
		} else if (description.getType() == CertificateJobDescription.CA) {
			node = new CaCertificate(cert, issuer);
		} else {
			node = new ClientCertificate(cert, issuer);
		}
		// The key pair is attached together with the PKCS#12 password chosen in the wizard.
		node.setKeyPair(keyPair, description.getPKCS12Password());
	}

	/**
	 * @param bits the nine KeyUsage bits, digitalSignature first
	 */
	private static KeyUsage toKeyUsage(boolean[] bits) {
		int usage = 0;
		for (int i = 0; i < bits.length; i++) {
			if (bits[i]) {
				// Bit i below 8 sets 0x80 >> i in the first byte of the KeyUsage bit string, and
				// bit 8 sets decipherOnly. With the default bits 0 to 4 set this gives 0x80 | 0x40
				// | 0x20 | 0x10 | 0x08 = 0xF8.
				usage |= i < 8 ? 0x80 >> i : KeyUsage.decipherOnly;
			}
		}
		return new KeyUsage(usage);
	}
}
