package eldelio;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import eldelio.crypto.AsymDetectionJob;
import eldelio.crypto.KeyStoreProvider;
import eldelio.crypto.SignatureDetectionJob;
import eldelio.crypto.SymmDectectionJob;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Starts the workbench, and saves the key store when it closes.
 */
public class Application implements IApplication {

	/**
	 * The system property that points the home folder elsewhere than ~/.eldelio.
	 */
	private static final String HOME_PROPERTY = "eldelio.home";

	private static IDialogSettings settings;

	/**
	 * @return the folder of the key store, its info file and the PKCS#12 and CRL files, ending
	 *         with a separator
	 */
	public static String getHome() {
		File home = new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.home") + File.separator + ".eldelio"));
		home.mkdirs();
		return home.getAbsolutePath() + File.separator;
	}

	/**
	 * @return the settings shipped in the plug-in's settings.xml
	 */
	public static synchronized IDialogSettings getSettings() {
		if (settings == null) {
			settings = new DialogSettings("Eldelio");
			try (Reader reader = new InputStreamReader(Application.class.getResourceAsStream("/settings.xml"), StandardCharsets.UTF_8)) {
				settings.load(reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return settings;
	}

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// The certificate wizard offers what these find.
		new AsymDetectionJob("Detecting Key Algorithms").schedule();
		new SymmDectectionJob("Detecting Symmetric Algorithms").schedule();
		new SignatureDetectionJob("Detecting Signature Algorithms").schedule();

		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			KeyStoreProvider.getInstance().serialize();
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
