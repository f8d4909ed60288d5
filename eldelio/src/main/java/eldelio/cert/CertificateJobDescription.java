package eldelio.cert;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * What the certificate wizard's pages collect for one CreateCertificateJob. A value that no page
 * sets keeps its default: a validity of one year from now and the key usage page's defaults.
 */
public class CertificateJobDescription {

	public static final int ROOT = 0;
	public static final int CA = 1;
	public static final int USER = 2;
	public static final int BATCH = 3;
	public static final int ONECLICK = 4;

	private int type;
	private boolean complete = false;
	private String commonName;
	/**
	 * CN, OU, O and C, in that order.
	 */
	private String[] subject;
	private String algorithm;
	private int keyLength;
	private String ecCurve;
	private String signatureAlgorithm;
	private String pkcs12Password;
	/**
	 * The issuer's serial number as decimal text.
	 */
	private String issuer;
	private String issuerPassword;
	private GregorianCalendar validNotBefore;
	private GregorianCalendar validNotAfter;
	private String fileName;
	/**
	 * The nine RFC 5280 KeyUsage bits, digitalSignature first; bits 0 to 4 are set by default.
	 */
	private boolean[] keyUsage = {true, true, true, true, true, false, false, false, false};
	private boolean crl = false;
	private int pathLength;
	private String crlDistributionPoint;


	/**
	 * @param type ROOT, CA, USER, BATCH or ONECLICK
	 */
	public CertificateJobDescription(int type)
	{
		this.type = type;
		validNotBefore = new GregorianCalendar();
		validNotAfter = new GregorianCalendar();
		validNotAfter.add(Calendar.YEAR, 1);
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * @return 0 for a root, 1 for a CA and 2 for a user certificate, which batch and one-click
	 *         create too
	 */
	public int getCertificateType()
	{
		return type < USER ? type : USER;
	}

	public String getCRLDistributionPoint()
	{
		return crlDistributionPoint;
	}

	public String getECCurve()
	{
		return ecCurve;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getIssuer()
	{
		return issuer;
	}

	public String getIssuerPassword()
	{
		return issuerPassword;
	}

	public int getKeyLength()
	{
		return keyLength;
	}

	public boolean[] getKeyUsage()
	{
		return keyUsage;
	}

	public int getPathLength()
	{
		return pathLength;
	}

	public String getPKCS12Password()
	{
		return pkcs12Password;
	}

	public String getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}

	public String[] getSubject()
	{
		return subject;
	}

	public int getType()
	{
		return type;
	}

	public GregorianCalendar getValidNotAfter()
	{
		return validNotAfter;
	}

	public GregorianCalendar getValidNotBefore()
	{
		return validNotBefore;
	}

	public boolean isComplete()
	{
		return complete;
	}

	/**
	 * @return whether the certificate signs CRLs
	 */
	public boolean isCRL()
	{
		return crl;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public void setCiperData(String algorithm, int keyLength)
	{
		this.algorithm = algorithm;
		this.keyLength = keyLength;
	}

	public void setCommonName(String commonName)
	{
		this.commonName = commonName;
	}

	public void setComplete()
	{
		complete = true;
	}

	public void setCRL(boolean crl, int pathLength, String crlDistributionPoint)
	{
		this.crl = crl;
		this.pathLength = pathLength;
		this.crlDistributionPoint = crlDistributionPoint;
	}

	/**
	 * @param ecCurve the curve's OID as text, empty when none is chosen
	 */
	public void setECCurve(String ecCurve)
	{
		this.ecCurve = ecCurve;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void setInComplete()
	{
		complete = false;
	}

	public void setIssuer(String issuer)
	{
		this.issuer = issuer;
	}

	public void setIssuerPassword(String issuerPassword)
	{
		this.issuerPassword = issuerPassword;
	}

	public void setKeyLength(int keyLength)
	{
		this.keyLength = keyLength;
	}

	public void setKeyUsage(boolean[] keyUsage)
	{
		this.keyUsage = keyUsage;
	}

	public void setPKCS12Password(String pkcs12Password)
	{
		this.pkcs12Password = pkcs12Password;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm)
	{
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public void setSubject(String[] subject)
	{
		this.subject = subject;
	}

	public void setValidityPeriod(GregorianCalendar[] period)
	{
		validNotBefore = period[0];
		validNotAfter = period[1];
	}

	public void setValidNotAfter(GregorianCalendar validNotAfter)
	{
		this.validNotAfter = validNotAfter;
	}

	public void setValidNotBefore(GregorianCalendar validNotBefore)
	{
		this.validNotBefore = validNotBefore;
	}
}
