/*
 * Builds the screen that shows one calculated number for the menu item passed in the fragment
 * arguments, along with a plain-text copy of it that can be shared. onCreateView reads the item,
 * fills the result layout from the active profile, and sets up the share intent; if the item is
 * missing it shows the error layout instead. The share menu entry is added only when that intent
 * exists. Each onResume picks a random menu id for the proposal button, and onClick later opens
 * that id.
 */
package ru.dordelia.fatesecrets;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import ru.dordelia.fatesecrets.justifiedtextview.JustifiedTextView;
import ru.dordelia.fatesecrets.mainmenu.MainMenu;
import ru.dordelia.fatesecrets.utils.AppUtils;
import ru.dordelia.fatesecrets.utils.DatePicker;

public class ResultFragment extends Fragment implements View.OnClickListener
{
	/**
	 * The view fields are set only when a menu item was found; with the error layout they stay
	 * null.
	 */
	protected TextView titleView = null;
	protected TextView numberView = null;
	protected TextView percentView = null;
	protected TextView param1View = null;
	protected TextView param2View = null;
	/**
	 * A null value here tells onResume that the error layout is showing.
	 */
	protected Button proposalButton = null;
	protected JustifiedTextView descriptionView = null;
	/**
	 * Built once in onCreateView and sent to the chooser when the share menu entry is picked; it
	 * stays null on the error path.
	 */
	private Intent shareIntent = null;
	/**
	 * Static, so every instance of this fragment draws from one generator.
	 */
	private static final Random random = new Random();
	/**
	 * The menu id chosen in onResume, which the proposal button opens in onClick.
	 */
	private int itemIndex; 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Asks for onCreateOptionsMenu callbacks so that the share entry can be added, and shows
		// the up arrow in the host activity's action bar.
		setHasOptionsMenu(true);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Taken from the arguments under "main_menu_item"; its identifier picks the switch branch
	 * below.
	 */
	private MainMenu menuItem = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The error layout is the default return value and is replaced only when a menu item is
		// present; getArguments() must not be null here.
		View res = inflater.inflate(R.layout.error, container, false);
		menuItem = getArguments().getParcelable("main_menu_item");
		if (menuItem == null)
		{
			// Reports the problem and asks the host activity for dialog 1000, but only if the
			// fragment is still attached.
			AppUtils.reportError("Main menu item is null");
			MainActivity activity = (MainActivity)getActivity();
			if (activity != null)
				activity.presentDialog(1000);
		}
		else
		{
			final int identifier =  menuItem.getIdentifier();
			StringBuilder result = new StringBuilder();
			// The platform line separator joins every line of the share text.
			String separator = System.getProperty("line.separator");
			CharSequence menuTitle = menuItem.getLocalizedTitle(getActivity());
			// Both the description and the number come from the active profile, looked up by the
			// same identifier.
			String descriptionText = FSApplication.getActiveProfile().getNumberTitle(identifier); 
			String number = String.valueOf(FSApplication.getActiveProfile().getNumberRate(identifier));
			res = inflater.inflate(R.layout.show_result, container, false);
			getActivity().setTitle(R.string.result);
			titleView = (TextView) res.findViewById(R.id.textViewTitle);
			titleView.setText(menuTitle);
			descriptionView = (JustifiedTextView) res.findViewById(R.id.textViewResultDesc);
			descriptionView.setText(descriptionText);
			numberView = (TextView) res.findViewById(R.id.textViewNumber);
			// getDimension gives pixels as a float, and the cast drops the fraction; for example,
			// a margin of 16 gives 32 pixels of padding on each side of the number in every branch
			// except the compatibility ones.
			int defaultMargin = (int)getActivity().getResources().getDimension(R.dimen.activity_vertical_margin);
			percentView = (TextView) res.findViewById(R.id.textViewPercent);
			param1View = (TextView) res.findViewById(R.id.textViewParam1);
			param2View = (TextView) res.findViewById(R.id.textViewParam2);
			proposalButton = (Button)res.findViewById(R.id.buttonProposal);
			proposalButton.setOnClickListener(this);
		    		  	    
		    // Each branch fills the number and up to two parameter lines on screen, then writes a
		    // matching header into the share text; an identifier outside 0 to 11 leaves the views
		    // as inflated and adds no header.
		    switch (identifier) 
		    {
		    	case 0:
		    	{
		    		numberView.setText(number);
		    		numberView.setPadding(2*defaultMargin, 0, 2*defaultMargin, 0);
		    		percentView.setVisibility(View.GONE);
			  		// Without a birth date both the shown line and the shared birthday line are
			  		// empty.
			  		Date date = FSApplication.getActiveProfile().getBirthDate();
		    		String dateText = "";
		    		if (date != null)
		    		{
		    			dateText = DateFormat.getLongDateFormat(getActivity()).format(date);
		    		}
		    		param1View.setText(dateText);
		    		param2View.setVisibility(View.GONE);
		    		result.append(menuTitle).append(separator).
		    			   append(getString(R.string.number)).append(": ").append(number).append(separator).
		    			   append(getString(R.string.birthday)).append(": ").append(dateText).append(separator);
		    		break;
		    	}
		    	case 1:
		    	case 2:
		    	{
		    		numberView.setText(number);
		    		numberView.setPadding(2*defaultMargin, 0, 2*defaultMargin, 0);
		    		percentView.setVisibility(View.GONE);
		    		String name = FSApplication.getActiveProfile().getFullName();
		    		param1View.setText(name);
		    		// Name lines can wrap to three lines here; the compatibility branch limits
		    		// them to one.
		    		param1View.setMaxLines(3);
		    		param2View.setVisibility(View.GONE);
		    		result.append(menuTitle).append(separator).
		    			   append(getString(R.string.number)).append(": ").append(number).append(separator).
		    			   append(getString(R.string.name)).append(": ").append(name).append(separator);	    			   
		    		break;
		    	}
		    	case 3:
		    	{
		    		numberView.setText(number);
		    		numberView.setPadding(2*defaultMargin, 0, 2*defaultMargin, 0);
		    		percentView.setVisibility(View.GONE);
		    		String name = FSApplication.getActiveProfile().getFullName();
		    		param1View.setText(name);
		    		Date date = FSApplication.getActiveProfile().getBirthDate();
		    		String dateText = "";
		    		if (date != null)
		    		{
		    			// Formatted by the project's DatePicker helper with style 1, unlike the
		    			// long system format used in other branches.
		    			dateText = DatePicker.formatDate(getActivity(), date, 1);
		    		}
		    		param2View.setText(dateText);
		    		result.append(menuTitle).append(separator).
		    			   append(getString(R.string.number)).append(": ").append(number).append(separator).
		    			   append(getString(R.string.name)).append(": ").append(name).append(separator).
		    			   append(dateText).append(separator);
		    		break;
		    	}
		    	case 4:
		    	{
		    		numberView.setText(number);
		    		numberView.setPadding(2*defaultMargin, 0, 2*defaultMargin, 0);
		    		percentView.setVisibility(View.GONE);
		    		// The lesson number indexes the intervals array directly, so it must lie
		    		// within that array or an exception is thrown.
		    		int index = FSApplication.getActiveProfile().getLessonNumber();
		    		String[] intervals = getResources().getStringArray(R.array.intervals);
		    		param1View.setText(intervals[index]);
		    		Date date = FSApplication.getActiveProfile().getBirthDate();
		    		String dateText = "";
		    		if (date != null)
		    		{
		    			dateText = DateFormat.getLongDateFormat(getActivity()).format(date);
		    		}
		    		param2View.setText(dateText);
		    		result.append(menuTitle).append(separator).
		    			   append(getString(R.string.number)).append(": ").append(number).append(separator).
		    			   append(getString(R.string.number_of_interval)).append(": ").append(intervals[index]).append(separator).
		    			   append(getString(R.string.birthday)).append(": ").append(dateText).append(separator);
		    		break;
		    	}
		    	case 5:
		    	case 6:
		    	{
		    		// Identifier 5 picks the common title and 6 the business title, and either one
		    		// replaces the menu title set above.
		    		String compatibilityTitle = identifier == 5 ? 
		    				getString(R.string.compatibility_common) : getString(R.string.compatibility_business);
		    		titleView.setText(compatibilityTitle);
		    		numberView.setText(number);
		    		// The number is shown as a percentage, so no extra padding is set, and the
		    		// share line adds a % sign.
		    		percentView.setVisibility(View.VISIBLE);
		    		String name1 = FSApplication.getActiveProfile().getFullName();
		    		param1View.setText(name1);
		    		param1View.setMaxLines(1);
		    		// Shows the profile's own name on the first line and the partner's name on the
		    		// second.
		    		String name2 = FSApplication.getActiveProfile().getPartnerFullName();
		    		param2View.setVisibility(View.VISIBLE);
		    		param2View.setText(name2);
		    		result.append(compatibilityTitle).append(separator).
		    			   append(getString(R.string.Compatibility)).append(": ").append(number).append("%").append(separator).
		    			   append(getString(R.string.name)).append(": ").append(name1).append(separator).
		    			   append(getString(R.string.name)).append(": ").append(name2).append(separator);	    			   
		    		break;
		    	}
		    	case 7:
		    	{
		    		numberView.setText(number);
		    		numberView.setPadding(2*defaultMargin, 0, 2*defaultMargin, 0);
		    		percentView.setVisibility(View.GONE);
		    		param2View.setVisibility(View.GONE);
		    		int level = FSApplication.getActiveProfile().getFloor();
		    		// The floor label is joined on screen just as it is in the share text, e.g.
		    		// "<floor label>: 3".
		    		param1View.setText(getString(R.string.floor) + ": " + String.valueOf(level));
		    		result.append(menuTitle).append(separator).
		  			       append(getString(R.string.number)).append(": ").append(number).append(separator).
			               append(getString(R.string.floor)).append(": ").append(String.valueOf(level)).append(separator);
		    		break;
		    	}
		    	case 8:
		    	{
		    		numberView.setText(number);
		    		numberView.setPadding(2*defaultMargin, 0, 2*defaultMargin, 0);
		    		percentView.setVisibility(View.GONE);
		    		param2View.setVisibility(View.GONE);
		    		// The address builder receives the activity, so it can read resources.
		    		String address = FSApplication.getActiveProfile().getFullAddress(getActivity());
		    		param1View.setText(address);
		    		result.append(menuTitle).append(separator).
			    		   append(getString(R.string.number)).append(": ").append(number).append(separator).
			    		   append(getString(R.string.address)).append(": ").append(address).append(separator);
		    		break;
		    	}    	   		    	
		    	case 9:
		    	{
		    		String name = getString(R.string.forecast_for_year);
		    		titleView.setText(name);
		    		numberView.setText(number);
		    		numberView.setPadding(2*defaultMargin, 0, 2*defaultMargin, 0);
		    		percentView.setVisibility(View.GONE);
		    		// Only the year of the forecast date is used; the birthday is shown as day and
		    		// month without a year.
		    		int year = FSApplication.getActiveProfile().getForecastDateField(Calendar.YEAR);
		    		param1View.setText(getString(R.string.only_year, year));
		    		Date date = FSApplication.getActiveProfile().getBirthDate();
		    		String dateText = "";
		    		Calendar cal = Calendar.getInstance();
		    		if (date != null)
		    		{
		    			cal.setTime(date);
		    			// The day is passed as a number and the month as a long name in the
		    			// default locale, both into the only_day_month format.
		    			dateText = getString(R.string.only_day_month, cal.get(Calendar.DAY_OF_MONTH), 
		    					                                      cal.getDisplayName(Calendar.MONTH, Calendar.LONG, 
		    					                                    		             Locale.getDefault()));
		    		}
		    		param2View.setText(dateText);
		    		result.append(name).append(separator).
		    			   append(getString(R.string.number)).append(": ").append(number).append(separator).
		    			   append(getString(R.string.forecast_for)).append(": ").append(String.valueOf(year)).append(separator).
		    			   append(getString(R.string.birthday)).append(": ").append(dateText).append(separator);
		    		break;
		    	}
		    	case 10:
		    	{
		    		String name = getString(R.string.forecast_for_month);
		    		titleView.setText(name);
		    		numberView.setText(number);
		    		numberView.setPadding(2*defaultMargin, 0, 2*defaultMargin, 0);
		    		percentView.setVisibility(View.GONE);
		    		Calendar cal = Calendar.getInstance();
		    		String dateText = "";
		    		Date date = FSApplication.getActiveProfile().getForecastDate();
		    		// This stays empty without a forecast date, and then the first line shows no
		    		// text. The birthday is read into a fresh calendar so no field of the forecast
		    		// date carries over.
		    		String monthText = "";
		    		if (date != null)
		    		{
		    			cal.setTime(date);
		    			monthText = getString(R.string.only_month_year,
		    									cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()), 
		    					                cal.get(Calendar.YEAR));
		    		}
		    		param1View.setText(monthText);
		    		date = FSApplication.getActiveProfile().getBirthDate();
		    		cal = Calendar.getInstance();
		    		if (date != null)
		    		{
		    			cal.setTime(date);
		    			dateText = getString(R.string.only_day_month, cal.get(Calendar.DAY_OF_MONTH), 
		    					                                      cal.getDisplayName(Calendar.MONTH, Calendar.LONG, 
		    					                                    		             Locale.getDefault()));
		    		}
		    		param2View.setText(dateText);
		    		result.append(name).append(separator).
		    			   append(getString(R.string.number)).append(": ").append(number).append(separator).
		    			   append(getString(R.string.forecast_for)).append(": ").append(monthText).append(separator).
		    			   append(getString(R.string.birthday)).append(": ").append(dateText).append(separator);
		    		break;
		    	}
		    	case 11:
		    	{
		    		String name = getString(R.string.forecast_for_day);
		    		titleView.setText(name);
		    		numberView.setText(number);
		    		numberView.setPadding(2*defaultMargin, 0, 2*defaultMargin, 0);
		    		percentView.setVisibility(View.GONE);
		    		// This stays empty when no forecast date is set, just like the month text in
		    		// the monthly forecast.
		    		String dayText = "";
		    		Date date = FSApplication.getActiveProfile().getForecastDate();
		    		Calendar cal = Calendar.getInstance();		    		
		    		if (date != null)
		    		{
		    			cal.setTime(date);
		    			// The forecast day is shown in the long system date format, while the
		    			// birthday keeps the day and month format.
		    			dayText = DateFormat.getLongDateFormat(getActivity()).format(date);
		    		}
		    		param1View.setText(dayText);
		    		date = FSApplication.getActiveProfile().getBirthDate();
		    		cal = Calendar.getInstance();
		    		String dateText = "";
		    		if (date != null)
		    		{
		    			cal.setTime(date);
		    			dateText = getString(R.string.only_day_month, cal.get(Calendar.DAY_OF_MONTH), 
		    					                                      cal.getDisplayName(Calendar.MONTH, Calendar.LONG, 
		    					                                    		             Locale.getDefault()));
		    		}
		    		param2View.setText(dateText);
		    		result.append(name).append(separator).
		    			   append(getString(R.string.number)).append(": ").append(number).append(separator).
		    			   append(getString(R.string.forecast_for)).append(": ").append(dayText).append(separator).
		    			   append(getString(R.string.birthday)).append(": ").append(dateText).append(separator);
		    		break;
		    	}
		    }
		    // Every branch ends with a separator, so this adds a blank line between the parameter
		    // lines and the description.
		    result.append(separator);
		    result.append(descriptionText).append(separator).append(separator);
		    // After the description come the app name, the store links built from this package's
		    // name, and the social network links, each set apart by a blank line; the last link
		    // has no trailing separator.
		    result.append("© ").append(getString(R.string.app_name)).append(separator).append(separator);
		    result.append(getString(R.string.google_play)).append(separator);
		    result.append("http://play.google.com/store/apps/details?id=").append(getActivity().getPackageName()).
		    				append(separator).append(separator);
		    result.append(getString(R.string.apple_appstore)).append(separator).
		    		append("https://itunes.apple.com/app/idYOUR_APP_ID").
		    				append(separator).append(separator);
		    result.append(getString(R.string.networks)).append(separator).append(separator);
		    result.append(getString(R.string.facebook)).append(separator).
		    		append("https://www.facebook.com/example-page").
		    				append(separator).append(separator);
		    result.append(getString(R.string.odnoklassniki)).append(separator).
		    	   append("http://www.odnoklassniki.ru/group/YOUR_GROUP_ID").
		    				append(separator).append(separator);
		    result.append(getString(R.string.vkontakte)).append(separator).
		    	   append("http://vk.com/YOUR_GROUP_ID");
		    // Runs only on the successful path, so shareIntent stays null whenever the error
		    // layout is showing.
		    prepareShareIntent(result.toString());
		}
		return res;
	}
	
	private void prepareShareIntent(String text)
	{
		// A plain-text ACTION_SEND intent that carries the whole result string as EXTRA_TEXT.
		shareIntent = new Intent();
		shareIntent.setAction(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		shareIntent.setType("text/plain");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		// Without a result there is no text to share.
		if (shareIntent != null)
			menuInflater.inflate(R.menu.share, menu);
		// The base call runs whether or not the share entry was added.
		super.onCreateOptionsMenu(menu, menuInflater);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) 
        {        	
        case R.id.share:
        {
        	// The share entry exists only when shareIntent was built, so it is not null when this
        	// runs; the chooser title comes from the share string.
        	startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
            break;
        }
        }
        // Even after the chooser has started, the base result is returned, so the selection is not
        // reported as consumed here.
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// The error layout has no proposal button.
    	if (proposalButton == null)
    		return;
    	// nextInt(11) gives an id from 0 to 10, and a new one is drawn on every resume.
    	itemIndex = random.nextInt(11);
    	AppUtils.logMessage("identifier:" + itemIndex);
    	MainActivity activity = (MainActivity)this.getActivity();
    	if (activity != null)
    	{
    		// If the profile has no menu with that id, or the fragment is detached, the button is
    		// hidden; nothing here sets it visible again, so once hidden it stays hidden for this
    		// view.
    		MainMenu item = FSApplication.getActiveProfile().findMenuById(itemIndex);
    		if (item != null)
    			proposalButton.setText(item.getLocalizedTitle(activity));
    		else
    			proposalButton.setVisibility(View.GONE);
    	}
    	else
    	{
    		proposalButton.setVisibility(View.GONE);    		
    	}
    }

	@Override
	public void onClick(View v)
	{
		// Opens the id drawn in the last onResume, and only while the fragment is attached to its
		// activity.
		MainActivity activity = (MainActivity)this.getActivity();
    	if (activity != null)
    	{
    		activity.selectItemById(itemIndex);
    	}
	}
}
