/*
 * Refreshes a given TreeViewer whenever the model reports a change. It schedules a UIJob so that
 * the viewer is touched only on the UI thread, whichever thread called refresh.
 */
package eldelio.crypto;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.progress.UIJob;

public class ModelChangeListener implements IModelChangeListener {
	TreeViewer treeviewer;

	public ModelChangeListener(final TreeViewer treeview) {
		this.treeviewer = treeview;
	}

	/* (non-Javadoc)
	 * @see eldelio.crypto.IModelChangeListener#refresh()
	 */
	@Override
	public void refresh() {
		//TODO: Improve strategy -> queue
		//TODO: Solve multiple calls for refresh, not effient.
		final UIJob uijob = new UIJob("Refreshing Tree") {
			@Override
			public IStatus runInUIThread(final IProgressMonitor monitor) {
				treeviewer.refresh();
				return Status.OK_STATUS;
			}
		};
		// Each call schedules its own job, and consecutive calls are not merged.
		uijob.schedule();
	}

}
