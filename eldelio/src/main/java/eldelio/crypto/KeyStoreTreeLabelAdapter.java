/*
 * Produces text and icons for the certificate tree. Text for any ICertificate is a short subject
 * name followed by the serial number. The icon is chosen by type and comes from a
 * LocalResourceManager that dispose frees. Model refreshes are turned into label-change events
 * that are delivered on the UI thread to each viewer listener. dispose also removes the adapter
 * from the provider so it stops receiving refreshes.
 */
package eldelio.crypto;

import codec.x509.X509Crl;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import eldelio.Activator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.progress.UIJob;

/**
 * Registers with the model singleton on construction, so that model changes trigger a relabel, until
 * it is disposed.
 */
public class KeyStoreTreeLabelAdapter implements ILabelProvider, IModelChangeListener {
	/**
	 * Listeners that the viewer registers through addListener, and the targets of refresh.
	 */
	private List<ILabelProviderListener> listeners = new ArrayList<ILabelProviderListener>();
	/**
	 * Creates each icon once and disposes them all with this adapter.
	 */
	private LocalResourceManager images = new LocalResourceManager(JFaceResources.getResources());

	public KeyStoreTreeLabelAdapter() {
		KeyStoreProvider ksp = KeyStoreProvider.getInstance();
		ksp.addChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	@Override
	public void addListener(final ILabelProviderListener labelListener) {
		listeners.add(labelListener);
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
	 */
	@Override
	public void dispose() {
		KeyStoreProvider.getInstance().removeChangeListener(this);
		images.dispose();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	@Override
	public Image getImage(final Object element) {
		// CA is tested before client, and anything that matches neither of those or a CRL,
		// including the provider root, gets the fallback icon.
		if(element instanceof ICaCertificate) {
			return images.createImage(Activator.getImageDescriptor("icons/page_white_key.png"));
		}else if(element instanceof IClientCertificate) {
			return images.createImage(Activator.getImageDescriptor("icons/script_edit.png"));
		}else if(element instanceof X509Crl) {
			return images.createImage(Activator.getImageDescriptor("icons/script_error.png"));
		}else {
			return images.createImage(Activator.getImageDescriptor("icons/ok.gif"));
		}
	}

	/**
	 * Splits the RFC 1779 form of the name on commas and keeps CN, OU, O and C, with a later
	 * duplicate replacing an earlier one. It then rebuilds those parts in that fixed order,
	 * skipping parts that are empty or the literal text null. For example, CN=Test, OU=Dev,
	 * L=Town, C=XX becomes CN=Test,OU=Dev,C=XX.
	 */
	private String getPrincipalName(final X500Principal principal) {
		String cn=null, ou=null, o=null, c=null;
		final String rfc1779Name = principal.getName("RFC1779");
		final StringTokenizer tok = new StringTokenizer(rfc1779Name, ",");
		while(tok.hasMoreTokens()) {
			final String curTok = tok.nextToken().trim();
			if(curTok.startsWith("CN=")) {
				cn=curTok.substring(3);
			}else if(curTok.startsWith("OU=")) {
				ou=curTok.substring(3);
			}else if(curTok.startsWith("O=")) {
				o=curTok.substring(2);
			}else if(curTok.startsWith("C=")) {
				c=curTok.substring(2);
			}
		}
		final StringBuilder sb = new StringBuilder();
		if(cn != null && cn.length()>0 && !cn.equals("null")) {
			sb.append("CN=");
			sb.append(cn);
		}
		if(ou != null && ou.length()>0 && !ou.equals("null")) {
			// A comma is added only when an earlier part has already been written, so the result
			// never starts with a comma.
			if(sb.length()>0 && !sb.substring(sb.length()-1).equals(",")) {
				sb.append(",");
			}
			sb.append("OU=");
			sb.append(ou);
		}
		if(o != null && o.length()>0 && !o.equals("null")) {
			if(sb.length()>0 && !sb.substring(sb.length()-1).equals(",")) {
				sb.append(",");
			}
			sb.append("O=");
			sb.append(o);
		}
		if(c != null && c.length()>0 && !c.equals("null")) {
			if(sb.length()>0 && !sb.substring(sb.length()-1).equals(",")) {
				sb.append(",");
			}
			sb.append("C=");
			sb.append(c);
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(final Object element) {
		if(element instanceof ICertificate) {
			final ICertificate cert = (ICertificate)element;
			// For example, a certificate with subject CN=Test and serial 5 is labelled CN=Test
			// (5). Any element that is not a certificate gets null.
			return getPrincipalName(cert.getCertificate().getSubjectX500Principal())+" ("+cert.getCertificate().getSerialNumber()+")";
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
	 */
	@Override
	public boolean isLabelProperty(final Object element, final String property) {
		// Property updates never trigger a relabel, so labels change only through refresh.
		return false;
	}

	/* (non-Javadoc)
	 * @see eldelio.crypto.IModelChangeListener#refresh()
	 */
	@Override
	public void refresh() {
		//TODO: Improve strategy -> queue
		for(final ILabelProviderListener l:listeners) {
			// The provider may call this from any thread, so one UIJob is scheduled for each
			// listener. An event built only from a source marks every element as changed, which
			// makes the viewer relabel the whole tree.
			final UIJob uijob = new UIJob("Refreshing Tree") {
				@Override
				public IStatus runInUIThread(final IProgressMonitor monitor) {
					final LabelProviderChangedEvent e = new LabelProviderChangedEvent(KeyStoreTreeLabelAdapter.this);
					l.labelProviderChanged(e);
					return Status.OK_STATUS;
				}
			};
			uijob.schedule();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	@Override
	public void removeListener(final ILabelProviderListener labelListener) {
		listeners.remove(labelListener);
	}

}
