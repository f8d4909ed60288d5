/*
 * Converts BouncyCastle Extensions to these objects and back through the OID string, the
 * criticality and the value's encoding; null Extensions give an empty list.
 */
package codec.x509;

import codec.asn1.ASN1ObjectIdentifier;
import codec.asn1.ASN1Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/**
 * Stand-in for the codec library's X.509 extension (served by no registry): its OID, criticality
 * and decoded value.
 */
public class X509Extension {

	private final ASN1ObjectIdentifier oid;
	private final boolean critical;
	private final ASN1Type value;

	public X509Extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Type value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}

	public ASN1ObjectIdentifier getOID() {
		return oid;
	}

	public ASN1Type getValue() {
		return value;
	}

	public boolean isCritical() {
		return critical;
	}

	static List<X509Extension> list(Extensions extensions) {
		List<X509Extension> list = new ArrayList<X509Extension>();
		if (extensions != null) {
			for (org.bouncycastle.asn1.ASN1ObjectIdentifier id : extensions.getExtensionOIDs()) {
				Extension extension = extensions.getExtension(id);
				list.add(new X509Extension(new ASN1ObjectIdentifier(id.getId()), extension.isCritical(),
						ASN1Type.valueOf(extension.getParsedValue())));
			}
		}
		return list;
	}

	static Extensions toExtensions(List<X509Extension> list) throws IOException {
		Extension[] extensions = new Extension[list.size()];
		for (int i = 0; i < extensions.length; i++) {
			X509Extension extension = list.get(i);
			extensions[i] = new Extension(new org.bouncycastle.asn1.ASN1ObjectIdentifier(extension.getOID().toString()),
					extension.isCritical(), extension.getValue().getEncoded());
		}
		return new Extensions(extensions);
	}
}
