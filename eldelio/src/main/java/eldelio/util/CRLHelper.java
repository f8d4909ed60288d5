/*
 * Reads a parsed X.509 CRL once, in the constructor, and keeps two results: a copy of its
 * revoked-entry list and the integer value of the extension matched by OID. getCRLEntrySerials
 * turns the entries into serial numbers and returns an empty list when the CRL had no entries or
 * was null.
 */
package eldelio.util;

import codec.asn1.ASN1Integer;
import codec.x509.CRLEntry;
import codec.x509.X509Crl;
import codec.x509.X509Extension;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CRLHelper {

	
	private List<CRLEntry> crlentries;
	private BigInteger serial;
	
	
	public CRLHelper(X509Crl crl){
		if(crl != null && crl.getRevokedCertificates() != null)
		{
			crlentries = new ArrayList<CRLEntry>(crl.getRevokedCertificates());
		}
		if(crl != null)
		{
			Collection<X509Extension> extensions = crl.getExtensions();
			for(X509Extension extension: extensions)
			{
				if(extension.getOID().toString().equals("2.5.29.20"))
				{
					// If several extensions match, the last one wins; serial stays null when none
					// matches or the CRL was null.
					serial = ((ASN1Integer) extension.getValue()).getBigInteger();
				}
			}
		}
	}
	
	public ArrayList<BigInteger> getCRLEntrySerials(){
		
		ArrayList<BigInteger> serials = new ArrayList<BigInteger>();
		
		if(crlentries != null)
		{
			for(CRLEntry current: crlentries)
			{
				serials.add(current.getSerialNumber());
			}
		}
		
		return serials;
		
	}
	
	
	public BigInteger getSerial(){
		return serial;
	}
	
}
