package codec.x509.extensions;

import codec.asn1.ASN1ObjectIdentifier;
import codec.asn1.ASN1Type;
import codec.x509.X509Extension;

import org.bouncycastle.asn1.ASN1Enumerated;

/**
 * Stand-in for the codec library's CRL entry reason code extension (served by no registry).
 */
public class ReasonCodeExtension extends X509Extension {

	/**
	 * @param reason the RFC 5280 CRLReason code, e.g. 1 for keyCompromise
	 */
	public ReasonCodeExtension(int reason) {
		super(new ASN1ObjectIdentifier("2.5.29.21"), false, ASN1Type.valueOf(new ASN1Enumerated(reason)));
	}
}
