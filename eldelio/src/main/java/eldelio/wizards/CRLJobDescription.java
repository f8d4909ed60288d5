/*
 * Mutable settings for one CRL job, filled in by the wizard pages and handed to CreateCRLJob.
 * Revoked serials and reason codes live in two lists that add and remove keep at equal length and
 * in matching order, so index i of one belongs to index i of the other.
 */
package eldelio.wizards;

import java.math.BigInteger;
import java.security.Principal;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import eldelio.crypto.ICaCertificate;

public class CRLJobDescription {

	/**
	 * type holds one of these values; an int field starts at 0, so a description whose type was
	 * never set counts as CRL.
	 */
	public static final int CRL = 0;
	public static final int DELTACRL = 1;
	
	private String filename;
	private int type;
	private boolean complete = false;
	private ICaCertificate issuer;
	private ArrayList<BigInteger> toBeRevokedCertificates;
	private ArrayList<Integer> reasonCodes;
	private GregorianCalendar nextUpdate;
	private String issuerPassword;
	
	
	public CRLJobDescription()
	{
		toBeRevokedCertificates = new ArrayList<BigInteger>();
		reasonCodes = new ArrayList<Integer>();
	}
	
	
	public void addToBeRevokedCertificate(BigInteger cert, Integer reason)
	{
		toBeRevokedCertificates.add(cert);
		reasonCodes.add(reason);
	}
	
	public String getFileName()
	{
		return filename;
	}
	
	public ICaCertificate getIssuer()
	{
		return issuer;
	}
	
	/**
	 * Returns the subject DN of the issuer's certificate; setIssuer must come first, because a
	 * null issuer throws NullPointerException.
	 */
	public Principal getIssuerDN()
	{
		return issuer.getCertificate().getSubjectDN();
	}
	
	public String getIssuerPassword()
	{
		return issuerPassword;
	}
	
	public GregorianCalendar getNextUpdate()
	{
		return nextUpdate;
	}
	
	/**
	 * Both list getters return the live lists, so any caller that changes them must keep the two
	 * in step.
	 */
	public ArrayList<Integer> getReasonCodes()
	{
		return reasonCodes;
	}
	
	public ArrayList<BigInteger> getToBeRevokedCertificates()
	{
		return toBeRevokedCertificates;
	}
	
	public int getType()
	{
		return type;
	}
	
	public boolean isComplete()
	{
		return complete;
	}
	
	/**
	 * Removes the first equal serial and the reason at the same index; the serial must be present,
	 * since indexOf gives -1 otherwise and remove(-1) throws IndexOutOfBoundsException.
	 */
	public void removeToBeRevokedCertificate(BigInteger cert)
	{
		int i = toBeRevokedCertificates.indexOf(cert);
		toBeRevokedCertificates.remove(i);
		reasonCodes.remove(i);
	}
	
	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}
	
	public void setFileName(String text)
	{
		filename = text;
	}
	
	public void setIssuer(ICaCertificate issuer)
	{
		this.issuer = issuer;
	}
	
	public void setIssuerPassword(String issuerPassword)
	{
		this.issuerPassword = issuerPassword;
	}
	
	public void setNextUpdate(GregorianCalendar cal)
	{
		this.nextUpdate = cal;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	
}
