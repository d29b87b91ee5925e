/*
 * Builds one of two input screens of a ProfileFragment, chosen by the menu item's identifier: a
 * floor wheel for section 7, or five address fields for section 8, each filled from the active
 * profile. The floor goes straight to FSPrivateServerRoutines as command 7. The address goes
 * through MainActivity.sendCommand as a paid command bought with the section's consumable product.
 * The section's inputs are disabled before each request, and onResultReceived enables them again,
 * then either stores a good response with loadNumber or shows the error code. propertyChange
 * writes indexed profile changes back into whichever fields exist.
 */
package ru.dordelia.fatesecrets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dordelia.fatesecrets.justifiedtextview.JustifiedTextView;
import ru.dordelia.fatesecrets.model.FSPrivateServerRoutines;
import ru.dordelia.fatesecrets.utils.AppUtils;
import ru.dordelia.fatesecrets.utils.DateSetListener;
import ru.dordelia.fatesecrets.utils.DatePicker;
import ru.dordelia.fatesecrets.utils.MyResultReceiver;
import ru.dordelia.fatesecrets.utils.ResultListener;

/**
 * Input screen for section 7 (floor) and section 8 (address). Results come back through a
 * MyResultReceiver, and this fragment is its listener.
 */
public class RealEstateFragment extends ProfileFragment implements ResultListener {

	/**
	 * Used by the floor request. Address results come back through MainActivity's receiver, which
	 * forwards them here because this fragment is a ResultListener.
	 */
	private MyResultReceiver resultReceiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The error layout is returned as-is when the menu item is missing, when the activity is
		// detached, or when the identifier is neither 7 nor 8.
		View v = inflater.inflate(R.layout.error, container, false);
		
		// getArguments() is dereferenced directly, so the fragment must be created with an
		// arguments bundle.
		mainMenu = getArguments().getParcelable("main_menu_item");
		
		if (mainMenu == null) {
			AppUtils.reportError("Main menu item is null");
			
			// The cast assumes the host activity is MainActivity, as do the other casts in this
			// class.
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				activity.presentDialog(1000);
			}
			
			return v;
		}
		
		// The saved receiver is reused so that a request sent before the fragment was recreated
		// still reports back. A fresh receiver is made only when no usable one was saved.
		if (savedInstanceState != null) {
			Parcelable receiverParcelable = savedInstanceState.getParcelable("receiver");
			if (receiverParcelable instanceof MyResultReceiver) {
				resultReceiver = (MyResultReceiver)receiverParcelable;
			} else {
				resultReceiver = new MyResultReceiver(new Handler());
			}
		}
		else resultReceiver = new MyResultReceiver(new Handler());
	
		// Points the receiver, whether restored or new, at this instance.
		resultReceiver.setListener(this);
		
		// Leaves the error layout in place when the fragment is no longer attached.
		Activity activity = getActivity();
		if (activity == null) {
			return v;
		}
		activity.setTitle(mainMenu.getLocalizedTitle(getActivity()));
		
		switch (mainMenu.getIdentifier()) {
		case 7:
			v = createFloorView(inflater, container);
			break;
		case 8:
			v = createAddressView(inflater, container);
			break;
		}
		validateInputs();
		return v;		
	}

	@Override
	public void onStart() {
		// While a request for this section is pending, the inputs stay disabled. A recreated
		// fragment cannot then resubmit before the result arrives. The error layout has none.
		boolean pending = mainMenu != null && FSApplication.getActiveProfile().isMarked(mainMenu.getIdentifier());
		if (pending) {
			setSectionsEnabled(mainMenu.getIdentifier(), !pending);
		}
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Lets onCreateView restore the same receiver after recreation.
		bundle.putParcelable("receiver", resultReceiver);

		super.onSaveInstanceState(bundle);
	}

	private View createFloorView(LayoutInflater inflater, ViewGroup container) {

		// Read once when the view is built, and the wheel opens at this floor's index.
		final int defaultFloorSelection = FSApplication.getActiveProfile().getFloor();
		
		View v = inflater.inflate(R.layout.real_estate_floor, container, false);
		this.actionButton = (Button) v.findViewById(R.id.buttonImport);
		this.actionButton.setText(R.string.import_data);
		this.actionButton.setOnClickListener(firstClickListener);
		this.titleView = (TextView) v.findViewById(R.id.textViewTitle);
		this.titleView.setText(R.string.enter_data);
		this.descriptionText = (JustifiedTextView) v.findViewById(R.id.textViewDesc);
		// When the profile holds no description for this id, the built-in floor text is shown.
		String backupText = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
		this.descriptionText.setText(backupText != null ? backupText : getString(R.string.floor_desc));
				
		this.sectionTwo = (LinearLayout) v.findViewById(R.id.editTextLinearLayout2);
		this.labelTwo = (TextView) v.findViewById(R.id.textView4);
		// The DatePicker works here in value mode, since setPickerValues is called before init.
		this.eventDatePicker = (DatePicker) v.findViewById(R.id.datePicker2);
		// The picker shows floors "1" to "25" at indices 0 to 24. The floor equals the index + 1,
		// so a stored floor of 5 opens at index 4.
		final String[] values = new String[25];
		for(int index = 0; index <= 24; index++)
			values[index] = String.valueOf(index+1);
		this.eventDatePicker.setPickerValues(values);			
		// The two-argument init takes the wheel index directly and does not call the listener.
		this.eventDatePicker.init(defaultFloorSelection - 1, new DateSetListener() {
					
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day, int position) {
				// The label shows the picked value text, for example "5" at index 4.
				labelTwo.setText(eventDatePicker.getStringRepresentation());
				// The zero-based picker index plus 1 is the floor number.
				FSApplication.getActiveProfile().setFloor(position + 1);
			}
			});
		// Set once by hand because init does not call the listener, so the label would otherwise
		// stay empty until the first change.
		this.labelTwo.setText(eventDatePicker.getStringRepresentation());
		this.sectionTwo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tapping the row shows or hides the wheel and leaves the chosen value unchanged.
				eventDatePicker.setVisibility(eventDatePicker.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
		
		this.saveButton = (Button) v.findViewById(R.id.buttonResult);
		this.thirdClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sendFloorRequest();
			}
		};
		
		this.saveButton.setOnClickListener(this.thirdClickListener);
		
		return v;
	}
	
	/**
	 * Package-private and final, and called only from the save button's listener.
	 */
	final void sendFloorRequest() {
		// Section 7 stays disabled until onResultReceived gets result code 7 and enables it again.
		setSectionsEnabled(7, false);

		//send request
		FSApplication.getActiveProfile().setFloor(eventDatePicker.getValue() + 1);
		
		// Unlike the address, the floor is sent with no purchase flow.
		Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), FSPrivateServerRoutines.class);
		intent.putExtra("receiver", resultReceiver);
		// Command 7 matches the result code that onResultReceived handles for this section.
		intent.putExtra("command", 7);
		// Sends the floor just stored, so wheel index 4 sends 5.
		intent.putExtra("number", FSApplication.getActiveProfile().getFloor());

		Activity activity = getActivity();
		// With no attached activity no request is sent, and section 7 stays disabled.
		if (activity != null) {
			activity.startService(intent);
		}
	}
	
	private View createAddressView(LayoutInflater inflater, final ViewGroup container)
	{
		final View v = inflater.inflate(R.layout.real_estate_address, container, false);
	
		this.actionButton = (Button) v.findViewById(R.id.buttonImport);
		this.actionButton.setText(R.string.import_data);
		this.actionButton.setOnClickListener(this.firstClickListener);
		this.titleView = (TextView) v.findViewById(R.id.textViewTitle);
		this.titleView.setText(R.string.enter_data);
		this.descriptionText = (JustifiedTextView) v.findViewById(R.id.textViewDesc);
		// Falls back to the built-in address text when the profile has no description for this id.
		String backupText = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
		this.descriptionText.setText(backupText != null ? backupText : getString(R.string.address_desc));
		// input
		this.firstInput = (EditText) v.findViewById(R.id.editTextStreet);
		// Each field is filled from the profile, and a null value shows as empty text.
		this.setStreet(FSApplication.getActiveProfile().getStreet());
		// All five fields share one inherited textWatcher, which reacts to every edit.
		this.firstInput.addTextChangedListener(textWatcher);
		
		this.secondInput = (EditText) v.findViewById(R.id.editTextBuilding);
		this.setBuilding(FSApplication.getActiveProfile().getBuilding());
		this.secondInput.addTextChangedListener(textWatcher);
		
		this.thirdInput = (EditText) v.findViewById(R.id.editTextStroenie);
		this.setStroenie(FSApplication.getActiveProfile().getStroenie());
		this.thirdInput.addTextChangedListener(textWatcher);
		
		this.fourthInput = (EditText) v.findViewById(R.id.editTextKorpus);
		this.setKorpus(FSApplication.getActiveProfile().getKorpus());
		this.fourthInput.addTextChangedListener(textWatcher);
		
		this.fifthInput = (EditText) v.findViewById(R.id.editTextApartment);
		this.setApartment(FSApplication.getActiveProfile().getApartment());
		this.fifthInput.addTextChangedListener(textWatcher);

		this.saveButton = (Button) v.findViewById(R.id.buttonResult);
		this.thirdClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				submitAddress();
			}
		};
		this.saveButton.setOnClickListener(this.thirdClickListener);
	
		return v;
	}
	
	protected void submitAddress() {
		// Section 8 stays disabled until result code 8 arrives.
		setSectionsEnabled(8, false);

		// All five values are stored before the JSON is built, because the parameters are read
		// back from the profile.
		FSApplication.getActiveProfile().setStreet(firstInput.getText().toString());
		FSApplication.getActiveProfile().setBuilding(secondInput.getText().toString());
		FSApplication.getActiveProfile().setStroenie(thirdInput.getText().toString());
		FSApplication.getActiveProfile().setKorpus(fourthInput.getText().toString());
		FSApplication.getActiveProfile().setApartment(fifthInput.getText().toString());

		// With street "Lenina", building "5" and the other fields empty, the parameters become
		// {"street":"Lenina","building":"5"}.
		JSONObject params = new JSONObject();
		
		try {
			// "street" is always sent, even when empty. The other keys are sent only when their
			// field has text.
			params.put("street", FSApplication.getActiveProfile().getStreet());
			if (secondInput.length() > 0) params.put("building", FSApplication.getActiveProfile().getBuilding());
			if (thirdInput.length() > 0) params.put("stroenie", FSApplication.getActiveProfile().getStroenie());
			if (fourthInput.length() > 0) params.put("korpus", FSApplication.getActiveProfile().getKorpus());
			if (fifthInput.length() > 0) params.put("apartment", FSApplication.getActiveProfile().getApartment());
		} catch (JSONException e) {
			AppUtils.logException(e);
			e.printStackTrace();
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				// The JSON build failed, so error -3 is shown and no command is sent.
				activity.presentDialog(-3);
			}
			return;
		}
		
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			// sendCommand reuses an owned purchase of the section's product or starts the purchase
			// flow; if that flow fails, it re-enables section 8.
			activity.sendCommand(mainMenu.getIdentifier(), mainMenu.getConsumableIdentifier(), params.toString());
		}
	}

    /**
     * Does nothing until the address view exists, so street changes arriving on the floor screen
     * are ignored.
     */
    private void setStreet(final String street)
    {
		if (firstInput != null) {
			if (street != null)
				firstInput.setText(street);
			else
				firstInput.setText("");
		}
    }
    
    /**
     * Follows the same rule as setStreet for the building field.
     */
    private void setBuilding(final String building)
    {
		if (secondInput != null) {
			if (building != null)
				secondInput.setText(building);
			else
				secondInput.setText("");
		}
    }
    
    private void setStroenie(final String stroenie)
    {
		if (thirdInput != null) {
			if (stroenie != null)
				thirdInput.setText(stroenie);
			else
				thirdInput.setText("");
		}
	}
    private void setKorpus(final String korpus)
    {
		if (fourthInput != null) {
			if (korpus != null)
				fourthInput.setText(korpus);
			else
				fourthInput.setText("");
		}
    }
    
    /**
     * Follows the same rule for the apartment field, the last of the five.
     */
    private void setApartment(final String apartment)
    {
		if (fifthInput != null) {
			if (apartment != null)
				fifthInput.setText(apartment);
			else
				fifthInput.setText("");
		}
	}
    
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only indexed events are handled. The index picks the target: 7 saved result, 9 floor, 10
		// street, 11 building, 12 stroenie, 13 korpus, 14 apartment.
		if (event instanceof IndexedPropertyChangeEvent) {
			IndexedPropertyChangeEvent indexEvent = (IndexedPropertyChangeEvent)event;
			switch (indexEvent.getIndex()) {
			case 11:
				setBuilding((String) event.getNewValue());
				break;
			case 12:
				setStroenie((String) event.getNewValue());
				break;
			case 10:
				setStreet((String) event.getNewValue());
				break;
			case 13:
				setKorpus((String) event.getNewValue());
				break;
			case 14:
				setApartment((String) event.getNewValue());
				break;
			case 9:
				// The cast expects an Integer new value for index 9.
				Integer floor = (Integer) event.getNewValue();
				// The floor view may not exist, for example on the address screen, so a null
				// picker or label is skipped.
				if (floor != null && eventDatePicker != null && labelTwo != null) {
					// The stored floor counts from 1 and the picker index from 0. Floor 3 maps to
					// index 2.
					eventDatePicker.setValue(floor.intValue()-1);
					labelTwo.setText(eventDatePicker.getStringRepresentation());
				}
				break;
			case 7:
				// The description is reloaded from the saved result only when the new value is a
				// HashMap and a saved text exists.
				if (event.getNewValue() instanceof HashMap) {
					// mainMenu is dereferenced here without a null check.
					String description = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
					if (description != null) {
						descriptionText.setText(description);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onResultReceived(int resultCode, Bundle data) {
		switch (resultCode) {
		case 7:
		case 8:
			// Re-enabled before error_code is read, so the inputs come back after both success and
			// failure.
			setSectionsEnabled(resultCode, true);
			// A missing "error_code" is read as -3, so a bundle without it is treated as an error,
			// never as success.
			int errorCode = data.getInt("error_code", -3);
			switch (errorCode) {
			case 0:
				// The response is stored under the section id (7 or 8) before the view is
				// refreshed.
				FSApplication.getActiveProfile().loadNumber(resultCode, data.getString("response"));
				refreshLater();
				break;
			default:
				// Any nonzero error_code is shown as a dialog with that same code and then logged.
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					activity.presentDialog(errorCode);
				}
				AppUtils.reportError(String.valueOf(errorCode));
				break;
			}
			break;
		// Code 14 only re-enables its section and reads nothing from the bundle.
		case 14:
			setSectionsEnabled(resultCode, true);
			break;
		// Codes 30 and 1000 hide the progress indicator and show an error with the same code.
		case 30: {
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				activity.hideProgress();
				activity.presentDialog(30);
			}
			break;
		}
		case 1000: {
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				activity.hideProgress();
				activity.presentDialog(1000);
			}
			break;
		}
		case 127:
			// If the bundle has no "command", -115 is passed, which is the same value
			// MainMenuAdapter uses for an id that was not found.
			this.setSectionsEnabled(data.getInt("command", -115), false);
			break;
		}
	}
}
