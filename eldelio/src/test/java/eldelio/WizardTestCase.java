/*
 * Test base that opens a wizard in a non-blocking WizardDialog and fills its pages as a user
 * would. It sets SWT widgets found by reflection on each page's private fields, then fires the
 * events their listeners wait for. setUp runs two detection jobs once per JVM before any wizard is
 * opened. open must come before page, next and the fill helpers, and tearDown closes whatever
 * dialog is still set. finish records the result of every job that ends while it pumps the display
 * until the job manager is idle, and turns an ERROR status into a failed assertion. The create
 * helpers chain these steps into whole wizard runs and read the new certificate back by the
 * highest serial.
 */
package eldelio;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import eldelio.crypto.AsymDetectionJob;
import eldelio.crypto.ICaCertificate;
import eldelio.crypto.ICertificate;
import eldelio.crypto.KeyStoreProvider;
import eldelio.crypto.SignatureDetectionJob;
import eldelio.wizards.CRLWizard;
import eldelio.wizards.CertificateWizardFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Opens a wizard in a WizardDialog as the menu does and drives its pages as a user would: typing
 * into the fields, picking from the combos, Next and Finish. Needs an X display.
 */
public abstract class WizardTestCase extends TestCase {

	/**
	 * Used as both the PKCS#12 password of every certificate the helpers make and the issuer
	 * password they type.
	 */
	protected static final String PASSWORD = "secret";
	/**
	 * Static, so the detection jobs run only once per JVM however many tests and subclasses
	 * follow.
	 */
	private static boolean detected = false;

	/**
	 * Taken when the test object is built; finish pumps this display, so it must belong to the
	 * thread that runs the tests.
	 */
	protected Display display = Display.getDefault();
	protected WizardDialog dialog;
	protected IWizard wizard;

	@Override
	protected void setUp() throws Exception {
		// what the start schedules, so that the wizard offers key lengths and signatures
		if (!detected) {
			// Each job is joined before the next is scheduled, and detected is set only after both
			// have ended, so no wizard opens before the combos can be filled.
			Job[] jobs = { new AsymDetectionJob("asym"), new SignatureDetectionJob("sign") };
			for (Job job : jobs) {
				job.schedule();
				job.join();
			}
			detected = true;
		}
	}

	@Override
	protected void tearDown() throws Exception {
		// Null when finish(true) has already closed the dialog.
		if (dialog != null) {
			dialog.close();
		}
	}

	protected void open(IWizard opened) {
		wizard = opened;
		// No parent shell; non-blocking open returns at once, so the test keeps driving the pages
		// on this thread instead of sitting in a modal loop.
		dialog = new WizardDialog(null, wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	protected IWizardPage page(int index) {
		// Indexes the wizard's pages in the order getPages returns them; an index past the end
		// throws ArrayIndexOutOfBoundsException.
		return wizard.getPages()[index];
	}

	/** Next, as far as the given page. */
	protected void next(int index) {
		// Only the current page's canFlipToNextPage is checked; showPage can then jump to any
		// page, so next(2) from page 0 would skip page 1 unchecked.
		assertTrue(dialog.getCurrentPage().canFlipToNextPage());
		dialog.showPage(page(index));
	}

	@SuppressWarnings("unchecked")
	protected <T> T widget(IWizardPage page, String name) throws Exception {
		// getDeclaredField looks only at the page's own class, not its superclasses, so the name
		// must be a field declared by the concrete page; a wrong type fails as ClassCastException
		// where the caller assigns the result.
		Field field = page.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(page);
	}

	protected void type(IWizardPage page, String name, String text) throws Exception {
		Text field = widget(page, name);
		field.setText(text);
		// setText alone sends no KeyUp, so the empty KeyUp event is what makes key listeners on
		// the field run.
		field.notifyListeners(SWT.KeyUp, new Event());
	}

	protected void select(IWizardPage page, String name, String item) throws Exception {
		Combo combo = widget(page, name);
		// indexOf gives -1 for a missing item, so the assertion makes that case fail here with the
		// item's text in the message.
		assertTrue(item + " offered", combo.indexOf(item) >= 0);
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	protected void click(IWizardPage page, String name) throws Exception {
		Button button = widget(page, name);
		// Always selects; a button cannot be cleared through this helper, so tests that need that
		// call setSelection(false) themselves, firing no event.
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** A click on the button of that text, which listens for the mouse going down. */
	protected void press(IWizardPage page, String text) {
		// Finds the button by its label rather than a field name; the page's control must be a
		// Composite.
		Button button = find((Composite) page.getControl(), text);
		assertNotNull(text, button);
		// Only MouseDown is sent, so a listener that waits for Selection on this button would not
		// run.
		button.notifyListeners(SWT.MouseDown, new Event());
	}

	private static Button find(Composite composite, String text) {
		// Depth-first in child order, so the first matching button wins; returns null when none
		// matches.
		for (Control child : composite.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText())) {
				return (Button) child;
			} else if (child instanceof Composite && find((Composite) child, text) != null) {
				return find((Composite) child, text);
			}
		}
		return null;
	}

	protected void spin(IWizardPage page, String name, int value) throws Exception {
		Spinner spinner = widget(page, name);
		// SWT's Spinner adjusts a value outside its minimum and maximum into range before the
		// Selection event is sent.
		spinner.setSelection(value);
		spinner.notifyListeners(SWT.Selection, new Event());
	}

	/** Finish, then waits for the job it scheduled, which must not fail. */
	protected void finish() throws Exception {
		finish(true);
	}

	/**
	 * closes is what performFinish must return: true closes the dialog and clears the field, false
	 * expects the wizard to stay open, as after an error.
	 */
	private void finish(boolean closes) throws Exception {
		final List<IStatus> results = new ArrayList<IStatus>();
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				results.add(event.getResult());
			}
		};
		// Registered before performFinish so a job that ends during it is still recorded; it hears
		// every job the manager runs, not only the wizard's.
		Job.getJobManager().addJobChangeListener(listener);
		assertTrue("Finish enabled", wizard.canFinish());
		assertEquals(closes, wizard.performFinish());
		if (closes) {
			dialog.close();
			dialog = null;
		}
		// Events are dispatched while waiting, so jobs that call back into the UI thread can go
		// on; it sleeps 10 ms only when no event was pending, and loops until the manager is idle.
		while (!Job.getJobManager().isIdle()) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		Job.getJobManager().removeJobChangeListener(listener);
		// Only ERROR fails the test, with the status message and its exception; warnings, OK and
		// cancel pass.
		for (IStatus result : results) {
			if (result.getSeverity() == IStatus.ERROR) {
				throw new AssertionError(result.getMessage(), result.getException());
			}
		}
	}

	/**
	 * Finish where an error dialog opens; it is closed again, and the wizard stays open.
	 * @return the texts of the error dialog's labels
	 */
	protected String finishWithError() throws Exception {
		// The runnable is queued before finish; if performFinish opens an Error shell and runs its
		// own event loop, the runnable runs there, reads the labels and closes it. It runs once,
		// so an Error shell opened after it has run is left alone.
		final StringBuilder texts = new StringBuilder();
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("Error".equals(shell.getText())) {
						collect(shell, texts);
						shell.close();
					}
				}
			}
		});
		finish(false);
		// Empty when no shell titled "Error" was open when the runnable ran.
		return texts.toString();
	}

	/**
	 * Depth-first over the widget tree, appending each Label's text and a newline.
	 */
	private static void collect(Widget widget, StringBuilder texts) {
		if (widget instanceof Label) {
			texts.append(((Label) widget).getText()).append('\n');
		}
		if (widget instanceof Composite) {
			for (Control child : ((Composite) widget).getChildren()) {
				collect(child, texts);
			}
		}
	}

	protected static BigInteger lastSerial() {
		// The create helpers rely on the certificate just made holding this highest serial.
		return KeyStoreProvider.getInstance().getMaxSerial();
	}

	/** The root certificate wizard, filled in and finished. */
	protected ICaCertificate createRoot(String commonName, int pathLength) throws Exception {
		open(CertificateWizardFactory.getInstance().createRootCertificateWizard());
		// RSA 1024 with SHA256withRSA; the path length comes from the caller, and a CRL
		// distribution point is always added.
		keySettings(page(0), "RSA", "1024", "SHA256withRSA");
		next(1);
		subject(page(1), commonName);
		spin(page(1), "spinnerPathLength", pathLength);
		click(page(1), "buttonCRL");
		type(page(1), "textCRLDistributionPoint", "http://localhost/crl");
		finish();
		return KeyStoreProvider.getInstance().getCertificate(lastSerial());
	}

	/** The CA certificate wizard, making an EC CA with path length 1 under that issuer. */
	protected ICaCertificate createCA(ICaCertificate issuer, String commonName) throws Exception {
		open(CertificateWizardFactory.getInstance().createCACertificateWizard());
		// The issuer and its password go before the key settings on the same first page.
		issuer(page(0), issuer, PASSWORD);
		keySettings(page(0), "EC", "256", "SHA384withRSA");
		next(1);
		subject(page(1), commonName);
		spin(page(1), "spinnerPathLength", 1);
		finish();
		return KeyStoreProvider.getInstance().getCertificate(lastSerial());
	}

	/** The batch wizard, making one user certificate for each of the names. */
	protected void createUsers(ICaCertificate issuer, String... names) throws Exception {
		// The same batch.txt in the application home is overwritten on each call, one line per
		// name in the order given, so the last name gets the highest serial.
		File batch = new File(Application.getHome(), "batch.txt");
		FileWriter writer = new FileWriter(batch);
		for (String name : names) {
			writer.write(name + ",Sales,Eldelio,DE\n");
		}
		writer.close();
		open(CertificateWizardFactory.getInstance().createBatchCertificateWizard());
		type(page(0), "textFileName", batch.getPath());
		issuer(page(0), issuer, PASSWORD);
		// The signature follows the issuer's key: an RSA root gives SHA256withRSA, an EC CA gives
		// SHA256withECDSA.
		keySettings(page(0), "RSA", "1024", sha256With(issuer));
		finish();
	}

	/** The CRL wizard's first page, filled in. */
	protected void fillFrontPage(ICaCertificate issuer, String password, String type, String fileName) throws Exception {
		open(new CRLWizard());
		type(page(0), "textFilename", fileName);
		// Issuer combo items are decimal serial numbers.
		select(page(0), "comboIssuer", issuer.getCertificate().getSerialNumber().toString());
		type(page(0), "textPassword", password);
		select(page(0), "comboCRLType", type);
	}

	/** Moves the certificate of that serial to the revoked list with that reason. */
	protected void revoke(BigInteger serial, String reason) throws Exception {
		// The left list is selected by the serial's decimal text, and ">" then moves the selection
		// with the reason chosen in comboReason.
		org.eclipse.swt.widgets.List valid = widget(page(1), "listCertificates");
		valid.setSelection(new String[] { serial.toString() });
		valid.notifyListeners(SWT.Selection, new Event());
		select(page(1), "comboReason", reason);
		press(page(1), ">");
	}

	protected void issuer(IWizardPage page, ICertificate issuer, String password) throws Exception {
		select(page, "comboIssuer", issuer.getCertificate().getSerialNumber().toString());
		type(page, "textIssuerPassword", password);
	}

	protected void keySettings(IWizardPage page, String algorithm, String length, String signature) throws Exception {
		select(page, "comboKeyAlgorithm", algorithm);
		select(page, "comboKeyLength", length);
		select(page, "comboSignatureAlgorithm", signature);
		// Both PKCS#12 fields get the same text; a mismatch leaves the page incomplete, as
		// testFinishNeedsEveryFieldAndMatchingPasswords shows.
		type(page, "textPKCS12Password", PASSWORD);
		type(page, "textPKCS12Password2", PASSWORD);
	}

	protected void subject(IWizardPage page, String commonName) throws Exception {
		type(page, "textCommonName", commonName);
		type(page, "textOrganisationalUnit", "IT");
		type(page, "textOrganisation", "Eldelio");
		select(page, "comboCountry", "DE");
	}

	/** The SHA-256 signature that the certificate's key makes. */
	private static String sha256With(ICertificate cert) {
		String key = cert.getCertificate().getPublicKey().getAlgorithm();
		// Maps the JCA key algorithm to a signature name: "RSA" gives SHA256withRSA, "EC" gives
		// SHA256withECDSA, "DSA" gives SHA256withDSA.
		return "SHA256with" + ("EC".equals(key) ? "ECDSA" : key);
	}

	/** Signs with the private key from the PKCS#12 file and verifies with the certificate. */
	protected static void assertKeyPair(ICertificate cert, String password) throws GeneralSecurityException {
		// The same three bytes are signed with the private key behind the password and verified
		// with the certificate's public key, so it passes only when the two keys belong together.
		Signature signature = Signature.getInstance(sha256With(cert));
		signature.initSign(cert.getKeyPair(password).getPrivate());
		signature.update(new byte[] { 1, 2, 3 });
		byte[] signed = signature.sign();
		signature.initVerify(cert.getCertificate().getPublicKey());
		signature.update(new byte[] { 1, 2, 3 });
		assertTrue(signature.verify(signed));
	}
}
