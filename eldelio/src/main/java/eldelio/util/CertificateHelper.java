package eldelio.util;

import codec.asn1.ASN1BitString;
import codec.asn1.ASN1Integer;
import codec.asn1.ASN1OctetString;
import codec.asn1.ASN1Sequence;
import codec.x509.X509Certificate;
import codec.x509.X509Extension;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 *A convinience class for parsing x509 objects
 *
 */
public class CertificateHelper {

	private X509Certificate certificate;
	private Collection<X509Extension> extensions;
	
	/**
	 * Constructor takes X509Certificate
	 * @param xc
	 */
	public CertificateHelper(X509Certificate xc){
		certificate = xc;
		extensions = xc.getExtensions();
	}
	/**
	 * get Authority Key Identifier as a big hex string
	 * @return aKIE, -1 if not present
	 */
	public String getAKIE(){
		for(X509Extension extension: extensions)
		{
			if(extension.getOID().toString().equals("2.5.29.35"))
			{
				ASN1Sequence aKIE = (ASN1Sequence) extension.getValue();
				/**
				 * extracts the 60 characters following "String " from
				 * the textual form of the sequence
				 */
				String retval = aKIE.toString();
				// Adding 7 skips the six letters of "String" and the space after them. The text
				// after that must hold at least 60 characters, or substring throws.
				int position = retval.indexOf("String") + 7;
				retval = retval.substring(position, position+60);
				return retval;
			}
		}
		
		// Returns the text "-1", not null, when the extension is absent. The other getters here do
		// the same.
		return "-1";
	}
	
	
	/**
	 * return underlying x509certificate
	 * @return certificate
	 */
	
	public X509Certificate getCertificate(){
		return certificate;
	}
	
	/**
	 * returns Issuer Distinguished Names
	 * @return commonName, organization, organizationalUnit, country
	 */
	public String[] getIssuerDN_array(){
		// Expects the exact form "CN=a, OU=b, O=c, C=d", and the substrings depend on that order.
		// If an attribute is missing, indexOf gives -1 and substring throws.
		String issuerName = certificate.getIssuerDN().getName();
		String[] dn = new String[4];
		
		// The result order is CN, O, OU, C, not the order the attributes appear in the name.
		dn[0] = issuerName.substring(issuerName.indexOf("CN=")+3, issuerName.indexOf(", OU="));
		dn[1] = issuerName.substring(issuerName.indexOf("O=")+2, issuerName.indexOf(", C="));
		dn[2] = issuerName.substring(issuerName.indexOf("OU=")+3, issuerName.indexOf(", O="));
		dn[3] = issuerName.substring(issuerName.indexOf("C=")+2, issuerName.length());
		return dn;
	}
	
	/**
	 * returns certificate keyusage as a bit array
	 * @return keyusage or null if not set
	 */
	public int[] getKeyUsage_int(){
		for(X509Extension extension: extensions)
		{
			if(extension.getOID().toString().equals("2.5.29.15"))
			{
				// Nine slots, one for each standard key usage bit. Bits the certificate leaves out
				// stay 0, so a 3-bit value gives {b0,b1,b2,0,0,0,0,0,0}.
				int[] keyUsage = new int[9];
				boolean[] bits = ((ASN1BitString) extension.getValue()).getBits();
				int length = bits.length;
				for(int i=0; i<9; i++)
				{
					keyUsage[i] = 0;
					if(i < length)
					{
						if(bits[i] == true)
						{
							keyUsage[i] = 1;
						}
					}
				}
				return keyUsage;
			}
		}
		// Returns null, not an all-zero array, when the extension is absent.
		return null;
		
	}
	
	
	/**
	 * returns Path Length Constraint
	 * @return pathLength -1 on failure
	 */
	
	public String getPathLength(){
		for(X509Extension extension: extensions)
		{
			if(extension.getOID().toString().equals("2.5.29.19"))
			{
				ASN1Sequence basicConstraints = (ASN1Sequence) extension.getValue();
				// The path length is optional, e.g. a CA without a limit or an end entity.
				if (basicConstraints.size() > 1) {
					return ((ASN1Integer) basicConstraints.get(1)).getBigInteger().toString();
				}
				
			}
		}
		
		return "-1";
	}
	
	/**
	 * returns Subject Key Identifier
	 * @return sKIE or -1 on failure
	 */
	public String getSKIE(){
		for(X509Extension extension: extensions)
		{
			if(extension.getOID().toString().equals("2.5.29.14"))
			{
				ASN1OctetString sKIE = (ASN1OctetString) extension.getValue();
				return sKIE.toString().replace("Octet String ", "");
			}
		}
		
		return "-1";
	}
	
	/**
	 * returns Subject Distinguished Names
	 * @return commonName, organization, organizationalUnit, country
	 */
	public String[] getSubjectDN_array(){
		// Uses the same fixed-format parsing as getIssuerDN_array.
		String subjectName = certificate.getSubjectDN().getName();
		String[] dn = new String[4];
		
		dn[0] = subjectName.substring(subjectName.indexOf("CN=")+3, subjectName.indexOf(", OU="));
		dn[1] = subjectName.substring(subjectName.indexOf("O=")+2, subjectName.indexOf(", C="));
		dn[2] = subjectName.substring(subjectName.indexOf("OU=")+3, subjectName.indexOf(", O="));
		dn[3] = subjectName.substring(subjectName.indexOf("C=")+2, subjectName.length());
		return dn;
	}
	
	/**
	 * returns validity period 
	 * @return start, end
	 */
	public String[] getValidity(){
		// Always uses the German medium date style, whatever the default locale is.
		String notbefore = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY).format(certificate.getNotBefore());
		String notafter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY).format(certificate.getNotAfter());
		String[] validity = {notbefore, notafter};
		return validity;
	}
	
}
