/*
 * Builds the input screen for one of three forecast requests, chosen by the menu item's identifier
 * 9, 10 or 11, and sends that request through MainActivity. Each variant inflates the same layout
 * with a forecast-date picker and a birth-date picker. Edits in either picker are written straight
 * into the active profile, and the send methods copy both pickers into the profile again before
 * reading the dates back to build a JSON body. Sending disables the section's inputs, and
 * onResultReceived re-enables them when the matching result code arrives, then either loads the
 * response into the profile or shows an error dialog. propertyChange keeps the pickers and
 * description in step with profile changes, and the result receiver is carried across recreation
 * through the saved state.
 */
package ru.dordelia.fatesecrets;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dordelia.fatesecrets.justifiedtextview.JustifiedTextView;
import ru.dordelia.fatesecrets.mainmenu.MainMenu;
import ru.dordelia.fatesecrets.utils.AppUtils;
import ru.dordelia.fatesecrets.utils.DatePicker;
import ru.dordelia.fatesecrets.utils.DateSetListener;
import ru.dordelia.fatesecrets.utils.MyResultReceiver;
import ru.dordelia.fatesecrets.utils.ResultListener;

/**
 * Most widgets and listeners assigned here, such as mainMenu, the pickers, labels, sections,
 * buttons and click listeners, are inherited fields. Helpers such as setSectionsEnabled and
 * validateInputs therefore act on whichever variant's view was built last.
 */
public class ForecastFragment extends ProfileFragment implements ResultListener {
    // Request result receiver
    private MyResultReceiver resultReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The error layout is the fallback result. It is returned when the menu item is missing,
        // when there is no activity, or when the identifier is not 9, 10 or 11.
        View view = inflater.inflate(R.layout.error, container, false);

        Bundle extras = getArguments();
        mainMenu = extras.getParcelable("main_menu_item");
        // Without a menu item no variant can be chosen, so the error is reported and dialog 1000
        // is shown. In that case the receiver is never created.
        if (mainMenu == null) {
            AppUtils.reportError("Main menu item is null");
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.presentDialog(1000);
            }
        } else {
            // Receiver
            if (savedInstanceState != null) {
                // A receiver stored by onSaveInstanceState is reused, so results delivered to it
                // after recreation are handled by this new instance once its listener is set
                // below.
                Parcelable rawReceiver = savedInstanceState.
                        getParcelable("receiver");
                // instanceof is false for null, so a missing or unexpected entry falls back to a
                // fresh receiver whose Handler is bound to the current thread's looper.
                if (rawReceiver instanceof MyResultReceiver) {
                    resultReceiver = (MyResultReceiver)rawReceiver;
                } else {
                    resultReceiver = new MyResultReceiver(new Handler());
                }
            } else {
                resultReceiver = new MyResultReceiver(new Handler());
            }
            // The listener is set on both the restored path and the new path, so results reach
            // onResultReceived of this instance.
            resultReceiver.setListener(this);

            Activity activity = getActivity();
            if (activity != null) {
                // Identifiers 9, 10 and 11 select the year, month and day variants. Each one sets
                // the activity title before building its view, and the same numbers come back as
                // result codes in onResultReceived.
                switch (mainMenu.getIdentifier()) {
                    case 9 :
                        activity.setTitle(R.string.ForecastsYear);
                        view = createYearView(inflater, container);
                        break;
                    case 10 :
                        activity.setTitle(R.string.ForecastsMonth);
                        view = createMonthView(inflater, container);
                        break;
                    case 11 :
                        activity.setTitle(R.string.ForecastsDay);
                        view = createDayView(inflater, container);
                        break;
                }
                // Runs whenever an activity exists, even for an identifier outside 9 to 11. In the
                // normal case it runs after the chosen view has assigned its fields.
                validateInputs();
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        // Runs before super.onStart(), so the section controls are already set when the fragment
        // becomes visible. The error layout has no section.
        boolean disabled = mainMenu != null && FSApplication.getActiveProfile().isMarked(mainMenu.getIdentifier());
        // This step only disables. A section that is not marked keeps whatever state the freshly
        // built view gave it.
        if (disabled) {
            setSectionsEnabled(mainMenu.getIdentifier(), !disabled);
        }
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save receiver
        outState.putParcelable("receiver", resultReceiver);

        super.onSaveInstanceState(outState);
    }

    private View createYearView(LayoutInflater inflater, ViewGroup container) {
        // c starts at the current time and moves to the stored forecast date if there is one. The
        // same Calendar is reused for the birth date further down.
        Calendar c = Calendar.getInstance();
        Date startDate = FSApplication.getActiveProfile().getForecastDate();
        if (startDate != null) {
            c.setTime(startDate);
        }
        int fyear = c.get(Calendar.YEAR);
        int fmonth = c.get(Calendar.MONTH);
        int fday = c.get(Calendar.DAY_OF_MONTH);
        
        // All three variants share this layout. Section two holds the forecast-date picker and
        // section one holds the birth-date picker.
        View view = inflater.inflate(R.layout.key_features_lesson, container, false);

        actionButton = (Button) view.findViewById(R.id.buttonImport);
        actionButton.setText(R.string.import_data);
        // firstClickListener is not assigned in this class, so the import button gets whatever the
        // inherited field holds at this moment.
        actionButton.setOnClickListener(firstClickListener);

        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        titleView.setText(R.string.enter_data);

        descriptionText = (JustifiedTextView) view.findViewById(R.id.textViewDesc);
        String desc = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
        // A profile description for this menu item takes precedence over the generic year text.
        // propertyChange index 7 can replace it later.
        descriptionText.setText(desc != null ? desc : getString(R.string.year));

        sectionTwo = (LinearLayout) view.findViewById(R.id.editTextLinearLayout2);
        labelThree = (TextView) view.findViewById(R.id.textView3);
        labelThree.setText(R.string.forecast_for);
        labelTwo = (TextView) view.findViewById(R.id.textView4);
        eventDatePicker = (DatePicker) view.findViewById(R.id.datePicker2);
        // The variants differ only in this picker type: 2 here, 3 for month and 0 for day. The
        // birth picker uses 4 in all three.
        eventDatePicker.setPickerType(2);
        // Each date change updates the label and writes the date into the profile at once, so the
        // choice is kept even if no request is sent.
        eventDatePicker.init(fyear, fmonth, fday, new DateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day,
                                  int type) {
                labelTwo.setText(eventDatePicker.getStringRepresentation());
                FSApplication.getActiveProfile().setForecastDate(eventDatePicker.getDate());
            }
        });
        // Fills the label with the initial date before any change event has fired.
        labelTwo.setText(eventDatePicker.getStringRepresentation());

        sectionTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening one picker closes the other, so at most one is expanded. birthDatePicker is
                // assigned further down, but this runs only on a click, which comes after the view
                // has been built.
                eventDatePicker.setVisibility(
                        (eventDatePicker.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
                if (birthDatePicker.getVisibility() == View.VISIBLE) {
                    birthDatePicker.setVisibility(View.GONE);
                }
            }
        });

        // If no birth date is stored, c still holds the forecast date or today, so the birth
        // picker starts on that date.
        Date birthDate = FSApplication.getActiveProfile().getBirthDate();
        if (birthDate != null) {
            c.setTime(birthDate);
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        sectionOne = (LinearLayout) view.findViewById(R.id.editTextLinearLayout1);
        labelOne = (TextView) view.findViewById(R.id.textView2);
        birthDatePicker = (DatePicker) view.findViewById(R.id.datePicker1);
        birthDatePicker.setPickerType(4);
        birthDatePicker.init(year, month, day, new DateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day,
                                  int type) {
                labelOne.setText(birthDatePicker.getStringRepresentation());
                FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());
            }
        });
        labelOne.setText(birthDatePicker.getStringRepresentation());

        sectionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                birthDatePicker.setVisibility(
                        (birthDatePicker.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
                if (eventDatePicker.getVisibility() == View.VISIBLE) {
                    eventDatePicker.setVisibility(View.GONE);
                }
            }
        });


        saveButton = (Button) view.findViewById(R.id.buttonResult);
        saveButton.setText(R.string.show_result);
        // Stored in the inherited field as well as set on the button. Each variant replaces it
        // with a listener that calls its own send method.
        secondClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendYearRequest();
            }
        };
        saveButton.setOnClickListener(secondClickListener);
        return view;
    }

    /**
     * Copies both pickers into the profile first, then builds the body from the profile's values,
     * so the request matches what is stored.
     */
    protected void sendYearRequest() {
        FSApplication.getActiveProfile().setForecastDate(eventDatePicker.getDate());
        FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());

        // The forecast date is read back from the profile rather than from the picker. If the
        // profile returns null, c stays at the current time and that year is sent.
        Calendar c = Calendar.getInstance();
        Date forecastDate = FSApplication.getActiveProfile().getForecastDate();
        if (forecastDate != null) {
            c.setTime(forecastDate);
        }

        int fyear = c.get(Calendar.YEAR);
        JSONObject json = new JSONObject();
        try {
            json.put("forecast_year", fyear);
            // Calendar.MONTH counts from 0, so adding 1 sends the calendar month number: index 2
            // goes out as 3. Day of month is already 1-based and is sent unchanged. The birth year
            // is not sent.
            json.put("birth_month", FSApplication.getActiveProfile().getBirthDateField(Calendar.MONTH) + 1);
            json.put("birth_day", FSApplication.getActiveProfile().getBirthDateField(Calendar.DAY_OF_MONTH));
        } catch (JSONException e) {
            AppUtils.logException(e);
            e.printStackTrace();
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.presentDialog(-3);
            }
            return;
        }
        // Section 9's inputs are disabled while the request is pending. onResultReceived
        // re-enables them when result code 9 arrives.
        setSectionsEnabled(9, false);

        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            // Sends the menu item's identifier and consumable identifier together with the JSON
            // text. The result codes 9 to 11 handled in onResultReceived match these identifiers.
            activity.sendCommand(mainMenu.getIdentifier(), mainMenu.getConsumableIdentifier(), json.toString());
        }
    }

    /**
     * Built the same way as createYearView, except for picker type 3, the month fallback
     * description and a send button wired to sendMonthRequest.
     */
    private View createMonthView(LayoutInflater inflater, ViewGroup container) {
        Calendar c = Calendar.getInstance();
        Date startDate = FSApplication.getActiveProfile().getForecastDate();
        if (startDate != null) {
            c.setTime(startDate);
        }
        int fyear = c.get(Calendar.YEAR);
        int fmonth = c.get(Calendar.MONTH);
        int fday = c.get(Calendar.DAY_OF_MONTH);

        View view = inflater.inflate(R.layout.key_features_lesson, container, false);

        actionButton = (Button) view.findViewById(R.id.buttonImport);
        actionButton.setText(R.string.import_data);
        actionButton.setOnClickListener(firstClickListener);

        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        titleView.setText(R.string.enter_data);

        descriptionText = (JustifiedTextView) view.findViewById(R.id.textViewDesc);
        String desc = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
        descriptionText.setText(desc != null ? desc : getString(R.string.month));

        sectionTwo = (LinearLayout) view.findViewById(R.id.editTextLinearLayout2);
        labelThree = (TextView) view.findViewById(R.id.textView3);
        labelThree.setText(R.string.forecast_for);
        labelTwo = (TextView) view.findViewById(R.id.textView4);
        eventDatePicker = (DatePicker) view.findViewById(R.id.datePicker2);
        eventDatePicker.setPickerType(3);
        eventDatePicker.init(fyear, fmonth, fday, new DateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day,
                                  int type) {
                labelTwo.setText(eventDatePicker.getStringRepresentation());
                FSApplication.getActiveProfile().setForecastDate(eventDatePicker.getDate());
            }
        });
        labelTwo.setText(eventDatePicker.getStringRepresentation());

        sectionTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventDatePicker.setVisibility(
                        (eventDatePicker.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
                if (birthDatePicker.getVisibility() == View.VISIBLE) {
                    birthDatePicker.setVisibility(View.GONE);
                }
            }
        });

        // As in the year variant, a missing birth date leaves the birth picker on the forecast
        // date or today.
        Date birthDate = FSApplication.getActiveProfile().getBirthDate();
        if (birthDate != null) {
            c.setTime(birthDate);
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        sectionOne = (LinearLayout) view.findViewById(R.id.editTextLinearLayout1);
        labelOne = (TextView) view.findViewById(R.id.textView2);
        birthDatePicker = (DatePicker) view.findViewById(R.id.datePicker1);
        birthDatePicker.setPickerType(4);
        birthDatePicker.init(year, month, day, new DateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day,
                                  int type) {
                labelOne.setText(birthDatePicker.getStringRepresentation());
                FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());
            }
        });
        labelOne.setText(birthDatePicker.getStringRepresentation());

        sectionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                birthDatePicker.setVisibility(
                        (birthDatePicker.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
                if (eventDatePicker.getVisibility() == View.VISIBLE) {
                    eventDatePicker.setVisibility(View.GONE);
                }
            }
        });

        saveButton = (Button) view.findViewById(R.id.buttonResult);
        saveButton.setText(R.string.show_result);
        secondClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMonthRequest();
            }
        };
        saveButton.setOnClickListener(secondClickListener);
        return view;
    }

    /**
     * Works like sendYearRequest but also sends forecast_month, converted from Calendar's
     * zero-based month: index 11 goes out as 12.
     */
    protected void sendMonthRequest() {
        FSApplication.getActiveProfile().setForecastDate(eventDatePicker.getDate());
        FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());

        Calendar c = Calendar.getInstance();
        Date forecastDate = FSApplication.getActiveProfile().getForecastDate();
        if (forecastDate != null) {
            c.setTime(forecastDate);
        }

        int fyear = c.get(Calendar.YEAR);
        int fmonth = c.get(Calendar.MONTH);
        JSONObject json = new JSONObject();
        try {
            json.put("forecast_year", fyear);
            json.put("forecast_month", fmonth + 1);
            json.put("birth_month", FSApplication.getActiveProfile().getBirthDateField(Calendar.MONTH) + 1);
            json.put("birth_day", FSApplication.getActiveProfile().getBirthDateField(Calendar.DAY_OF_MONTH));
        } catch (JSONException e) {
            AppUtils.logException(e);
            e.printStackTrace();
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.presentDialog(-3);
            }
            return;
        }
        // Disables section 10 until result code 10 re-enables it in onResultReceived.
        setSectionsEnabled(10, false);

        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.sendCommand(mainMenu.getIdentifier(), mainMenu.getConsumableIdentifier(), json.toString());
        }
    }

    /**
     * Built the same way as the other two variants, with picker type 0, the day fallback text and
     * sendDayRequest on the send button.
     */
    private View createDayView(LayoutInflater inflater, ViewGroup container) {
        Calendar c = Calendar.getInstance();
        Date startDate = FSApplication.getActiveProfile().getForecastDate();
        if (startDate != null) {
            c.setTime(startDate);
        }
        int fyear = c.get(Calendar.YEAR);
        int fmonth = c.get(Calendar.MONTH);
        int fday = c.get(Calendar.DAY_OF_MONTH);

        View view = inflater.inflate(R.layout.key_features_lesson, container, false);

        actionButton = (Button) view.findViewById(R.id.buttonImport);
        actionButton.setText(R.string.import_data);
        actionButton.setOnClickListener(firstClickListener);

        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        titleView.setText(R.string.enter_data);

        descriptionText = (JustifiedTextView) view.findViewById(R.id.textViewDesc);
        String desc = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
        descriptionText.setText(desc != null ? desc : getString(R.string.day));

        sectionTwo = (LinearLayout) view.findViewById(R.id.editTextLinearLayout2);
        labelThree = (TextView) view.findViewById(R.id.textView3);
        labelThree.setText(R.string.forecast_for);
        labelTwo = (TextView) view.findViewById(R.id.textView4);
        eventDatePicker = (DatePicker) view.findViewById(R.id.datePicker2);
        eventDatePicker.setPickerType(0);
        eventDatePicker.init(fyear, fmonth, fday, new DateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day,
                                  int type) {
                labelTwo.setText(eventDatePicker.getStringRepresentation());
                FSApplication.getActiveProfile().setForecastDate(eventDatePicker.getDate());
            }
        });
        labelTwo.setText(eventDatePicker.getStringRepresentation());

        sectionTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventDatePicker.setVisibility(
                        (eventDatePicker.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
                if (birthDatePicker.getVisibility() == View.VISIBLE) {
                    birthDatePicker.setVisibility(View.GONE);
                }
            }
        });

        Date birthDate = FSApplication.getActiveProfile().getBirthDate();
        if (birthDate != null) {
            c.setTime(birthDate);
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        sectionOne = (LinearLayout) view.findViewById(R.id.editTextLinearLayout1);
        labelOne = (TextView) view.findViewById(R.id.textView2);
        birthDatePicker = (DatePicker) view.findViewById(R.id.datePicker1);
        birthDatePicker.setPickerType(4);
        birthDatePicker.init(year, month, day, new DateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day,
                                  int type) {
                labelOne.setText(birthDatePicker.getStringRepresentation());
                FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());
            }
        });
        labelOne.setText(birthDatePicker.getStringRepresentation());

        sectionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                birthDatePicker.setVisibility(
                        (birthDatePicker.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
                if (eventDatePicker.getVisibility() == View.VISIBLE) {
                    eventDatePicker.setVisibility(View.GONE);
                }
            }
        });

        saveButton = (Button) view.findViewById(R.id.buttonResult);
        saveButton.setText(R.string.show_result);
        secondClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDayRequest();
            }
        };
        saveButton.setOnClickListener(secondClickListener);
        return view;
    }

    /**
     * Sends the full forecast date plus the birth month and day. With Calendar's zero-based month,
     * month index 0 and day 15 go out as forecast_month 1 and forecast_day 15.
     */
    protected void sendDayRequest() {
        FSApplication.getActiveProfile().setForecastDate(eventDatePicker.getDate());
        FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());

        Calendar c = Calendar.getInstance();
        Date forecastDate = FSApplication.getActiveProfile().getForecastDate();
        if (forecastDate != null) {
            c.setTime(forecastDate);
        }

        int fyear = c.get(Calendar.YEAR);
        int fmonth = c.get(Calendar.MONTH);
        int fday = c.get(Calendar.DAY_OF_MONTH);
        JSONObject json = new JSONObject();
        try {
            json.put("forecast_year", fyear);
            json.put("forecast_month", fmonth + 1);
            json.put("forecast_day", fday);
            json.put("birth_month", FSApplication.getActiveProfile().getBirthDateField(Calendar.MONTH) + 1);
            json.put("birth_day", FSApplication.getActiveProfile().getBirthDateField(Calendar.DAY_OF_MONTH));
        } catch (JSONException e) {
            AppUtils.logException(e);
            e.printStackTrace();
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.presentDialog(-3);
            }
            return;
        }
        // Disables section 11 until result code 11 re-enables it. On the JSON error path above,
        // this step is skipped.
        setSectionsEnabled(11, false);

        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.sendCommand(mainMenu.getIdentifier(), mainMenu.getConsumableIdentifier(), json.toString());
        }
    }

    /**
     * Only indexed events are handled, and plain PropertyChangeEvents are ignored. The index
     * decides the action: 0 carries a Date for the birth picker, 8 carries a Date for the forecast
     * picker, and 7 with a HashMap value re-reads this item's description.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event instanceof IndexedPropertyChangeEvent) {
            IndexedPropertyChangeEvent idxEvent = (IndexedPropertyChangeEvent)event;
            switch (idxEvent.getIndex()) {
                case 0 :
                    Date date = (Date)event.getNewValue();
                    // The null checks cover events that arrive before a variant view has assigned
                    // the picker and label fields, for example while the error layout is shown.
                    if (date != null && birthDatePicker != null && labelOne != null) {
                        birthDatePicker.setDate(date);
                        labelOne.setText(birthDatePicker.getStringRepresentation());
                    }
                    break;
                case 7 :
                    if (event.getNewValue() instanceof HashMap) {
                        // Only a non-null description replaces the text, so the current or
                        // fallback text stays when the profile has none.
                        String desc = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
                        if (desc != null) {
                            descriptionText.setText(desc);
                        }
                    }
                    break;
                case 8 :
                    // date is the variable declared under case 0. Switch cases share one scope, so
                    // it is assigned here before use.
                    date = (Date)event.getNewValue();
                    if (date != null && eventDatePicker != null && labelTwo != null) {
                        eventDatePicker.setDate(date);
                        labelTwo.setText(eventDatePicker.getStringRepresentation());
                    }
                    break;
            }
        }
    }

    @Override
    public void onResultReceived(int resultCode, Bundle resultData) {
        // Each result code decides which section is changed. 9 to 11 finish a forecast request, 14
        // only re-enables, 127 disables another command's section, and 1000 shows the same dialog
        // as a missing menu item.
        switch (resultCode) {
            case 9 :
            case 10 :
            case 11 :
                // Re-enables the section disabled when its request was sent, whether the result is
                // a success or a failure.
                setSectionsEnabled(resultCode, true);
                // A missing error_code counts as failure -3, not as success.
                int errorCode = resultData.getInt("error_code", -3);
                switch (errorCode) {
                    case 0: // OK
                        String json = resultData.getString("response");
                        // The profile stores the response under the result code, and refreshLater
                        // then updates the screen.
                        FSApplication.getActiveProfile().loadNumber(resultCode, json);
                        refreshLater();
                        break;
                    default:
                        MainActivity activity = (MainActivity)getActivity();
                        if (activity != null) {
                            // The error code itself selects the dialog shown, and the same code is
                            // also reported as text.
                            activity.presentDialog(errorCode);
                        }
                        AppUtils.reportError(String.valueOf(errorCode));
                        break;
                }
                break;
            case 14:
                // Code 14 only re-enables its section and reads no response data.
                setSectionsEnabled(resultCode, true);
                break;
            case 127:
                // Code 127 carries the affected command in its data and disables that section.
                // Without a command entry, -115 is passed instead.
                int command = resultData.getInt("command", -115);
                setSectionsEnabled(command, false);
                break;
            case 1000:
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    // Hides the progress indicator before showing dialog 1000, so the dialog does
                    // not appear over an active progress display.
                    activity.hideProgress();
                    activity.presentDialog(1000);
                }
                break;
        }
    }
}
