package eldelio.crl;

import codec.asn1.ASN1Integer;
import codec.asn1.ASN1ObjectIdentifier;
import codec.x501.BadNameException;
import codec.x501.Name;
import codec.x509.AlgorithmIdentifier;
import codec.x509.CRLEntry;
import codec.x509.X509Crl;
import codec.x509.X509Extension;
import codec.x509.extensions.AuthorityKeyIdentifierExtension;
import codec.x509.extensions.ReasonCodeExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import eldelio.Application;
import eldelio.crypto.FlexiDigestAndSignatureGenerator;
import eldelio.crypto.ICaCertificate;
import eldelio.util.CRLHelper;
import eldelio.wizards.CRLJobDescription;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Represents a job that creates a CRL (based on the settings given in {@code CRLJobDescription} and the
 * revocation list of the according ICaCertificate)
 */
public class CreateCRLJob extends Job {

	private CRLJobDescription description;
	private ICaCertificate issuer;

	private X509Crl crl;

	private boolean createDeltaCRL = false;

	public CreateCRLJob(CRLJobDescription description) {
		super("Creating CRL");
		this.description = description;
		this.issuer = description.getIssuer();
	}

	/**
	 * Leaves description and issuer unset, while run and writeToFile both read them.
	 */
	public CreateCRLJob(String name) {
		super(name);
	}

	/**
	 * Sets whether this job creates a delta CRL.
	 * @param delta true or false
	 */
	public void setDeltaCRL(boolean delta) {
		this.createDeltaCRL = delta;
	}

	/**
	 * Write the CRL into form of a
	 * file to save/transmit/load the
	 * CRL later.
	 * @param filename unused; the file name is taken from the job description
	 */
	public void writeToFile(String filename) {
		// The path is the home string directly followed by the file name and ".crl"; no
		// separator is inserted between them.
		try (FileOutputStream output = new FileOutputStream(new File(Application.getHome()+description.getFileName()+".crl"))) {
			output.write(this.crl.getEncoded());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (CRLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		try {
			ArrayList<Integer> reasoncodes =  description.getReasonCodes();

			ArrayList<BigInteger> toBeRevokedCertificates = description.getToBeRevokedCertificates();

			Name issuername = new Name(description.getIssuerDN().toString(), -1);


			// This one calendar is the CRL date, every new entry's revocation date and thisUpdate,
			// so all share one timestamp.
			GregorianCalendar cal = new GregorianCalendar();

			this.crl = new X509Crl(issuername, cal);


			X509Crl oldcrl = issuer.getCRL();
			CRLHelper helper = new CRLHelper(oldcrl);

			// DELTACRL forces a delta CRL; any other type keeps whatever setDeltaCRL set.
			if (description.getType() == CRLJobDescription.DELTACRL) {
				createDeltaCRL = true;
			}

			if (oldcrl == null) {
				// Create extension CRLNumber
				X509Extension CRLNumber = new X509Extension(new ASN1ObjectIdentifier("2.5.29.20"),false, new ASN1Integer(1));
				this.crl.addExtension(CRLNumber);
			} else {
				ArrayList<CRLEntry> revokedCerts = new ArrayList<CRLEntry>(oldcrl.getRevokedCertificates());
				// A full CRL repeats every entry of the previous full CRL; a delta CRL does not.
				if (createDeltaCRL == false)  {
					// normal CRL
					// add old crl entries
					for (int i = 0; i < revokedCerts.size(); i++) {
						this.crl.addEntry(revokedCerts.get(i));
					}
				}
				// Entries of an existing delta CRL go into both full and delta CRLs, and numbering
				// continues from the delta, e.g. delta number 7 gives 8.
				if (issuer.getDeltaCrl() != null) {

					// delta CRL exists, take over its entries and continue its CRL number
					X509Crl deltacrl = issuer.getDeltaCrl();

					ArrayList<CRLEntry> revokedCertsDelta = new ArrayList<CRLEntry>(deltacrl.getRevokedCertificates());

					// add old delta crl entries
					for (int i = 0; i < revokedCertsDelta.size(); i++) {
						this.crl.addEntry(revokedCertsDelta.get(i));
					}

					CRLHelper helperDelta = new CRLHelper(deltacrl);
					X509Extension CRLNumber = new X509Extension(new ASN1ObjectIdentifier("2.5.29.20"),false, new ASN1Integer(helperDelta.getSerial().add(BigInteger.ONE)));
					this.crl.addExtension(CRLNumber);
				}
				else {
					// no old delta crl, continue the CRL number of the old crl
					X509Extension CRLNumber = new X509Extension(new ASN1ObjectIdentifier("2.5.29.20"),false, new ASN1Integer(helper.getSerial().add(BigInteger.ONE)));
					this.crl.addExtension(CRLNumber);
				}
			}

			if (createDeltaCRL) {
				// create delta num indicator and mark it as critical.
				X509Extension deltaCRLIndicator = new X509Extension(new ASN1ObjectIdentifier("2.5.29.27"), true, new ASN1Integer(helper.getSerial()));
				this.crl.addExtension(deltaCRLIndicator);
			}

			// Reason codes and serials are paired by index; the loop runs over the reason codes,
			// so the serial list needs at least as many elements.
			for (int i = 0; i < reasoncodes.size(); i++) {
				CRLEntry entry = new CRLEntry(toBeRevokedCertificates.get(i), cal);

				ReasonCodeExtension reason = new ReasonCodeExtension(reasoncodes.get(i));
				entry.addExtension(reason);			// add the reason code

				this.crl.addEntry(entry);			// add the revoked entry with the reason code to the crl
			}

			this.crl.setThisUpdate(cal);			// apply the current time

			this.crl.setNextUpdate(description.getNextUpdate());

			// Add AuthorityKeyIdentifier extension
			PublicKey pk = issuer.getCertificate().getPublicKey();

			// The CRL is signed with the digest of the issuer certificate's algorithm and the issuer's
			// own key type, e.g. SHA256withRSA from an EC key gives SHA256withECDSA.
			String issuerAlgorithm = issuer.getCertificate().getSigAlgName();
			String signatureAlgorithm = issuerAlgorithm.substring(0, issuerAlgorithm.indexOf("with") + 4)
					+ (pk.getAlgorithm().equals("EC") ? "ECDSA" : pk.getAlgorithm());

			// The key identifier is the SHA1 digest of the issuer public key's encoding.
			FlexiDigestAndSignatureGenerator signatureGenerator = new FlexiDigestAndSignatureGenerator("SHA1", signatureAlgorithm);

			AuthorityKeyIdentifierExtension akie = new AuthorityKeyIdentifierExtension();
			akie.setKeyIdentifier(signatureGenerator.digest(pk.getEncoded()));

			akie.setCertSerialNumber(description.getIssuer().getCertificate().getSerialNumber());

			this.crl.addExtension(akie);

			// The same algorithm identifier is set on the CRL and passed to getTBSCertList, whose
			// bytes are signed with the private key unlocked by the issuer password.
			AlgorithmIdentifier ai = new AlgorithmIdentifier(signatureAlgorithm);

			this.crl.setSignatureAlgorithm(ai);

			byte[] signature = signatureGenerator.getSignature(description.getIssuer().getKeyPair(description.getIssuerPassword()).getPrivate(), this.crl.getTBSCertList(ai));

			this.crl.setSignature(signature); 		// sign it

			// The new CRL replaces the issuer's stored delta or full CRL before it is written to
			// disk; a full CRL holds the delta's entries, so it also clears the delta.
			if (createDeltaCRL == true) {
				// add delta crl
				issuer.setDeltaCrl(crl);
			} else {
				// add crl
				issuer.setCRL(crl);
				issuer.setDeltaCrl(null);
			}


			writeToFile(description.getFileName());

		} catch (BadNameException e) {
			return new Status(IStatus.ERROR, "eldelio", "The CRL could not be created", e);
		} catch (Exception e) {
			return new Status(IStatus.ERROR, "eldelio", "The CRL could not be created", e);
		}

		return Status.OK_STATUS;
	}
}
