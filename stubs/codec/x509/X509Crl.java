/*
 * Keeps the CRL fields as plain members and rebuilds the TBSCertList with BouncyCastle's
 * V2TBSCertListGenerator on each getTBSCertList or getEncoded call. The encoded TBS names the
 * algorithm set by setSignatureAlgorithm, so a signature over getTBSCertList matches only if the
 * same algorithm is passed there.
 */
package codec.x509;

import codec.asn1.ASN1Exception;
import codec.x501.Name;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;

/**
 * Stand-in for the codec library's X.509 v2 CRL (served by no registry): built entry by entry,
 * signed over getTBSCertList, DER encoded, and parsed back with its entries and extensions. The
 * ASN.1 work is BouncyCastle's.
 */
public class X509Crl {

	private X500Name issuer;
	private Date thisUpdate;
	private Date nextUpdate;
	private final List<CRLEntry> entries = new ArrayList<CRLEntry>();
	private final List<X509Extension> extensions = new ArrayList<X509Extension>();
	private org.bouncycastle.asn1.x509.AlgorithmIdentifier signatureAlgorithm;
	private byte[] signature;

	public X509Crl(Name issuer, Calendar thisUpdate) {
		this.issuer = X500Name.getInstance(issuer.getEncoded());
		this.thisUpdate = thisUpdate.getTime();
	}

	public X509Crl(InputStream in) throws ASN1Exception, IOException {
		CertificateList list;
		try {
			list = CertificateList.getInstance(ASN1Primitive.fromByteArray(in.readAllBytes()));
		} catch (IllegalArgumentException e) {
			throw new ASN1Exception(e.getMessage());
		}
		TBSCertList tbs = list.getTBSCertList();
		issuer = tbs.getIssuer();
		thisUpdate = tbs.getThisUpdate().getDate();
		nextUpdate = tbs.getNextUpdate() == null ? null : tbs.getNextUpdate().getDate();
		for (TBSCertList.CRLEntry entry : tbs.getRevokedCertificates()) {
			entries.add(new CRLEntry(entry));
		}
		extensions.addAll(X509Extension.list(tbs.getExtensions()));
		signatureAlgorithm = list.getSignatureAlgorithm();
		signature = list.getSignature().getOctets();
	}

	public void addEntry(CRLEntry entry) {
		entries.add(entry);
	}

	public void addExtension(X509Extension extension) {
		extensions.add(extension);
	}

	public Collection<X509Extension> getExtensions() {
		return extensions;
	}

	/**
	 * @return the revoked entries, an empty list when there are none
	 */
	public Collection<CRLEntry> getRevokedCertificates() {
		return entries;
	}

	public void setThisUpdate(Calendar thisUpdate) {
		this.thisUpdate = thisUpdate.getTime();
	}

	public void setNextUpdate(Calendar nextUpdate) {
		this.nextUpdate = nextUpdate.getTime();
	}

	public void setSignatureAlgorithm(AlgorithmIdentifier algorithm) {
		signatureAlgorithm = algorithm.toASN1();
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * @return the DER encoded TBSCertList naming the given signature algorithm: the bytes to sign
	 */
	public byte[] getTBSCertList(AlgorithmIdentifier algorithm) throws IOException {
		return toTBSCertList(algorithm.toASN1()).getEncoded(ASN1Encoding.DER);
	}

	public byte[] getEncoded() throws CRLException {
		try {
			ASN1Encodable[] crl = { toTBSCertList(signatureAlgorithm), signatureAlgorithm, new DERBitString(signature) };
			return new DERSequence(crl).getEncoded(ASN1Encoding.DER);
		} catch (IOException | RuntimeException e) {
			throw new CRLException(e);
		}
	}

	private TBSCertList toTBSCertList(org.bouncycastle.asn1.x509.AlgorithmIdentifier algorithm) throws IOException {
		V2TBSCertListGenerator generator = new V2TBSCertListGenerator();
		generator.setSignature(algorithm);
		generator.setIssuer(issuer);
		generator.setThisUpdate(new Time(thisUpdate));
		if (nextUpdate != null) {
			generator.setNextUpdate(new Time(nextUpdate));
		}
		for (CRLEntry entry : entries) {
			generator.addCRLEntry(entry.toSequence());
		}
		if (!extensions.isEmpty()) {
			generator.setExtensions(X509Extension.toExtensions(extensions));
		}
		return generator.generateTBSCertList();
	}

	/**
	 * @return the signed CRL as ASN.1 text
	 */
	@Override
	public String toString() {
		try {
			return ASN1Dump.dumpAsString(ASN1Primitive.fromByteArray(getEncoded()), true);
		} catch (CRLException | IOException e) {
			return "X509Crl (unsigned)";
		}
	}
}
