/*
 * Lays out the start page: the editor area stays shown, with the certificate tree view docked on
 * its left at 35 percent of the width.
 */
package eldelio;

import eldelio.views.CertificateTreeView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The certificate tree left of the editor area.
 */
public class Perspective implements IPerspectiveFactory {

	public static final String ID = "eldelio.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
		layout.addView(CertificateTreeView.ID, IPageLayout.LEFT, 0.35f, layout.getEditorArea());
	}
}
