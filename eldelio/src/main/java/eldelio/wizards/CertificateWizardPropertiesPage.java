/*
 * Builds the second wizard page, where the subject name, validity dates, path length and CRL
 * options of a new certificate are entered and written into the shared CertificateJobDescription.
 * createControl lays out three groups, attaches listeners and calls initCalendar to fill the date
 * combos. The text, country and date listeners each update one validity flag and call
 * checkFinished, which sets page completion and, for non-user jobs, marks the job complete or
 * incomplete. setVisible reruns the path length check against the issuer whenever the page
 * appears. pageComplete copies subject, validity, CRL settings and, for root and CA jobs, key
 * usage into the job.
 */
package eldelio.wizards;

import codec.x509.X509Certificate;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import eldelio.cert.CertificateJobDescription;
import eldelio.crypto.KeyStoreProvider;
import eldelio.util.CertificateHelper;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class CertificateWizardPropertiesPage extends WizardPage
{
	/**
	 * Job shared with the other wizard pages; its type decides titles, whether the CA group is
	 * shown, and whether checkFinished touches the job's completion state.
	 */
	private CertificateJobDescription certificateJobDescription;
	private Text textCommonName,textOrganisationalUnit,textOrganisation;
	private Combo comboCountry,comboDayStart,comboYearStart,comboMonthStart,comboYearEnd,comboMonthEnd,comboDayEnd;
	private Spinner spinnerPathLength;
	/**
	 * Created by initCalendar and changed in place by the date listener, so the date combos must
	 * not fire before initCalendar has run.
	 */
	private GregorianCalendar calendarStart,calendarEnd;
	
	/**
	 * Gate flags combined in checkFinished; the three text flags start false, so the page stays
	 * incomplete until the user has typed into every text field.
	 */
	private boolean commonNameSet 			= false;
	private boolean OrganisationUnitSet 	= false;
	private boolean OrganisationSet			= false;
	private boolean CountrySelected			= false;
	private boolean datesValid				= true;
	private boolean pathLengthValid			= true;
	
	/**
	 * Index order matches Calendar.MONTH (0 is January), so a combo selection index can be passed
	 * straight to Calendar.set.
	 */
	final private String[] Months = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};
	
	private Button buttonCRL,buttonNoCRL;
	
	private Text textCRLDistributionPoint;
	
	/**
	 * Any type other than CA or USER gets the root title, so an unknown type is shown as a root
	 * job.
	 */
	protected CertificateWizardPropertiesPage(String pageName,CertificateJobDescription data)
	{
		super(pageName);
		certificateJobDescription = data;
	
	  	int type = certificateJobDescription.getType();
    	if(type == CertificateJobDescription.CA)
    	{
  		  setTitle("Create new CA Certificate 2/2");
  		  setDescription("Use this Wizard to create a new CA Certificate");
    	}
    	else if(type == CertificateJobDescription.USER)
    	{
    	  setTitle("Create new User Certificate 2/3");
    	  setDescription("Use this Wizard to create a new User Certificate");
    	}
    	else
    	{
    	  setTitle("Create new Root Certificate 2/2");
    	  setDescription("Use this Wizard to create a new Root Certificate");
    	}
	}
	
	public void createControl(Composite parent) 
	{	
		// Begin top UI composite	
	    Composite composite = new Composite(parent, SWT.NONE);
	    GridLayout gl = new GridLayout(1, false);
	    composite.setLayout(gl);
	
	    //
	    // Create subject data group box
	    //
	    Group groupSubjectInformation    = new Group(composite, SWT.NONE);
	    groupSubjectInformation.setLayout(new GridLayout(2, false));
	    groupSubjectInformation.setText("Subject Information");
	    groupSubjectInformation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    Label labelCommonName			 = new Label(groupSubjectInformation,SWT.NONE);
	    labelCommonName.setText("Common Name:");
	    textCommonName 					 = new Text(groupSubjectInformation,SWT.BORDER);
	    textCommonName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    Label labelOrganisationalUnit	 = new Label(groupSubjectInformation,SWT.NONE);
	    labelOrganisationalUnit.setText("Organisational Unit:");
	    textOrganisationalUnit 			 = new Text(groupSubjectInformation,SWT.BORDER);
	    textOrganisationalUnit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    Label labelOrganisation			 = new Label(groupSubjectInformation,SWT.NONE);
	    labelOrganisation.setText("Organisation:");
	    textOrganisation				 = new Text(groupSubjectInformation,SWT.BORDER);
	    textOrganisation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	    Label labelCountry				 = new Label(groupSubjectInformation,SWT.NONE);
	    labelCountry.setText("Country:");
	    
	    // Read-only, so the text is always one of the ISO codes added below.
	    comboCountry					 = new Combo(groupSubjectInformation,SWT.READ_ONLY);
	    comboCountry.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    String[] loc = Locale.getISOCountries();
	    String defCountry = Locale.getDefault().getCountry();

	    // Stays 55 when the default locale's country is not among the ISO codes, otherwise becomes
	    // the index of that country.
	    int index = 55;
	    for (int i = 0; i<loc.length;i++)
	    {
	    	comboCountry.add(loc[i]);
	        if(loc[i].equals(defCountry)) index=i;
	    }
	    // Set here because a country is preselected, so the user never has to touch this combo.
	    CountrySelected = true;
	    comboCountry.select(index);
	    //
	    // Create Validity Period group box
	    //
	    Group groupValidityPeriod = new Group(composite,SWT.NONE);
	    groupValidityPeriod.setLayout(new GridLayout(6,false));
	    groupValidityPeriod.setText("Validity Period");
	    groupValidityPeriod.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    Label labelDayStart = new Label(groupValidityPeriod,SWT.NONE);
	    labelDayStart.setText("Not Before: Day:");
	    comboDayStart = new Combo(groupValidityPeriod,SWT.READ_ONLY);
	    comboDayStart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    Label labelMonthStart = new Label(groupValidityPeriod,SWT.NONE);
	    labelMonthStart.setText("Month:");	    
	    comboMonthStart = new Combo(groupValidityPeriod, SWT.READ_ONLY);
	    comboMonthStart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    Label labelYearStart = new Label(groupValidityPeriod,SWT.NONE);
	    labelYearStart.setText("Year:");
	    comboYearStart = new Combo(groupValidityPeriod,SWT.READ_ONLY);
	    comboYearStart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    Label labelDayEnd = new Label(groupValidityPeriod,SWT.NONE);
	    labelDayEnd.setText("Not After: Day:");
	    comboDayEnd = new Combo(groupValidityPeriod,SWT.READ_ONLY);
	    comboDayEnd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    Label labelMonthEnd = new Label(groupValidityPeriod,SWT.NONE);
	    labelMonthEnd.setText("Month:");
	    comboMonthEnd = new Combo(groupValidityPeriod, SWT.READ_ONLY);
	    comboMonthEnd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    Label labelYearEnd = new Label(groupValidityPeriod,SWT.NONE);
	    labelYearEnd.setText("Year:");
	    comboYearEnd = new Combo(groupValidityPeriod,SWT.READ_ONLY);
	    comboYearEnd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    //
	    // Create CA Information group box
	    //
	    Group groupCA = new Group(composite,SWT.NONE);
	    groupCA.setLayout(new GridLayout(2,false));
	    groupCA.setText("CA Information");
	    groupCA.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    Label labelCA = new Label(groupCA,SWT.NONE);
	    labelCA.setText("Path Length:");
	    
	    // Allowed range is 0 to 100 with a default of 1; the value is checked against the issuer's
	    // limit in pathLengthListener.
	    spinnerPathLength = new Spinner(groupCA,SWT.BORDER);
	    spinnerPathLength.setLayoutData(new GridData());
	    spinnerPathLength.setMinimum(0);
	    spinnerPathLength.setMaximum(100);
	    spinnerPathLength.setSelection(1);
	    
	    Label labelCRL = new Label(groupCA,SWT.NONE);
	    labelCRL.setText("Use for CRL Signing:");
	    
	    buttonCRL 	= new Button(groupCA,SWT.RADIO);
	    // empty cell so the "No" button lines up under "Yes"
	    new Label(groupCA,SWT.NONE);
	    buttonNoCRL = new Button(groupCA,SWT.RADIO);
	    buttonCRL.setText("Yes");
	    buttonNoCRL.setText("No");

	    Label labelCRLDistributionPoint = new Label(groupCA,SWT.NONE);
	    labelCRLDistributionPoint.setText("CRL Distribution Point:");
	    
	    textCRLDistributionPoint = new Text(groupCA,SWT.BORDER);
	    textCRLDistributionPoint.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	    // User jobs hide the CA group, so pageComplete then reads the defaults: No selected, path
	    // length 1, empty distribution point.
	    if(certificateJobDescription.getType() == CertificateJobDescription.USER)
	    	groupCA.setVisible(false);
	    
	    SelectionListener ComboSelectionListener = new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e) {}
			
			public void widgetSelected(SelectionEvent e) 
			{
				// Marks the country as chosen on any selection and rechecks completion.
				if(comboCountry.getText() != null)
					CountrySelected = true;
				
				checkFinished();
			}
		};
		
		Listener organisationListener = new Listener()
		{
			public void handleEvent(Event e) 
			{
				// The page has a single error slot, so a valid entry here clears a message another
				// field may still need; the next failing listener sets it again.
				String organisation = textOrganisation.getText();
				if(organisation.equals(""))
				{
					setErrorMessage("Please provide an Organisation!");
					OrganisationSet = false;
				}
				else
				{	
					setErrorMessage(null);
					OrganisationSet = true;
				}			
				checkFinished();
			}
		};
		
		Listener organisationalUnitListener = new Listener()
		{
			public void handleEvent(Event e) 
			{
				String organisationalUnit = textOrganisationalUnit.getText();
				if(organisationalUnit.equals(""))
				{
					setErrorMessage("Please provide an Organisational Unit!");
					OrganisationUnitSet = false;
				}
				else
				{	
					setErrorMessage(null);
					OrganisationUnitSet = true;
				}			
				checkFinished();
			}
		};
		
		Listener commonNameListener = new Listener()
		{
			public void handleEvent(Event e) 
			{
				String commonName = textCommonName.getText();
				if(commonName.equals(""))
				{
					setErrorMessage("Please provide a Common Name!");
					commonNameSet = false;
				}
				else
				{
					setErrorMessage(null);
					commonNameSet = true;					
				}

				checkFinished();
			}
		};	
		
		// Rebuilds the day lists from the chosen month and year, clamps the day, stores both dates
		// and checks that start is before end.
		SelectionListener DateCheckListener = new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e) {}
		
			public void widgetSelected(SelectionEvent e)
			{
			   int month_start = comboMonthStart.getSelectionIndex();
			   // Year combos hold only numeric strings added by initCalendar, so the parse does
			   // not fail.
			   int year_start  = new Integer(comboYearStart.getText()).intValue();
			   int day_start   = comboDayStart.getSelectionIndex()+1;
			   
			   int month_end   = comboMonthEnd.getSelectionIndex();
			   int year_end    = new Integer(comboYearEnd.getText()).intValue();
			   int day_end     = comboDayEnd.getSelectionIndex()+1;
			   
			   GregorianCalendar tempcal = new GregorianCalendar();

			   // The day is reset to 1 before the month changes, so a lenient calendar sitting on
			   // day 31 does not roll into the next month before the maximum is read.
			   tempcal.set(Calendar.DAY_OF_MONTH, 1);
			   tempcal.set(Calendar.MONTH, month_start);
			   tempcal.set(Calendar.YEAR, year_start);

			   int max_day = tempcal.getActualMaximum(Calendar.DAY_OF_MONTH);
			   comboDayStart.removeAll();
			   for(int i = 1; i<max_day+1;i++)
			   {
				   comboDayStart.add((Integer.valueOf(i)).toString());
			   }
			   
			   // Example: start on 31 March, then pick February in a non-leap year; max_day is 28,
			   // so day 28 is selected and stored.
			   if (day_start > max_day)
			   {
				   day_start = max_day;
				   comboDayStart.select(max_day-1);
			   }
			   else
			   {
				   comboDayStart.select(day_start-1);
			   }
			   // Time-of-day fields are kept from when the calendar was created; only year, month
			   // and day change.
			   calendarStart.set(year_start, month_start, day_start);
			   
			   tempcal.set(Calendar.DAY_OF_MONTH, 1);
			   tempcal.set(Calendar.MONTH, month_end);
			   tempcal.set(Calendar.YEAR, year_end);
			   
			   max_day = tempcal.getActualMaximum(Calendar.DAY_OF_MONTH);
			   comboDayEnd.removeAll();
			   for(int i = 1; i<max_day+1;i++)
				   comboDayEnd.add((Integer.valueOf(i)).toString());

			   if (day_end > max_day)
			   {
				   day_end = max_day;
				   comboDayEnd.select(max_day-1);
			   }
			   else
			   {
				   comboDayEnd.select(day_end -1);
			   }
			   
			  	calendarEnd.set(year_end, month_end, day_end);
			  	
			  	// The end must be strictly later; an end before or equal to the start is rejected.
			  	if(!calendarStart.before(calendarEnd))
			  	{
					setErrorMessage("Validity Period Invalid!");
					datesValid = false;
			  	}
			  	else
			  	{
			  		setErrorMessage(null);
					datesValid = true;			  		
			  	}
			  	
				checkFinished();
			}
		};
		
		SelectionListener CRLListener = new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e) {}
			
			public void widgetSelected(SelectionEvent e)
			{
				if(buttonCRL.getSelection())
				{
					textCRLDistributionPoint.setEnabled(true);
				}
				else
				{
					textCRLDistributionPoint.setEnabled(false);
				}
			}
		};
		
		SelectionListener pathLengthListener = new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e) {}
			
			// Resets to valid first, so for root and user jobs the flag always ends up true
			// without calling checkFinished.
			public void widgetSelected(SelectionEvent e)
			{
				setErrorMessage(null);
				pathLengthValid = true;

				X509Certificate issuer  = null;
				CertificateHelper helper = null;
				
				if(certificateJobDescription.getType() != CertificateJobDescription.ROOT)
				{
					// The issuer is looked up by its serial, parsed as a decimal number from the
					// job's issuer string; root jobs have no issuer and skip this.
					issuer = KeyStoreProvider.getInstance().getCertificate(new BigInteger(certificateJobDescription.getIssuer())).getCertificate();
					helper = new CertificateHelper(issuer);
				}
				
				if(certificateJobDescription.getType() == CertificateJobDescription.CA)
				{	
					// A new CA's path length must be below its issuer's. Example: issuer limit 2
					// allows 0 or 1 here, while 2 or more fails.
					if(spinnerPathLength.getSelection() >= (new Integer(helper.getPathLength())).intValue())
					{
						setErrorMessage("Path Length Limit reached!");
						pathLengthValid = false;
						checkFinished();
						return;						
					}	
					
					setErrorMessage(null);
					pathLengthValid = true;
					checkFinished();
				}
			}
		};	
		
		buttonCRL.addSelectionListener(CRLListener);
		// Both radios share the listener, since SWT sends a selection event to the button being
		// deselected as well.
		buttonNoCRL.addSelectionListener(CRLListener);		
		comboDayStart.addSelectionListener(DateCheckListener);
		comboMonthStart.addSelectionListener(DateCheckListener);
		comboYearStart.addSelectionListener(DateCheckListener);
		comboDayEnd.addSelectionListener(DateCheckListener);
		comboMonthEnd.addSelectionListener(DateCheckListener);
		comboYearEnd.addSelectionListener(DateCheckListener);
		comboCountry.addSelectionListener(ComboSelectionListener);
	    textOrganisation.addListener(SWT.KeyUp, organisationListener);
	    textOrganisationalUnit.addListener(SWT.KeyUp, organisationalUnitListener);
	    textCommonName.addListener(SWT.KeyUp, commonNameListener);
	    spinnerPathLength.addSelectionListener(pathLengthListener);
	    	    
	    // Must follow the listener setup and come before the page is used, because the date
	    // listener dereferences the calendars created there.
	    initCalendar();
	    
	    setControl(composite);
	    // The defaults are set in code and fire no events, so the distribution point is disabled
	    // directly to match No.
	    buttonNoCRL.setSelection(true);
	    textCRLDistributionPoint.setEnabled(false);
	    setPageComplete(false);	    
	}
	
	/**
	 * Fills the month, year and day combos with today as the start and the same date one year
	 * later as the end.
	 */
	public void initCalendar()
	{
		calendarStart = new GregorianCalendar();
		calendarEnd = new GregorianCalendar();

		int currentYear = calendarStart.get(GregorianCalendar.YEAR);
		int currentMonth = calendarStart.get(GregorianCalendar.MONTH);
		int currentDay = calendarStart.get(GregorianCalendar.DAY_OF_MONTH);
		
		// With a lenient calendar, 29 February moves to 1 March of the next year, so the end month
		// and day are read back from calendarEnd rather than reused from today.
		calendarEnd.set(Calendar.YEAR, currentYear + 1);
		int nextYearMonth = calendarEnd.get(Calendar.MONTH);
		
		comboMonthStart.setItems(Months);
		comboMonthEnd.setItems(Months);
		
		comboMonthStart.select(currentMonth);
		comboMonthEnd.select(nextYearMonth);
		
		// fill the year combo box with years
		// from 20 years before current year to 20 years after
		for (int i=(currentYear-20); i<(currentYear+20);i++)
		{
			// Forty years are added: if the current year is Y, the items run from Y-20 to Y+19, so
			// index 20 is Y and index 21 is Y+1.
			comboYearStart.add((Integer.valueOf(i)).toString());
			comboYearEnd.add((Integer.valueOf(i)).toString());
		}
		
		// make the current year the default selection
		comboYearStart.select(20);
		comboYearEnd.select(21);
		
		// fill the day comboboxes
		// with the days of the current month/year
		int maxDaysStart = calendarStart.getActualMaximum(Calendar.DAY_OF_MONTH);
		int maxDaysEnd = calendarEnd.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		for (int i=1; i<maxDaysStart+1;i++)
		{
		comboDayStart.add((Integer.valueOf(i)).toString());
		}
		
		for (int i=1; i<maxDaysEnd+1;i++)
		{
		comboDayEnd.add((Integer.valueOf(i)).toString());
		}
		
		// make the current day the default selection
		comboDayStart.select(currentDay-1);
		comboDayEnd.select(calendarEnd.get(Calendar.DAY_OF_MONTH) - 1);		
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// The spinner's value, the default included, is checked against the issuer chosen on the
		// front page.
		if(visible)
			spinnerPathLength.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Subject order is common name, organisational unit, organisation, country code.
	 */
	public void pageComplete()
	{
		String[] subject = {this.textCommonName.getText(),this.textOrganisationalUnit.getText(),
							this.textOrganisation.getText(),this.comboCountry.getText()};
		certificateJobDescription.setSubject(subject);
		

		GregorianCalendar[] calendar = {calendarStart, calendarEnd}; 
		certificateJobDescription.setValidityPeriod(calendar);

		certificateJobDescription.setCRL(buttonCRL.getSelection(), spinnerPathLength.getSelection(), textCRLDistributionPoint.getText());
			
			// Only root and CA jobs get key usage set here, using getCertificateType rather than
			// getType.
			if((certificateJobDescription.getCertificateType() == CertificateJobDescription.ROOT) ||
			   (certificateJobDescription.getCertificateType() == CertificateJobDescription.CA))
			{
				// Nine entries follow the nine named bits of the X.509 KeyUsage extension in
				// order, so only certificate signing and, optionally, CRL signing are set.
				boolean[] b = new boolean[9];

				b[0] = false;
				b[1] = false;
				b[2] = false;
				b[3] = false;
				b[4] = false;
				b[5] = true;				// this bit is keyCertSign
				b[6] = buttonCRL.getSelection();	// this bit is cRLSign
				b[7] = false;
				b[8] = false;
		
				certificateJobDescription.setKeyUsage(b);
			}
	}
	
	/**
	 * Page completion needs all six flags; for user jobs only the page flag changes, so later
	 * pages decide when the job is complete.
	 */
	private void checkFinished()
	{
		if(commonNameSet && OrganisationSet && OrganisationUnitSet && CountrySelected && datesValid && pathLengthValid)
		{
			if(certificateJobDescription.getType() != CertificateJobDescription.USER)		// This check is need because for User certificates
																			// the complete button isn't the finish button
				certificateJobDescription.setComplete();
			setPageComplete(true);
		}
		else
		{
			if(certificateJobDescription.getType() != CertificateJobDescription.USER)		// This check is need because for User certificates
																			// the complete button isn't the finish button
				certificateJobDescription.setInComplete();		
			setPageComplete(false);
		}
	}
}
