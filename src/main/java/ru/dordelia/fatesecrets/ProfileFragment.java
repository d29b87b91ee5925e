/*
 * Fills a profile form from the device contacts and writes the result into the shared active
 * profile. The first click listener picks a contact for the user's own fields (request code 0),
 * and the second picks one for the partner's names (code 1). onActivityResult takes the picked
 * contact's id, then separate Data queries read the structured name, the birthday event and the
 * postal street. validateInputs enables saving once the inputs for the current menu identifier are
 * filled. setSectionsEnabled locks or unlocks a form, marks the identifier on the profile and
 * toggles the activity's progress. refreshLater replaces the form with a ResultFragment.
 */
package ru.dordelia.fatesecrets;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import ru.dordelia.fatesecrets.justifiedtextview.JustifiedTextView;
import ru.dordelia.fatesecrets.mainmenu.MainMenu;
import ru.dordelia.fatesecrets.utils.AppUtils;
import ru.dordelia.fatesecrets.utils.DatePicker;
import ru.dordelia.fatesecrets.utils.DateSetListener;

/**
 * Base for the profile-editing screens. It reacts to changes on the shared active profile and to
 * date-picker results. Subclasses assign the views. Which views take part depends on
 * mainMenu.getIdentifier().
 */
public abstract class ProfileFragment extends Fragment implements PropertyChangeListener, DateSetListener 
{
	/**
	 * Stays null until a subclass sets it. validateInputs and refreshLater need it set, and
	 * onResume registers for profile changes only when it is set.
	 */
	protected MainMenu mainMenu = null;
	protected TextView titleView = null;
	protected Button actionButton = null;
	protected JustifiedTextView descriptionText = null;
	protected LinearLayout sectionOne = null;
	protected LinearLayout sectionTwo = null;
	protected TextView labelOne = null;
	protected TextView labelTwo = null;
	protected TextView labelThree = null;
	/**
	 * Which input fields exist depends on the menu identifier. validateInputs and
	 * setSectionsEnabled touch only the fields listed for the current identifier, so those must be
	 * assigned.
	 */
	protected EditText firstInput = null;
	protected EditText secondInput = null;
	protected EditText thirdInput = null;
	protected EditText fourthInput = null;
	protected EditText fifthInput = null;
	protected DatePicker birthDatePicker = null;
	protected DatePicker eventDatePicker = null;
	/**
	 * When attached to an input, this re-runs validateInputs on every edit, so the save button
	 * follows the fields as the user types.
	 */
	protected TextWatcher textWatcher = new TextWatcher() 
	{
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			validateInputs();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	protected Button saveButton = null;
	
	/**
	 * With textWatcher attached, emptying secondInput makes validateInputs disable saving for
	 * identifiers 1, 2, 3, 5 and 6 until the field is filled again.
	 */
	protected View.OnClickListener firstClickListener = new View.OnClickListener() 
	{		
		@Override
		public void onClick(View v) 
		{
			if(secondInput != null) 
			{
				secondInput.setText("");
			}
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 0);
		}
	};
	/**
	 * Request code 1 routes the picked contact into the partner name fields only.
	 */
	protected View.OnClickListener secondClickListener = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1);
		}
	};
	/**
	 * Left null here for a subclass to assign.
	 */
	protected View.OnClickListener thirdClickListener = null;

	
	@Override
	public void onResume() 
	{	
		// The error layout, shown without a menu item, has no form to follow the profile.
		if (mainMenu != null)
			FSApplication.getActiveProfile().addPropertyListener(this);
		
		super.onResume();
	}
	
	@Override
	public void onDestroy() 
	{
		// A closed screen stops following the shared profile.
		FSApplication.getActiveProfile().removePropertyListener(this);
		super.onDestroy();
	}
	
	/**
	 * This only logs the picked values and changes no profile field.
	 */
	@Override
	public void onDateSet(DatePicker picker, int year, int month, int day, int customValuePosition) 
	{
		AppUtils.logInfo("year " + year + ", month " + month + ", day " + day + ", customValuePosition " + customValuePosition);
	}

	/**
	 * Sets invalid when any input required by the current identifier is empty, and enables
	 * saveButton only when none is. For example, identifier 8 with an empty firstInput gives
	 * invalid = true, so saving is disabled. Identifiers 0, 4, 7, 9, 10, 11 and unknown ones
	 * require nothing, so their save button is always enabled.
	 */
	protected void validateInputs() 
	{
		boolean invalid = false;	
		
		switch(mainMenu.getIdentifier()) 
		{
			case 0:
			case 4:
			case 7:
			{
				break;
			}
			case 1:
			case 2:
			{
				invalid |= firstInput.length() == 0; 
				invalid |= secondInput.length() == 0;
				break;
			}
			case 3:
			{	
				invalid |= (secondInput.length() == 0);
				break;
			}
			case 5:
			case 6:
			{
				invalid |= firstInput.length() == 0; 
				invalid |= secondInput.length() == 0;
				break;
			}
			case 8:	
			{
				invalid |= firstInput.length() == 0;			
				break;
			}
			case 9:
			case 10:
			case 11:
			{
				break;
			}
			default:
			{
				break;
			}
		}

		if(saveButton != null)
		{
			saveButton.setEnabled(!invalid);	
		}
	}

	/**
	 * Switches the save and action buttons and the identifier's own inputs or sections on or off,
	 * and collapses any visible date picker. For example, identifier 4 with enabled false disables
	 * both buttons and both sections, hides both pickers, adds 4 to the profile's marked set and
	 * shows progress. Every view used by the chosen case must already be assigned.
	 */
	public void setSectionsEnabled(int identifier, boolean enabled) 
	{
		switch(identifier) 
		{
			case 0:
			{
				saveButton.setEnabled(enabled);
				actionButton.setEnabled(enabled);
				
				sectionOne.setEnabled(enabled);
				
				if(birthDatePicker.getVisibility() == View.VISIBLE) 
				{
					birthDatePicker.setVisibility(View.GONE);
				}
				
				break;
			}			
			case 1:
			case 2:
			{
				saveButton.setEnabled(enabled);
				actionButton.setEnabled(enabled);
				
				firstInput.setEnabled(enabled);
				secondInput.setEnabled(enabled);
				thirdInput.setEnabled(enabled);
			
				break;
			}
			case 3:
			{
				saveButton.setEnabled(enabled);
				actionButton.setEnabled(enabled);
				
				secondInput.setEnabled(enabled);
				
				sectionOne.setEnabled(enabled);
				if(birthDatePicker.getVisibility() == View.VISIBLE) 
				{
					birthDatePicker.setVisibility(View.GONE);
				}
				
				break;
			}
			case 4:	
			{
				saveButton.setEnabled(enabled);
				actionButton.setEnabled(enabled);
				
				sectionTwo.setEnabled(enabled);
				if(eventDatePicker.getVisibility() == View.VISIBLE) 
				{
					eventDatePicker.setVisibility(View.GONE);
				}
				
				sectionOne.setEnabled(enabled);
				if(birthDatePicker.getVisibility() == View.VISIBLE) 
				{
					birthDatePicker.setVisibility(View.GONE);
				}
				
				break;
			}
			case 5:
			case 6:
			{
				saveButton.setEnabled(enabled);
				actionButton.setEnabled(enabled);
				
				firstInput.setEnabled(enabled);
				secondInput.setEnabled(enabled);
				thirdInput.setEnabled(enabled);
				
				break;
			}				
			case 7:
			{
				saveButton.setEnabled(enabled);
				actionButton.setEnabled(enabled);
				
				sectionTwo.setEnabled(enabled);
				if(eventDatePicker.getVisibility() == View.VISIBLE) 
				{
					eventDatePicker.setVisibility(View.GONE);
				}
				
				break;
			}
			case 8:
			{
				saveButton.setEnabled(enabled);
				actionButton.setEnabled(enabled);
				
				firstInput.setEnabled(enabled);
				secondInput.setEnabled(enabled);
				thirdInput.setEnabled(enabled);
				fourthInput.setEnabled(enabled);
				fifthInput.setEnabled(enabled);
								
				break;
			}
			case 9:
			case 10:
			case 11:
			{
				saveButton.setEnabled(enabled);
				actionButton.setEnabled(enabled);
				
				sectionTwo.setEnabled(enabled);
				if(eventDatePicker.getVisibility() == View.VISIBLE) 
				{
					eventDatePicker.setVisibility(View.GONE);
				}
				sectionOne.setEnabled(enabled);
				if(birthDatePicker.getVisibility() == View.VISIBLE) 
				{
					birthDatePicker.setVisibility(View.GONE);
				}
				
				break;
			}
			default:
			{
				break;
			}
		}
		
		// The cast expects the host to be MainActivity. When the fragment is detached, getActivity
		// is null, so only the progress change is skipped and the marked set is still updated.
		MainActivity activity = (MainActivity)getActivity();
		if(!enabled) 
		{
			FSApplication.getActiveProfile().addMarked(identifier);
			
			if(activity != null) 
			{
				activity.showProgress();
			}
		}
		else 
		{	
			FSApplication.getActiveProfile().removeMarked(identifier);
			
			if(activity != null) 
			{
				activity.hideProgress();
			}
		}
	}
	
	/**
	 * The swap is posted to a later pass of the message loop. By then the fragment may be
	 * detached, which the getActivity null check covers.
	 */
	public void refreshLater() 
	{
		new Handler().post
		(
			new Runnable() 
			{				
				@Override
				public void run() 
				{
					Activity activity = getActivity();
					if(activity != null) 
					{
						ResultFragment fragment = new ResultFragment();
						Bundle args = new Bundle();
						// The ResultFragment gets the same mainMenu under "main_menu_item", and
						// addToBackStack lets Back return to this form.
						args.putParcelable("main_menu_item", mainMenu);
						fragment.setArguments(args);
						activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
					}
				}
			}
		);			
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Cancelled picks and request codes other than 0 and 1 go straight to super.
		if (resultCode == Activity.RESULT_OK) 
		{
			switch (requestCode) 
			{
				case 0:
				case 1:
				{
					handlePickedContact(data, requestCode);
					break;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reads the _ID of the picked contact row, then runs the three Data queries with it. For code
	 * 0 every personal field is overwritten, so a contact without a birthday or address sets those
	 * fields to null. Code 1 touches only the partner names. Any exception is logged, and the
	 * cursor is closed in finally.
	 */
	private void handlePickedContact(Intent data, int requestCode) 
	{
		Activity activity = getActivity();
		if(activity != null && data != null) 
		{
			Uri contactUri = data.getData();
			if(contactUri != null) 
			{
				Cursor c = null;
				try 
				{
					c = activity.getContentResolver().query(contactUri, null, null, null, null);
					if(c != null) 
					{
						if(c.moveToFirst()) 
						{
							String id = c.getString(c.getColumnIndex(Data._ID));
							HashMap<String, String> contactFields = queryContactFields(id);
							if(requestCode == 0) 
							{	
								// A name the contact lacks arrives as null.
								FSApplication.getActiveProfile().setFirstName(contactFields.get(StructuredName.GIVEN_NAME));
								FSApplication.getActiveProfile().setLastName(contactFields.get(StructuredName.FAMILY_NAME));
								FSApplication.getActiveProfile().setMiddleName(contactFields.get(StructuredName.MIDDLE_NAME));	
								FSApplication.getActiveProfile().setBirthDate(queryContactBirthday(id));
								FSApplication.getActiveProfile().setStreet(queryContactAddress(id));
							}
							else if(requestCode == 1) 
							{	
								FSApplication.getActiveProfile().setPartnerFirstName(contactFields.get(StructuredName.GIVEN_NAME));
								FSApplication.getActiveProfile().setPartnerLastName(contactFields.get(StructuredName.FAMILY_NAME));
								FSApplication.getActiveProfile().setPartnerMiddleName(contactFields.get(StructuredName.MIDDLE_NAME));
							}
						}
					}
				}
				catch (Exception e) 
				{
					AppUtils.logException(e.getMessage(), e);
				} 
				finally 
				{
					if(c != null) 
					{
						c.close();
					}
				}
			}
		}
	}
	
	/**
	 * Returns a map keyed by the StructuredName column names. The map stays empty when there is no
	 * activity, no name row or an error, so lookups then yield null. Only the first matching name
	 * row is read.
	 */
	private HashMap<String, String> queryContactFields(String id) 
	{
		HashMap<String, String> contactFields = new HashMap<String, String>();
		Activity activity = getActivity();
		if(activity != null) 
		{
			String[] selectionArgs = {id, StructuredName.CONTENT_ITEM_TYPE};
			Cursor c = null;
			try 
			{
				// The contact id and MIME type are bound through the ? placeholders, which limits
				// the rows to this contact's structured-name entries.
				c = activity.getContentResolver().query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", selectionArgs, null);
				if(c != null) 
				{
					if(c.moveToFirst()) 
					{
						int firstNameColumn = c.getColumnIndexOrThrow(StructuredName.GIVEN_NAME);
						int lastNameColumn = c.getColumnIndexOrThrow(StructuredName.FAMILY_NAME);
						int middleNameColumn = c.getColumnIndexOrThrow(StructuredName.MIDDLE_NAME);
						contactFields.put(StructuredName.GIVEN_NAME, c.getString(firstNameColumn));
						contactFields.put(StructuredName.FAMILY_NAME, c.getString(lastNameColumn));
						contactFields.put(StructuredName.MIDDLE_NAME, c.getString(middleNameColumn));
					}
				}
			}
			catch (Exception e) 
			{
				AppUtils.logException(e.getMessage(), e);
			} 
			finally 
			{
				if(c != null) 
				{
					c.close();
				}
			}
		}
		return contactFields;
	}
	
	/**
	 * Returns the contact's first birthday event as a Date, or null when there is none. START_DATE
	 * is parsed with the pattern yyyy-MM-dd. Text the pattern cannot parse throws, the exception
	 * is logged, and null is returned.
	 */
	private Date queryContactBirthday(String id) 
	{
		Date birthday = null;
		Activity activity = getActivity();
		if(activity != null) 
		{
			// The selection compares Event.TYPE as a bound string, so the birthday type constant
			// is passed through String.valueOf.
			String[] selectionArgs = {id, Event.CONTENT_ITEM_TYPE, String.valueOf(Event.TYPE_BIRTHDAY)};
			Cursor c = null;
			try 
			{
				c = activity.getContentResolver().query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? AND " + Event.TYPE + " = ?", selectionArgs, null);
				if(c != null) 
				{
					if(c.moveToFirst()) 
					{
						int birthdayColumn = c.getColumnIndexOrThrow(Event.START_DATE);
						String birthdayText = c.getString(birthdayColumn);
						birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(birthdayText);
					}
				}
			}
			catch (Exception e) 
			{
				AppUtils.logException(e.getMessage(), e);
			} 
			finally 
			{
				if(c != null) 
				{
					c.close();
				}
			}
		}
		return birthday;
	}
	
	/**
	 * Only the STREET column is requested. The street of the first postal row is returned, or null
	 * when there is no such row or the query fails.
	 */
	private String queryContactAddress(String id) 
	{
		String address = null;
		Activity activity = getActivity();
		if(activity != null) 
		{
			String[] projections = {StructuredPostal.STREET};
			String[] selectionArgs = {id, StructuredPostal.CONTENT_ITEM_TYPE};
			Cursor c = null;
			try 
			{
				c = activity.getContentResolver().query(Data.CONTENT_URI, projections, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", selectionArgs, null);
				if(c != null) 
				{
					if(c.moveToFirst()) 
					{
						int streetColumn = c.getColumnIndexOrThrow(StructuredPostal.STREET);
						address = c.getString(streetColumn);
					}
				}
			}
			catch (Exception e) 
			{
				AppUtils.logException(e.getMessage(), e);
			} 
			finally 
			{
				if(c != null) 
				{
					c.close();
				}
			}
		}
		return address;
	}

}
