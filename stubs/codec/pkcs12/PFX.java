package codec.pkcs12;

import codec.asn1.ASN1Exception;
import codec.asn1.DERDecoder;

import java.io.IOException;

import org.bouncycastle.pkcs.PKCS12PfxPdu;

/**
 * Stand-in for the codec library's PKCS#12 PFX (served by no registry), read by BouncyCastle.
 */
public class PFX {

	private PKCS12PfxPdu pfx;

	public void decode(DERDecoder decoder) throws ASN1Exception, IOException {
		try {
			pfx = new PKCS12PfxPdu(decoder.readAll());
		} catch (IllegalArgumentException e) {
			throw new ASN1Exception(e.getMessage());
		}
	}

	public AuthenticatedSafe getAuthSafe() {
		return new AuthenticatedSafe(pfx.getContentInfos());
	}
}
