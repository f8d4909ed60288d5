/*
 * Eclipse view that shows KeyStoreProvider's content as a tree and opens certificate editors from
 * it. createPartControl builds the viewer, registers a ModelChangeListener with the shared
 * KeyStoreProvider instance, installs the providers and then sets that provider as input; dispose
 * removes the listener again. The viewer also serves as the site's selection provider.
 */
package eldelio.views;

import eldelio.crypto.ICertificate;
import eldelio.crypto.KeyStoreProvider;
import eldelio.crypto.KeyStoreTreeContentAdapter;
import eldelio.crypto.KeyStoreTreeLabelAdapter;
import eldelio.crypto.ModelChangeListener;
import eldelio.editors.CertificateMultiPageEditor;
import eldelio.editors.CertificateMultiPageEditorInput;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public class CertificateTreeView extends ViewPart {

	public static final String ID = "eldelio.views.CertificateTreeView";

	private TreeViewer treeViewer;
	private ModelChangeListener modelChangeListener;

	public CertificateTreeView() {
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		int style = SWT.BORDER | SWT.V_SCROLL | SWT.MULTI;
		treeViewer = new TreeViewer(parent, style);

		modelChangeListener = new ModelChangeListener(treeViewer);
		// dispose removes this same instance, so the field must keep a reference to it.
		KeyStoreProvider.getInstance().addChangeListener(modelChangeListener);
		getSite().setSelectionProvider(treeViewer);
		// The providers must be in place before setInput below, because JFace viewers reject input
		// when there is no content provider.
		initialize();

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
			}
		});

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Get the caller's site
				IWorkbenchPage page = getSite().getPage();

				try {
					IStructuredSelection selection = (IStructuredSelection) treeViewer
							.getSelection();
					// Opens an editor on the first selected element only and assumes it is an
					// ICertificate; a failed open is only printed.
					page.openEditor(new CertificateMultiPageEditorInput(
							(ICertificate) selection.getFirstElement()),
							CertificateMultiPageEditor.ID);

				} catch (PartInitException e) {
					e.printStackTrace();
				}
			}
		});

		KeyStoreProvider ksp = KeyStoreProvider.getInstance();
		// The provider singleton itself is the tree input, and the content adapter receives it.
		treeViewer.setInput(ksp);
		treeViewer.expandAll();

	}

	public void initialize() {

		treeViewer.setContentProvider(new KeyStoreTreeContentAdapter());
		treeViewer.setLabelProvider(new KeyStoreTreeLabelAdapter());
	}

	public void setFocus() {
		treeViewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		KeyStoreProvider.getInstance().removeChangeListener(modelChangeListener);
		super.dispose();
	}

}
