/*
 * Builds one of five data-entry screens for the active profile, picked by the MainMenu identifier
 * 0 to 4, and sends that screen's input to the FSPrivateServerRoutines service. onCreateView reads
 * the menu item, restores or creates the result receiver and calls one create*View method. That
 * method binds inherited fields (buttons, labels, inputs, pickers) and points the save button at
 * the matching submit* method. Each submit copies the inputs into the profile and starts the
 * service with an intent whose command equals the section number, usually disabling the section
 * first. onResultReceived re-enables the section and loads the response or shows an error dialog,
 * while propertyChange copies profile changes back into whichever views this section built.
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ru.dordelia.fatesecrets.justifiedtextview.JustifiedTextView;
import ru.dordelia.fatesecrets.mainmenu.MainMenu;
import ru.dordelia.fatesecrets.model.FSPrivateServerRoutines;
import ru.dordelia.fatesecrets.utils.AppUtils;
import ru.dordelia.fatesecrets.utils.DateSetListener;
import ru.dordelia.fatesecrets.utils.DatePicker;
import ru.dordelia.fatesecrets.utils.MyResultReceiver;
import ru.dordelia.fatesecrets.utils.ResultListener;

/**
 *
 * Здесь!!! инициализация всех разделов
 *
 */
public class KeyFeaturesFragment extends ProfileFragment implements ResultListener {

    /**
     * Carries service results back to this fragment. The same instance is put into every outgoing
     * intent and into the saved state, so a recreated fragment gets it back from onCreateView and
     * attaches itself to it again.
     */
    private MyResultReceiver resultReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fallback view. The error layout is what gets returned when the menu item is missing,
        // when there is no activity, or when the identifier is outside 0..4.
        View container_view = inflater
                .inflate(R.layout.error, container, false);

        // The creator must put a MainMenu under "main_menu_item". getIdentifier() selects the
        // section (0..4) and is also the command and request code used below.
        mainMenu = getArguments().getParcelable("main_menu_item");

        // With no menu item no section can be chosen, so the error is reported, dialog 1000 is
        // shown and the bare error layout is returned.
        if (mainMenu == null) {
            AppUtils.reportError("Main menu item is null");
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.presentDialog(1000);
            }
            return container_view;
        }

        // The receiver stored by onSaveInstanceState is reused. Anything else under that key, or
        // no saved state at all, gets a fresh receiver whose Handler is bound to the calling
        // thread's looper.
        if (savedInstanceState != null) {
            Parcelable receiverParcelable = savedInstanceState.getParcelable("receiver");
            if (receiverParcelable instanceof MyResultReceiver) {
                resultReceiver = (MyResultReceiver) receiverParcelable;
            } else {
                resultReceiver = new MyResultReceiver(new Handler());
            }
        } else {
            resultReceiver = new MyResultReceiver(new Handler());
        }

        // This runs on every view creation, restored receivers included, so results that arrive
        // after recreation reach this instance's onResultReceived.
        resultReceiver.setListener(this);

        // Titles and layouts need a context. Without an activity the error layout is kept and no
        // section is built.
        Activity activity = getActivity();
        if (activity == null) {
            return container_view;
        }

        activity.setTitle(mainMenu.getLocalizedTitle(getActivity()));
        // The identifier chosen here is also sent as the intent's "command" and used as the
        // setSectionsEnabled index in that section's submit method. Any other value leaves the
        // error layout in place.
        switch (mainMenu.getIdentifier()) {
            case 0:
                container_view = createLifeWayView(inflater, container);
                break;
            case 1:
                container_view = createExpressionView(inflater, container);
                break;
            case 2:
                container_view = createSoulMotiveView(inflater, container);
                break;
            case 3:
                container_view = createBrainView(inflater, container);
                break;
            case 4:
                container_view = createLessonView(inflater, container);
                break;
        }

        // Runs after the switch, so it sees the inputs and buttons of the section just built. On
        // the error path it is skipped.
        validateInputs();

        return container_view;
    }

    @Override
    public void onStart() {
        // A section whose request is still running stays disabled; the error layout has none
        boolean pending = mainMenu != null && FSApplication.getActiveProfile().isMarked(mainMenu.getIdentifier());
        // This only ever disables the section. Re-enabling is left to onResultReceived.
        if ( pending ) {
            setSectionsEnabled(mainMenu.getIdentifier(), !pending);
        }
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same key that onCreateView reads back, so the pending request's receiver survives a
        // configuration change.
        outState.putParcelable("receiver", resultReceiver);
        super.onSaveInstanceState(outState);
    }

    /**
     * Section 0 is a single birth date picker plus a save button. The calendar starts at the
     * current moment and is moved to the stored birth date only when the profile has one, so the
     * picker opens on that date or on today.
     */
    private View createLifeWayView(LayoutInflater inflater, ViewGroup container) {
        Calendar c = Calendar.getInstance();

        Date birthday = FSApplication.getActiveProfile().getBirthDate();
        if (birthday != null) {
            c.setTime(birthday);
        }

        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0). It is passed to the picker in that form,
        // and the +1 is only applied when the value is sent to the service.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        View container_view = inflater.inflate(R.layout.key_features_life_way, container, false);

        // These inherited fields are overwritten by whichever section gets built, so later code in
        // this fragment always sees the current section's views.
        actionButton = (Button) container_view.findViewById(R.id.buttonImport);
        actionButton.setText(R.string.import_data);
        actionButton.setOnClickListener(firstClickListener);

        titleView = (TextView) container_view.findViewById(R.id.textViewTitle);
        titleView.setText(R.string.enter_data);

        descriptionText = (JustifiedTextView) container_view.findViewById(R.id.textViewDesc);
        // A description already stored for this section takes precedence over the bundled text.
        // The local variable shadows the field, which is why the field is written as
        // this.descriptionText below.
        String descriptionText = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
        if (descriptionText == null) {
            descriptionText = getString(R.string.life_way);
        }
        this.descriptionText.setText(descriptionText);

        sectionOne = (LinearLayout) container_view.findViewById(R.id.editTextLinearLayout1);
        labelOne = (TextView) container_view.findViewById(R.id.textView2);
        birthDatePicker = (DatePicker) container_view.findViewById(R.id.datePicker1);
        // Each pick updates the label and immediately writes the date into the profile, even if
        // the user never submits.
        birthDatePicker.init(year, month, day, new DateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day, int type) {
                labelOne.setText(birthDatePicker.getStringRepresentation());
                FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());
            }
        });
        labelOne.setText(birthDatePicker.getStringRepresentation());
        // Tapping the row switches the picker between VISIBLE and GONE.
        sectionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                birthDatePicker.setVisibility((birthDatePicker.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
            }
        });

        saveButton = (Button) container_view.findViewById(R.id.buttonResult);
        thirdClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLifeWayData();
            }
        };
        saveButton.setOnClickListener(thirdClickListener);
        return container_view;
    }

    /**
     * Disables section 0, stores the picked date, then starts the service with command 0 plus day,
     * month and year read back from the profile. Month goes out one-based: a date in March has
     * Calendar.MONTH 2 and is sent as 3. With no activity the intent is built but no service is
     * started.
     */
    final void submitLifeWayData() {
        setSectionsEnabled(0, false);

        FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());

        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(),
                FSPrivateServerRoutines.class);
        intent.putExtra("receiver", resultReceiver);
        intent.putExtra("command", 0);
        intent.putExtra("day", FSApplication.getActiveProfile().getBirthDateField(
                Calendar.DAY_OF_MONTH));
        intent.putExtra("month", FSApplication.getActiveProfile().getBirthDateField(
                Calendar.MONTH) + 1);
        intent.putExtra("year", FSApplication.getActiveProfile().getBirthDateField(
                Calendar.YEAR));

        Activity activity = getActivity();
        if (activity != null) {
            activity.startService(intent);
        }
    }

    /**
     * Section 1 uses three name fields (last, first, middle) prefilled from the profile. Each
     * field's text is set before the shared textWatcher is attached, so prefilling does not
     * trigger the watcher.
     */
    private View createExpressionView(LayoutInflater inflater, ViewGroup container) {
        View container_view = inflater.inflate(R.layout.key_features_expression, container, false);

        actionButton = (Button) container_view.findViewById(R.id.buttonImport);
        actionButton.setText(R.string.import_data);
        actionButton.setOnClickListener(firstClickListener);

        titleView = (TextView) container_view.findViewById(R.id.textViewTitle);
        titleView.setText(R.string.enter_data);

        descriptionText = (JustifiedTextView) container_view.findViewById(R.id.textViewDesc);
        String descriptionText = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
        if (descriptionText == null) {
            descriptionText = getString(R.string.expression);
        }
        this.descriptionText.setText(descriptionText);

        firstInput = (EditText)container_view.findViewById(R.id.editTextLast);
        setLastName(FSApplication.getActiveProfile().getLastName());
        firstInput.addTextChangedListener(textWatcher);

        secondInput = (EditText)container_view.findViewById(R.id.editTextFirst);
        setFirstName(FSApplication.getActiveProfile().getFirstName());
        secondInput.addTextChangedListener(textWatcher);

        thirdInput = (EditText)container_view.findViewById(R.id.editTextMiddle);
        setMiddleName(FSApplication.getActiveProfile().getMiddleName());
        thirdInput.addTextChangedListener(textWatcher);

        saveButton = (Button) container_view.findViewById(R.id.buttonResult);
        thirdClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitExpressionData();
            }
        };
        saveButton.setOnClickListener(thirdClickListener);
        return container_view;
    }

    /**
     * Copies the three fields into the profile and builds command 1. middle_name is only added
     * when the middle field has text. With an empty middle field the intent goes to dialog 2000
     * instead of the service, and the section is not disabled here. Otherwise section 1 is
     * disabled and the service is started.
     */
    protected void submitExpressionData() {
        FSApplication.getActiveProfile().setLastName(firstInput.getText().toString());
        FSApplication.getActiveProfile().setFirstName(secondInput.getText().toString());
        FSApplication.getActiveProfile().setMiddleName(thirdInput.getText().toString());

        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), FSPrivateServerRoutines.class);
        intent.putExtra("receiver", resultReceiver);
        intent.putExtra("command", 1);
        intent.putExtra("first_name", FSApplication.getActiveProfile().getFirstName());
        if (thirdInput.length() > 0) {
            intent.putExtra("middle_name", FSApplication.getActiveProfile().getMiddleName());
        }
        intent.putExtra("last_name", FSApplication.getActiveProfile().getLastName());
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            if (thirdInput.length() == 0) {
                activity.presentDialogWithIntent(2000, intent);
            } else {
                setSectionsEnabled(1, false);
                activity.startService(intent);
            }
        }
    }

    /**
     * Section 2 reuses the expression layout and the same three-name setup. Only the fallback
     * description and the submit method differ.
     */
    private View createSoulMotiveView(LayoutInflater inflater, ViewGroup container) {
        View container_view = inflater.inflate(R.layout.key_features_expression, container, false);

        actionButton = (Button) container_view.findViewById(R.id.buttonImport);
        actionButton.setText(R.string.import_data);
        actionButton.setOnClickListener(firstClickListener);

        titleView = (TextView) container_view.findViewById(R.id.textViewTitle);
        titleView.setText(R.string.enter_data);

        descriptionText = (JustifiedTextView) container_view.findViewById(R.id.textViewDesc);
        String descriptionText = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
        if (descriptionText == null) {
            descriptionText = getString(R.string.soul_motive);
        }
        this.descriptionText.setText(descriptionText);

        firstInput = (EditText)container_view.findViewById(R.id.editTextLast);
        setLastName(FSApplication.getActiveProfile().getLastName());
        firstInput.addTextChangedListener(textWatcher);

        secondInput = (EditText)container_view.findViewById(R.id.editTextFirst);
        setFirstName(FSApplication.getActiveProfile().getFirstName());
        secondInput.addTextChangedListener(textWatcher);

        thirdInput = (EditText)container_view.findViewById(R.id.editTextMiddle);
        setMiddleName(FSApplication.getActiveProfile().getMiddleName());
        thirdInput.addTextChangedListener(textWatcher);

        saveButton = (Button) container_view.findViewById(R.id.buttonResult);
        thirdClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSoulMotiveData();
            }
        };
        saveButton.setOnClickListener(thirdClickListener);
        return container_view;
    }

    /**
     * Same flow as submitExpressionData, but with command 2 and section index 2. An empty middle
     * name routes the intent to dialog 2000 instead of starting the service.
     */
    protected void submitSoulMotiveData() {
        FSApplication.getActiveProfile().setLastName(firstInput.getText().toString());
        FSApplication.getActiveProfile().setFirstName(secondInput.getText().toString());
        FSApplication.getActiveProfile().setMiddleName(thirdInput.getText().toString());

        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), FSPrivateServerRoutines.class);
        intent.putExtra("receiver", resultReceiver);
        intent.putExtra("command", 2);
        intent.putExtra("first_name", FSApplication.getActiveProfile().getFirstName());
        if (thirdInput.length() > 0) {
            intent.putExtra("middle_name", FSApplication.getActiveProfile().getMiddleName());
        }
        intent.putExtra("last_name", FSApplication.getActiveProfile().getLastName());

        if (thirdInput.length() == 0) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.presentDialogWithIntent(2000, intent);
            }
        } else {
            setSectionsEnabled(2, false);
            getActivity().startService(intent);
        }
    }

    /**
     * Section 3 has a first-name field and a date picker on the key_features_brain layout. The
     * picker type is set to 1 before init is called.
     */
    private View createBrainView(LayoutInflater inflater, ViewGroup container) {
        Calendar c = Calendar.getInstance();

        Date birthday = FSApplication.getActiveProfile().getBirthDate();
        if (birthday != null) {
            c.setTime(birthday);
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        View container_view = inflater.inflate(R.layout.key_features_brain, container, false);

        actionButton = (Button) container_view.findViewById(R.id.buttonImport);
        actionButton.setText(R.string.import_data);
        actionButton.setOnClickListener(firstClickListener);

        titleView = (TextView) container_view.findViewById(R.id.textViewTitle);
        titleView.setText(R.string.enter_data);

        descriptionText = (JustifiedTextView) container_view.findViewById(R.id.textViewDesc);
        String descriptionText = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
        if (descriptionText == null) {
            descriptionText = getString(R.string.brain);
        }
        this.descriptionText.setText(descriptionText);

        // Only secondInput is bound here, so firstInput and thirdInput stay null, and the last and
        // middle name setters do nothing in this section.
        secondInput = (EditText)container_view.findViewById(R.id.editTextFirst);
        setFirstName(FSApplication.getActiveProfile().getFirstName());
        secondInput.addTextChangedListener(textWatcher);

        sectionOne = (LinearLayout) container_view.findViewById(R.id.editTextLinearLayout1);
        labelOne = (TextView) container_view.findViewById(R.id.textView2);
        birthDatePicker = (DatePicker) container_view.findViewById(R.id.datePicker1);
        birthDatePicker.setPickerType(1);
        birthDatePicker.init(year, month, day, new DateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day, int type) {
                labelOne.setText(birthDatePicker.getStringRepresentation());
                FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());
            }
        });
        labelOne.setText(birthDatePicker.getStringRepresentation());
        sectionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 birthDatePicker.setVisibility((birthDatePicker.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
            }
        });

        saveButton = (Button) container_view.findViewById(R.id.buttonResult);
        thirdClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBrainData();
            }
        };
        saveButton.setOnClickListener(thirdClickListener);
        return container_view;
    }

    /**
     * Stores the first name and the picked date, then sends command 3 with only the name and the
     * day of month; month and year are not sent. The section is disabled just before the service
     * starts.
     */
    protected void submitBrainData() {
        FSApplication.getActiveProfile().setFirstName(secondInput.getText().toString());
        FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());

        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), FSPrivateServerRoutines.class);
        intent.putExtra("receiver", resultReceiver);
        intent.putExtra("command", 3);
        intent.putExtra("name", FSApplication.getActiveProfile().getFirstName());
        intent.putExtra("day", FSApplication.getActiveProfile().getBirthDateField(Calendar.DAY_OF_MONTH));

        setSectionsEnabled(3, false);
        getActivity().startService(intent);
    }

    /**
     * Section 4 has two pickers: one whose values come from R.array.intervals, and a birth date
     * picker. Opening either picker hides the other, so at most one stays open after a tap.
     */
    private View createLessonView(LayoutInflater inflater, ViewGroup container) {
        int lesson = FSApplication.getActiveProfile().getLessonNumber();

        Calendar c = Calendar.getInstance();

        Date birthday = FSApplication.getActiveProfile().getBirthDate();
        if (birthday != null) {
            c.setTime(birthday);
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        View container_view = inflater.inflate(R.layout.key_features_lesson, container, false);

        actionButton = (Button) container_view.findViewById(R.id.buttonImport);
        actionButton.setText(R.string.import_data);
        actionButton.setOnClickListener(firstClickListener);

        titleView = (TextView) container_view.findViewById(R.id.textViewTitle);
        titleView.setText(R.string.enter_data);

        descriptionText = (JustifiedTextView) container_view.findViewById(R.id.textViewDesc);
        String descriptionText = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
        if (descriptionText == null) {
            descriptionText = getString(R.string.lesson);
        }
        this.descriptionText.setText(descriptionText);

        sectionTwo = (LinearLayout) container_view.findViewById(R.id.editTextLinearLayout2);
        labelTwo = (TextView) container_view.findViewById(R.id.textView4);
        eventDatePicker = (DatePicker) container_view.findViewById(R.id.datePicker2);
        String[] pickerValues = getResources().getStringArray(R.array.intervals);
        eventDatePicker.setPickerValues(pickerValues);
        // The stored lesson number is passed in the month position. When a value is picked, the
        // listener stores the type argument as the new lesson number.
        eventDatePicker.init(year, lesson, day, new DateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day, int type) {
                labelTwo.setText(eventDatePicker.getStringRepresentation());
                FSApplication.getActiveProfile().setLessonNumber(type);
            }
        });
        labelTwo.setText(eventDatePicker.getStringRepresentation());
        // birthDatePicker is only read when the row is clicked, and by then the code below has
        // bound it.
        sectionTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventDatePicker.setVisibility((eventDatePicker.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
                if (birthDatePicker.getVisibility() == View.VISIBLE) {
                    birthDatePicker.setVisibility(View.GONE);
                }
            }
        });

        sectionOne = (LinearLayout) container_view.findViewById(R.id.editTextLinearLayout1);
        labelOne = (TextView) container_view.findViewById(R.id.textView2);
        birthDatePicker = (DatePicker) container_view.findViewById(R.id.datePicker1);
        birthDatePicker.init(year, month, day, new DateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day, int type) {
                labelOne.setText(birthDatePicker.getStringRepresentation());
                FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());
            }
        });
        labelOne.setText(birthDatePicker.getStringRepresentation());
        sectionOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                birthDatePicker.setVisibility((birthDatePicker.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
                if (eventDatePicker.getVisibility() == View.VISIBLE) {
                    eventDatePicker.setVisibility(View.GONE);
                }
            }
        });

        saveButton = (Button) container_view.findViewById(R.id.buttonResult);
        thirdClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLessonData();
            }
        };
        saveButton.setOnClickListener(thirdClickListener);
        return container_view;
    }

    /**
     * Stores the interval picker's value as the lesson number and sends it one-based together with
     * the full birth date under command 4. For example, a stored lesson 0 is sent as number 1, and
     * a March birth date is sent with month 3.
     */
    protected void submitLessonData() {
        FSApplication.getActiveProfile().setLessonNumber(eventDatePicker.getValue());
        FSApplication.getActiveProfile().setBirthDate(birthDatePicker.getDate());

        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), FSPrivateServerRoutines.class);
        intent.putExtra("receiver", resultReceiver);
        intent.putExtra("command", 4);
        intent.putExtra("number", FSApplication.getActiveProfile().getLessonNumber() + 1);
        intent.putExtra("day", FSApplication.getActiveProfile().getBirthDateField(Calendar.DAY_OF_MONTH));
        intent.putExtra("month", FSApplication.getActiveProfile().getBirthDateField(Calendar.MONTH) + 1);
        intent.putExtra("year", FSApplication.getActiveProfile().getBirthDateField(Calendar.YEAR));

        setSectionsEnabled(4, false);
        getActivity().startService(intent);
    }

    /**
     * A null name clears the field. Nothing happens when the current section has no such input:
     * here firstInput is null in sections 0, 3 and 4.
     */
    private void setLastName(String lastName) {
        if (firstInput != null) {
            if (lastName != null) {
                firstInput.setText(lastName);
            } else {
                firstInput.setText("");
            }
        }
    }

    /**
     * Same rule for the middle-name field, which exists only in sections 1 and 2.
     */
    private void setMiddleName(String middleName) {
        if (thirdInput != null) {
            if (middleName != null) {
                thirdInput.setText(middleName);
            } else {
                thirdInput.setText("");
            }
        }
    }

    /**
     * Same rule for the first-name field, which exists in sections 1, 2 and 3.
     */
    private void setFirstName(String firstName) {
        if (secondInput != null) {
            if (firstName != null) {
                secondInput.setText(firstName);
            } else {
                secondInput.setText("");
            }
        }
    }

    /**
     * Only indexed events are handled. Index 0 carries the birth date, and indexes 1, 2 and 3
     * carry the first, middle and last name. For index 7, a HashMap value makes the section's
     * description be read again from the profile. Other indexes are ignored.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (!(event instanceof IndexedPropertyChangeEvent)) {
            return;
        }

        IndexedPropertyChangeEvent indexedPropertyChangeEvent = (IndexedPropertyChangeEvent) event;
        switch (indexedPropertyChangeEvent.getIndex()) {
            case 0: {
                Date date = (Date) event.getNewValue();
                // The picker and label exist only in sections 0, 3 and 4. Elsewhere they are null
                // and the date is dropped.
                if ((date != null) && (birthDatePicker != null) && (labelOne != null)) {
                    birthDatePicker.setDate(date);
                    labelOne.setText(birthDatePicker.getStringRepresentation());
                }
                break;
            }
            case 1: {
                setFirstName((String) event.getNewValue());
                break;
            }
            case 2: {
                setMiddleName((String) event.getNewValue());
                break;
            }
            case 3: {
                setLastName((String) event.getNewValue());
                break;
            }
            case 7: {
                if (event.getNewValue() instanceof HashMap) {
                    String descriptionText = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());
                    // A null description leaves the current text shown.
                    if (descriptionText != null) {
                        this.descriptionText.setText(descriptionText);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Request codes 0 to 4 are answers for those sections. The section is re-enabled first.
     * error_code 0 loads the response string into the profile for that section and then calls
     * refreshLater. Any other error code, including -3 when the key is missing, is shown as a
     * dialog with that number and reported.
     */
    @Override
    public void onResultReceived(int requestCode, Bundle resultData) {
        switch (requestCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                setSectionsEnabled(requestCode, true);
                int errorCode = resultData.getInt("error_code", -3);
                if (errorCode == 0) {
                    FSApplication.getActiveProfile().loadNumber(requestCode, resultData.getString("response"));
                    refreshLater();
                } else {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.presentDialog(errorCode);
                    }
                    AppUtils.reportError(String.valueOf(errorCode));
                }
                break;
            }
            // Code 14 only re-enables index 14. It reads no response and shows no dialog.
            case 14: {
                setSectionsEnabled(requestCode, true);
                break;
            }
            // Code 127 disables the section named by the "command" extra, with -115 used when that
            // extra is absent.
            case 127: {
                int command = resultData.getInt("command", -115);
                setSectionsEnabled(command, false);
                break;
            }
            // Codes 20 and 1000 hide the activity's progress and show the dialog with the same
            // number.
            case 20: {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.hideProgress();
                    activity.presentDialog(20);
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
            default:
                // Do nothing
                break;
        }
    }
}
