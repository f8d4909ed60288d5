package eldelio.crypto;

import codec.asn1.ASN1Exception;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * Writes a key pair and its certificate as a PKCS#12 file. The private key is the first bag, a
 * shrouded key bag, of the first safe contents, which are not encrypted: that is where
 * AbstractCertificate reads it back.
 */
public class Export {

	/**
	 * BouncyCastle's provider, not installed, for the PBES2 encryption of the file.
	 */
	private static final Provider PROVIDER = new BouncyCastleProvider();

	/**
	 * Writes the key, the certificate and a MAC, all protected by the password.
	 * @param filename the path without extension; "." + KeyStoreProvider.PKCS12_EXTENSION is added
	 */
	public static void writeToPkcs12File(KeyPair kp, X509Certificate cert, String password, String filename)
			throws CertificateEncodingException, IOException, ASN1Exception {
		writeToPkcs12File(kp, cert, password, filename, true, false, false, false, true);
	}

	/**
	 * @param withCertificate adds the certificate after the key
	 * @param encryptCertificate encrypts the certificate's safe contents with the password
	 * @param withLocalKeyId marks key and certificate with a common local key id
	 * @param withFriendlyName names key and certificate by the certificate's serial number
	 * @param withMac protects the whole file by a MAC
	 */
	public static void writeToPkcs12File(KeyPair kp, X509Certificate cert, String password, String filename,
			boolean withCertificate, boolean encryptCertificate, boolean withLocalKeyId, boolean withFriendlyName,
			boolean withMac) throws CertificateEncodingException, IOException, ASN1Exception {
		char[] pw = password.toCharArray();
		try {
			PKCS12SafeBagBuilder keyBag = new JcaPKCS12SafeBagBuilder(kp.getPrivate(),
					new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(PROVIDER).build(pw));
			PKCS12SafeBagBuilder certBag = new JcaPKCS12SafeBagBuilder(cert);
			if (withLocalKeyId) {
				DEROctetString id = new DEROctetString(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic()).getKeyIdentifier());
				keyBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, id);
				certBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, id);
			}
			if (withFriendlyName) {
				DERBMPString name = new DERBMPString(cert.getSerialNumber().toString());
				keyBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, name);
				certBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, name);
			}
			PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
			pfx.addData(keyBag.build());
			if (withCertificate && encryptCertificate) {
				pfx.addEncryptedData(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(PROVIDER).build(pw), certBag.build());
			} else if (withCertificate) {
				pfx.addData(certBag.build());
			}
			byte[] encoded = pfx.build(withMac ? new BcPKCS12MacCalculatorBuilder() : null, pw).getEncoded(ASN1Encoding.DER);
			FileOutputStream out = new FileOutputStream(filename + "." + KeyStoreProvider.PKCS12_EXTENSION);
			try {
				out.write(encoded);
			} finally {
				out.close();
			}
		} catch (OperatorCreationException | PKCSException | NoSuchAlgorithmException e) {
			throw new ASN1Exception(e.getMessage());
		}
	}
}
