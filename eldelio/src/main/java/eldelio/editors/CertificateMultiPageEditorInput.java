/*
 * Carries a certificate to CertificateMultiPageEditor, whose init reads both getters. The input is
 * never persisted and reports that it does not exist.
 */
package eldelio.editors;

import codec.x509.X509Certificate;

import eldelio.crypto.ICertificate;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class CertificateMultiPageEditorInput implements IEditorInput {

	private String name;
	private X509Certificate cert;
	private ICertificate icert;

	public CertificateMultiPageEditorInput(ICertificate selection) {
		// The tab name is the subject DN followed by the serial number in parentheses, such as
		// "subject (17)".
		name = selection.getCertificate().getSubjectDN() + " (" + selection.getCertificate().getSerialNumber().toString() + ")";
		icert = selection;
		cert =	icert.getCertificate();
	}
	
	/**
	 * This constructor leaves cert and icert null.
	 */
	public CertificateMultiPageEditorInput(String name) {
		this.name = name;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return name;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return name;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}
	
	public X509Certificate getCertificate()
	{
		return cert;
	}
	
	public ICertificate getICertificate()
	{
		return icert;
	}
}
