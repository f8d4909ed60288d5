/*
 * Supplies the JFace tree structure from the KeyStoreProvider singleton. The viewer input is
 * expected to be the provider itself, which is recognised through equals, and its children are the
 * root CAs. For any other element, the adapter asks each root CA whether it contains the element,
 * and takes the children or the parent from the node that get returns. The class keeps no state
 * beyond the provider reference, so dispose and inputChanged have nothing to do.
 */
package eldelio.crypto;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class KeyStoreTreeContentAdapter implements ITreeContentProvider {

	private KeyStoreProvider keystore = KeyStoreProvider.getInstance();

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	@Override
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	@Override
	public Object[] getChildren(final Object element) {
		// Because the provider's equals compares certificate lists, any KeyStoreProvider holding
		// an equal list is treated as the root.
		if(keystore.equals(element)) {
			//It's the root
			return this.keystore.getCertificates().toArray();
		}else {
			// The first root that reports containing the element decides the answer. An element
			// outside every root gets an empty array.
			for(int i=0;i<this.keystore.getCertificates().size();i++) {
				if(this.keystore.getCertificates().get(i).contains(element)) {
					return this.keystore.getCertificates().get(i).get(element).getCertificates().toArray();
				}
			}
		}
		return new Object[0];
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(final Object inputElement) {
		// Top-level elements are the children of the input, which are the root CAs when the input
		// is the provider.
		return this.getChildren(inputElement);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	@Override
	public Object getParent(final Object element) {
		if(keystore.equals(element)) {
			return null;
		}else {
			for(int i=0;i<this.keystore.getCertificates().size();i++) {
				if(this.keystore.getCertificates().get(i).contains(element)) {
					// Returns null for the root and for any element that no root contains.
					return this.keystore.getCertificates().get(i).get(element).getParent();
				}
			}
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	@Override
	public boolean hasChildren(final Object element) {
		// The root has children exactly when the list is not empty. For any other element, the
		// first root that contains it decides, and the answer is false when get returns null or
		// returns no certificates.
		if(keystore.equals(element)){
			//root 
			if(this.keystore.getCertificates().size() > 0) {
				return true;
			}else {
				return false;
			}
		}else {
			final List<ICaCertificate> certs = this.keystore.getCertificates();
			for(int i=0;i<certs.size();i++) {
				final ICaCertificate cur = certs.get(i);
				if(certs != null && cur != null && cur.contains(element)) {
					if(certs.get(i).get(element) != null && certs.get(i).get(element).getCertificates() != null && certs.get(i).get(element).getCertificates().size() > 0) {
						//Contains selection and has children
						return true;
					}else {
						//Contains selection but has no children
						return false;
					}
					
				}
			}
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {

	}

}
