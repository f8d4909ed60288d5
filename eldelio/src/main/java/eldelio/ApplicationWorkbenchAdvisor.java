/*
 * Sets up the single workbench window: each window gets a window advisor that sizes and titles it
 * before it opens, and the first window starts on the perspective whose ID Perspective declares.
 */
package eldelio;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Opens one window on the perspective; its menu comes from plugin.xml.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			@Override
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer) {
				// A bare ActionBarAdvisor contributes no actions of its own.
				return new ActionBarAdvisor(actionBarConfigurer);
			}

			@Override
			public void preWindowOpen() {
				IWorkbenchWindowConfigurer windowConfigurer = getWindowConfigurer();
				windowConfigurer.setInitialSize(new Point(1000, 700));
				windowConfigurer.setShowCoolBar(false);
				// The status line and progress indicator show background jobs, such as certificate
				// creation, while they run.
				windowConfigurer.setShowStatusLine(true);
				windowConfigurer.setShowProgressIndicator(true);
				windowConfigurer.setTitle("Eldelio");
			}
		};
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return Perspective.ID;
	}
}
