/*
 * First page of the CRL wizard: it builds controls for filename, issuer, password, CRL type and
 * start date, and writes their values into the CRLJobDescription it shares with the wizard. Each
 * listener updates flags and then calls checkFinished, which copies all values into the
 * description and marks the page complete only once the filename, type, issuer and password flags
 * are all set. The date combos set no flag; they keep calendarStart in step with the chosen day,
 * month and year.
 */
package eldelio.wizards;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import eldelio.crypto.KeyStoreProvider;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class CRLWizardFrontPage extends WizardPage {

	private CRLJobDescription jobdescription;
	private Text textFilename;
	private Combo comboIssuer;
	private Combo comboCRLType;
	/**
	 * These four flags are the only gate in checkFinished; each starts false and is set by the
	 * listener on its field, so the page stays incomplete until every field has been touched.
	 */
	private boolean fileNameSet = false;
	private boolean issuerSet = false;
	private boolean typeSet = false;
	private boolean passwordSet = false;
	private Combo comboDayStart;
	private Combo comboYearStart;
	private Combo comboMonthStart;
	private final String[] Months = { "January", "February", "March", "April",
			"May", "June", "July", "August", "September", "October",
			"November", "December" };
	/**
	 * checkFinished hands this same object to the job description as its next-update date, so
	 * later date changes also alter the stored value.
	 */
	private GregorianCalendar calendarStart;
	private Text textPassword;

	protected CRLWizardFrontPage(String pageName) {
		super(pageName);
	}

	protected CRLWizardFrontPage(String name, CRLJobDescription description) {
		super(name);
		this.jobdescription = description;
		setTitle("Create CRL Wizard 1/2");
		setDescription("Use this Wizard to create a CRL");
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout(1, false));

		Group groupFilename = new Group(composite, SWT.NULL);
		groupFilename.setLayout(new GridLayout(2, false));
		groupFilename.setText("Filename");
		groupFilename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label labelFilename = new Label(groupFilename, SWT.NULL);
		labelFilename.setText("Filename:");

		Composite compositeTextFilename = new Composite(groupFilename, SWT.NULL);
		compositeTextFilename.setLayout(new GridLayout(1, false));
		compositeTextFilename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		textFilename = new Text(compositeTextFilename, SWT.BORDER);
		textFilename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Group groupCRLSettings = new Group(composite, SWT.NULL);
		groupCRLSettings.setLayout(new GridLayout(2, false));
		groupCRLSettings.setText("CRL Settings");
		groupCRLSettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label labelIssuer = new Label(groupCRLSettings, SWT.NULL);
		labelIssuer.setText("Issuer:");

		Composite composite1 = new Composite(groupCRLSettings, SWT.NULL);
		composite1.setLayout(new GridLayout(1, false));
		composite1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		comboIssuer = new Combo(composite1, SWT.READ_ONLY);
		comboIssuer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// start load root certificate selections

		// lists the serial numbers of all CA certificates

		List<BigInteger> serials = KeyStoreProvider.getInstance()
				.getCaCertificateSerials();
		// Items are the CA serials as decimal text; checkFinished parses the chosen text back with
		// new BigInteger to look the certificate up.
		for (int i = 0; i < serials.size(); i++) {
			comboIssuer.add(serials.get(i).toString());
		}

		// issuer password
		Label labelPassword = new Label(groupCRLSettings, SWT.NULL);
		labelPassword.setText("Issuer Password:");

		Composite compositePassword = new Composite(groupCRLSettings, SWT.NULL);
		compositePassword.setLayout(new GridLayout(1, false));
		compositePassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		textPassword = new Text(compositePassword, SWT.PASSWORD);
		textPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label labelCRLType = new Label(groupCRLSettings, SWT.NULL);
		labelCRLType.setText("CRL Type:");

		Composite composite2 = new Composite(groupCRLSettings, SWT.NULL);
		composite2.setLayout(new GridLayout(1, false));
		composite2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		comboCRLType = new Combo(composite2, SWT.READ_ONLY);
		comboCRLType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comboCRLType.add("CRL");
		// checkFinished maps the exact text "Delta-CRL" to DELTACRL and anything else to CRL, so
		// renaming this item changes the type that is chosen.
		comboCRLType.add("Delta-CRL");

		Group groupValidityPeriod = new Group(composite, SWT.NULL);
		groupValidityPeriod.setLayout(new GridLayout(6, false));
		groupValidityPeriod.setText("Validity Period");
		groupValidityPeriod.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label labelDayStart = new Label(groupValidityPeriod, SWT.NULL);
		labelDayStart.setText("Not Before: Day:");

		comboDayStart = new Combo(groupValidityPeriod, SWT.READ_ONLY);
		comboDayStart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label labelMonthStart = new Label(groupValidityPeriod, SWT.NULL);
		labelMonthStart.setText("Month:");

		comboMonthStart = new Combo(groupValidityPeriod, SWT.READ_ONLY);
		comboMonthStart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label labelYearStart = new Label(groupValidityPeriod, SWT.NULL);
		labelYearStart.setText("Year:");

		comboYearStart = new Combo(groupValidityPeriod, SWT.READ_ONLY);
		comboYearStart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Must run after the three date combos exist, because it fills them and creates
		// calendarStart, which the date listener then writes into.
		initCalendar();

		SelectionListener DateCheckListener = new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {

				// The month index is 0-based like Calendar.MONTH; the day is the selection index
				// plus one because the day items start at 1; the year is parsed from its item
				// text.
				int month_start = comboMonthStart.getSelectionIndex();
				int year_start = new Integer(comboYearStart.getText());
				int day_start = comboDayStart.getSelectionIndex() + 1;

				GregorianCalendar tempcal = new GregorianCalendar();
				// Day is set to 1 before month and year so the temporary calendar cannot spill
				// into the following month when today is the 31st; getActualMaximum then reports
				// the chosen month's length, for example 29 for February 2024.
				tempcal.set(Calendar.DAY_OF_MONTH, 1);
				tempcal.set(Calendar.MONTH, month_start);
				tempcal.set(Calendar.YEAR, year_start);

				// dynamically adjust selectable days of month in combo
				int max_day = tempcal.getActualMaximum(Calendar.DAY_OF_MONTH);
				// Rebuilding the items clears the selection, so the old day was read beforehand
				// and is reselected below.
				comboDayStart.removeAll();
				for (int i = 1; i < max_day + 1; i++) {
					comboDayStart.add(Integer.valueOf(i).toString());
				}

				// correct invalid day i.e. 31.02. -> 28.02
				if (day_start > max_day) {
					day_start = max_day;
					comboDayStart.select(max_day - 1);
				} else {
					comboDayStart.select(day_start - 1);
				}

				// set date in calendar
				calendarStart.set(year_start, month_start, day_start);

				// activate control

				checkFinished();

			}
		};

		// One listener serves all three date combos, so any change clamps the day again and
		// rewrites calendarStart.
		comboDayStart.addSelectionListener(DateCheckListener);
		comboMonthStart.addSelectionListener(DateCheckListener);
		comboYearStart.addSelectionListener(DateCheckListener);

		// Runs on every key release in either text field and recomputes both flags; the password
		// check runs second, so its message, or null, is what the page finally shows.
		Listener textBoxListener = new Listener() {
			@Override
			public void handleEvent(Event event) {

				String filename = textFilename.getText();

				if (!filename.equals("")) {
					setErrorMessage(null);
					fileNameSet = true;
				} else {
					setErrorMessage("Please insert a Filename!");
					fileNameSet = false;
				}

				if (!textPassword.getText().equals("")) {
					setErrorMessage(null);
					passwordSet = true;
				} else {
					setErrorMessage("Please insert the Issuer PKCS#12 Password!");
					passwordSet = false;
				}

				checkFinished();

			}
		};

		// Shared by the type and issuer combos; this listener only ever sets these flags, never
		// clears them.
		SelectionListener ComboSelectionListener = new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (comboCRLType.getText() != "")
					typeSet = true;
				if (comboIssuer.getText() != "")
					issuerSet = true;

				checkFinished();
			}
		};

		comboCRLType.addSelectionListener(ComboSelectionListener);
		comboIssuer.addSelectionListener(ComboSelectionListener);

		textFilename.addListener(SWT.KeyUp, textBoxListener);
		textPassword.addListener(SWT.KeyUp, textBoxListener);

		setControl(composite);

	}

	/**
	 * initializes the GregorianCalendar, days of the month and years for the
	 * start date
	 * 
	 */
	public void initCalendar() {

		calendarStart = new GregorianCalendar();
		// Moves the calendar one month past today before its fields are read, so the preselected
		// start date lies a month ahead: on 15 March 2024 it preselects 15 April 2024, and
		// December rolls over to January of the next year.
		calendarStart.set(Calendar.MONTH, calendarStart
				.get(Calendar.MONTH) + 1);
		int currentYear = calendarStart.get(Calendar.YEAR);
		int currentMonth = calendarStart.get(Calendar.MONTH);
		int currentDay = calendarStart.get(Calendar.DAY_OF_MONTH);

		comboMonthStart.setItems(Months);
		comboMonthStart.select(currentMonth);

		// Forty years, from twenty before to nineteen after currentYear, so index 20 below is
		// currentYear itself; for 2024 the items run from 2004 to 2043.
		for (int i = currentYear - 20; i < currentYear + 20; i++) {
			comboYearStart.add(Integer.valueOf(i).toString());
		}
		comboYearStart.select(20);

		int maxDaysStart = calendarStart.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 1; i < maxDaysStart + 1; i++) {
			comboDayStart.add(Integer.valueOf(i).toString());
		}
		comboDayStart.select(currentDay - 1);


	}

	/**
	 * Copies every field into the shared description only when all four flags hold; otherwise it
	 * only marks the page incomplete and leaves values copied earlier in place.
	 */
	private void checkFinished() {
		if (fileNameSet && typeSet && issuerSet && passwordSet) {
			// set data to jobDescription
			jobdescription.setFileName(textFilename.getText());
			jobdescription.setIssuerPassword(textPassword.getText());
			// The issuer is looked up by the serial parsed from the combo text; CRLWizard later
			// uses this issuer's serial to test the password.
			jobdescription.setIssuer(KeyStoreProvider.getInstance().getCertificate(new BigInteger(comboIssuer.getText())));
			if(comboCRLType.getText().equals("Delta-CRL"))
			{
				jobdescription.setType(CRLJobDescription.DELTACRL);
			}
			else{
				jobdescription.setType(CRLJobDescription.CRL);
			}
			jobdescription.setNextUpdate(calendarStart);
			setPageComplete(true);
		} else {
			setPageComplete(false);
		}
	}
}
