package codec.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;

/**
 * Stand-in for the codec library's revoked certificate entry (served by no registry): serial
 * number, revocation date and entry extensions.
 */
public class CRLEntry {

	private final BigInteger serialNumber;
	private final Date revocationDate;
	private final List<X509Extension> extensions = new ArrayList<X509Extension>();

	public CRLEntry(BigInteger serialNumber, Calendar revocationDate) {
		this.serialNumber = serialNumber;
		this.revocationDate = revocationDate.getTime();
	}

	CRLEntry(TBSCertList.CRLEntry entry) {
		serialNumber = entry.getUserCertificate().getValue();
		revocationDate = entry.getRevocationDate().getDate();
		extensions.addAll(X509Extension.list(entry.getExtensions()));
	}

	public void addExtension(X509Extension extension) {
		extensions.add(extension);
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	DERSequence toSequence() throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new org.bouncycastle.asn1.ASN1Integer(serialNumber));
		v.add(new Time(revocationDate));
		if (!extensions.isEmpty()) {
			v.add(X509Extension.toExtensions(extensions));
		}
		return new DERSequence(v);
	}
}
