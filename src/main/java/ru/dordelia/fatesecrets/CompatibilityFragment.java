/*
 * Collects names for a two-step compatibility calculation for the menu sections with identifiers 5
 * and 6, and sends them as a command through MainActivity. Step 0 shows the active profile's own
 * last, first and middle names. Its save button stores them and moves to step 1, a new instance of
 * this fragment on the back stack that shows and stores the partner's names. Step 1 packs both
 * name sets into JSON and either sends the command at once or, when the middle field is empty,
 * first presents a dialog carrying the request. Replies reach onResultReceived through a result
 * receiver kept across recreation, and profile changes reach propertyChange; both update the shown
 * fields or the sections' enabled state.
 */
package ru.dordelia.fatesecrets;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dordelia.fatesecrets.justifiedtextview.JustifiedTextView;
import ru.dordelia.fatesecrets.mainmenu.MainMenu;
import ru.dordelia.fatesecrets.utils.AppUtils;
import ru.dordelia.fatesecrets.utils.MyResultReceiver;
import ru.dordelia.fatesecrets.utils.ResultListener;

public class CompatibilityFragment extends ProfileFragment implements ResultListener {
    /**
     * Step read from the "compatibility_state" argument: 0 (the default when the key is absent)
     * for the owner's names, 1 for the partner's names; any other value makes the view builders
     * assign no new save-button listener.
     */
    private int compatibilityState;
    /**
     * Saved in onSaveInstanceState, so a recreated fragment reuses the saved receiver instead of
     * always making a new one.
     */
    private MyResultReceiver resultReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The error layout is returned when the menu item or activity is missing, or when
        // identifier is neither 5 nor 6.
        View rootView = inflater.inflate(R.layout.error, container, false);

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle holding "main_menu_item".
        mainMenu = getArguments().getParcelable("main_menu_item");

        if (mainMenu == null) {
            AppUtils.reportError("Main menu item is null");

            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null)
                mainActivity.presentDialog(1000);
        } else {
            // Read only when the menu item exists; a missing key gives step 0.
            compatibilityState = getArguments().getInt("compatibility_state", 0);

            // On recreation the saved receiver is kept only if it is a MyResultReceiver. Anything
            // else, or no saved state, gets a new receiver whose Handler is bound to the looper of
            // the thread running onCreateView.
            if (bundle != null) {
                Parcelable parcelable = bundle.getParcelable("receiver");

                if (parcelable instanceof MyResultReceiver)
                    resultReceiver = (MyResultReceiver) parcelable;
                else
                    resultReceiver = new MyResultReceiver(new Handler());
            } else
                resultReceiver = new MyResultReceiver(new Handler());

            // Set on every creation, restored or new, so callbacks reach this fragment instance.
            resultReceiver.setListener(this);

            Activity activity = getActivity();

            if (activity != null) {
                // 5 selects the common variant and 6 the business variant; the two differ only in
                // title and fallback description.
                switch (mainMenu.getIdentifier()) {
                    case 5:
                        activity.setTitle(R.string.compatibility_common);

                        rootView = createCommonView(inflater, container, compatibilityState);
                        break;
                    case 6:
                        activity.setTitle(R.string.compatibility_business);

                        rootView = createBusinessView(inflater, container, compatibilityState);
                        break;
                }

                // Runs after the view builder has prefilled the inputs, so it sees the names
                // already shown.
                validateInputs();
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        // This only disables sections while this item's command is pending and never re-enables
        // them. Re-enabling happens in onResultReceived. The error layout has no section.
        boolean pending = mainMenu != null && FSApplication.getActiveProfile().isMarked(mainMenu.getIdentifier());

        if (pending)
            setSectionsEnabled(mainMenu.getIdentifier(), !pending);

        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under "receiver", the key onCreateView reads back on recreation.
        outState.putParcelable("receiver", resultReceiver);

        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the name form for identifier 5 into inherited fields. In step 0 it prefills the
     * owner's names, its save button calls openNextStep, and the import button gets
     * firstClickListener. In step 1 it prefills the partner's names, its save button calls
     * submitData, and the import button gets secondClickListener.
     */
    private View createCommonView(LayoutInflater inflater, final ViewGroup container, final int state) {
        View rootView = inflater.inflate(R.layout.key_features_expression,
                container, false);

        actionButton = (Button) rootView.findViewById(R.id.buttonImport);
        actionButton.setText(R.string.import_data);

        titleView = (TextView) rootView.findViewById(R.id.textViewTitle);
        titleView.setText(R.string.enter_data);

        descriptionText = (JustifiedTextView) rootView.findViewById(R.id.textViewDesc);

        // A description stored in the profile for this section wins; the packaged common text is
        // used only while none is stored.
        String description = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());

        descriptionText.setText(description == null ? getString(R.string.common) : description);

        firstInput = (EditText) rootView.findViewById(R.id.editTextLast);
        setLastName(state == 0 ? FSApplication.getActiveProfile().getLastName() :
                FSApplication.getActiveProfile().getPartnerLastName());
        // The watcher is attached after the text is set, so prefilling does not trigger it; the
        // validateInputs call in onCreateView covers the initial state instead.
        firstInput.addTextChangedListener(textWatcher);

        secondInput = (EditText) rootView.findViewById(R.id.editTextFirst);
        setFirstName(state == 0 ? FSApplication.getActiveProfile().getFirstName() :
                FSApplication.getActiveProfile().getPartnerFirstName());
        secondInput.addTextChangedListener(textWatcher);

        thirdInput = (EditText) rootView.findViewById(R.id.editTextMiddle);
        setMiddleName(state == 0 ? FSApplication.getActiveProfile().getMiddleName() :
                FSApplication.getActiveProfile().getPartnerMiddleName());
        thirdInput.addTextChangedListener(textWatcher);

        saveButton = (Button) rootView.findViewById(R.id.buttonResult);

        if (state == 0) {
            saveButton.setText(R.string.further);
            thirdClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNextStep();
                }
            };
            actionButton.setOnClickListener(firstClickListener);
        } else if (state == 1) {
            saveButton.setText(R.string.show_result);
            thirdClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitData();
                }
            };
            actionButton.setOnClickListener(secondClickListener);
        }

        // The same thirdClickListener field is overwritten on each build, so the button always
        // gets the listener of the step just built.
        saveButton.setOnClickListener(thirdClickListener);

        return rootView;
    }

    /**
     * Step 0 action. The owner's names are written to the active profile before branching, so the
     * profile holds them whichever path follows.
     */
    final void openNextStep() {
        FSApplication.getActiveProfile().setLastName(firstInput.getText().toString());
        FSApplication.getActiveProfile().setFirstName(secondInput.getText().toString());
        FSApplication.getActiveProfile().setMiddleName(thirdInput.getText().toString());

        // With an empty middle name the form does not advance directly; dialog 2000 receives an
        // intent carrying the same menu item and step 1 that the fragment arguments below would
        // carry.
        if (thirdInput.length() == 0) {
            Intent intent = new Intent("compatibility_state");

            intent.putExtra("main_menu_item", mainMenu);
            intent.putExtra("compatibility_state", 1);

            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null)
                mainActivity.presentDialogWithIntent(2000, intent);
        } else {
            // Detaches this instance from profile property events before it is replaced, so the
            // outgoing form stops updating its fields.
            FSApplication.getActiveProfile().removePropertyListener(this);

            Activity activity = getActivity();

            if (activity != null) {
                FragmentManager fragmentManager = activity.getFragmentManager();

                CompatibilityFragment fragment = new CompatibilityFragment();
                Bundle args = new Bundle();
                args.putParcelable("main_menu_item", mainMenu);
                args.putInt("compatibility_state", 1);
                fragment.setArguments(args);

                // Tagged with the section's identifier name and added to the back stack, so Back
                // returns to step 0 and uses the third and fourth (slide-right) animations.
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.animator.fragment_slide_left_enter,
                                R.animator.fragment_slide_left_exit,
                                R.animator.fragment_slide_right_enter,
                                R.animator.fragment_slide_right_exit)
                        .replace(R.id.content_frame, fragment, mainMenu.getIdentifierName())
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    /**
     * Step 1 action. Saves the partner's names, then builds args such as {"1": {"last_name": own
     * last, "first_name": own first, "middle_name": own middle}, "2": {the partner's names under
     * the same keys}}. Here "1" is the profile owner and "2" the partner, and the owner's
     * middle_name is left out when the profile holds null.
     */
    final void submitData() {
        String last = firstInput.getText().toString();
        String first = secondInput.getText().toString();
        String middle = thirdInput.getText().toString();

        FSApplication.getActiveProfile().setPartnerLastName(last);
        FSApplication.getActiveProfile().setPartnerFirstName(first);
        FSApplication.getActiveProfile().setPartnerMiddleName(middle);

        JSONObject args = new JSONObject();

        try {
            JSONObject partnerNames = new JSONObject();

            partnerNames.put("last_name", last);
            partnerNames.put("first_name", first);

            if (middle != null)
                partnerNames.put("middle_name", middle);

            JSONObject ownNames = new JSONObject();

            ownNames.put("last_name", FSApplication.getActiveProfile().getLastName());
            ownNames.put("first_name", FSApplication.getActiveProfile().getFirstName());

            String ownMiddleName = FSApplication.getActiveProfile().getMiddleName();

            if (ownMiddleName != null)
                ownNames.put("middle_name", ownMiddleName);

            args.put("1", ownNames);
            args.put("2", partnerNames);
        } catch (JSONException ex) {
            AppUtils.logException(ex);
            ex.printStackTrace();

            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null)
                mainActivity.presentDialog(-3);

            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();

        // The empty-middle check matches step 0. Dialog 2000 gets an ACTION_SYNC intent with the
        // command, product id and the JSON as "delayed_command". Otherwise the section is disabled
        // first and the command sent now; onResultReceived case 5 or 6 enables it again.
        if (thirdInput.length() == 0) {
            Intent intent = new Intent(Intent.ACTION_SYNC);
            intent.putExtra("command", mainMenu.getIdentifier());
            intent.putExtra("product_id", mainMenu.getConsumableIdentifier());
            intent.putExtra("delayed_command", args.toString());

            if (mainActivity != null)
                mainActivity.presentDialogWithIntent(2000, intent);
        } else {
            setSectionsEnabled(mainMenu.getIdentifier(), false);

            if (mainActivity != null)
                mainActivity.sendCommand(mainMenu.getIdentifier(), mainMenu.getConsumableIdentifier(), args.toString());
        }
    }

    /**
     * Same steps as createCommonView, for identifier 6; only the fallback description differs,
     * using R.string.business.
     */
    private View createBusinessView(LayoutInflater inflater, final ViewGroup container,
                                  final int state) {
        View rootView = inflater.inflate(R.layout.key_features_expression,
                container, false);

        actionButton = (Button) rootView.findViewById(R.id.buttonImport);
        actionButton.setText(R.string.import_data);

        titleView = (TextView) rootView.findViewById(R.id.textViewTitle);
        titleView.setText(R.string.enter_data);

        descriptionText = (JustifiedTextView) rootView.findViewById(R.id.textViewDesc);

        String description = FSApplication.getActiveProfile().getDescription(mainMenu.getIdentifier());

        descriptionText.setText(description == null ? getString(R.string.business) : description);

        firstInput = (EditText) rootView.findViewById(R.id.editTextLast);
        setLastName(state == 0 ? FSApplication.getActiveProfile().getLastName() :
                FSApplication.getActiveProfile().getPartnerLastName());
        firstInput.addTextChangedListener(textWatcher);

        secondInput = (EditText) rootView.findViewById(R.id.editTextFirst);
        setFirstName(state == 0 ? FSApplication.getActiveProfile().getFirstName() :
                FSApplication.getActiveProfile().getPartnerFirstName());
        secondInput.addTextChangedListener(textWatcher);

        thirdInput = (EditText) rootView.findViewById(R.id.editTextMiddle);
        setMiddleName(state == 0 ? FSApplication.getActiveProfile().getMiddleName() :
                FSApplication.getActiveProfile().getPartnerMiddleName());
        thirdInput.addTextChangedListener(textWatcher);

        saveButton = (Button) rootView.findViewById(R.id.buttonResult);

        if (state == 0) {
            saveButton.setText(R.string.further);
            thirdClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNextStep();
                }
            };
            actionButton.setOnClickListener(firstClickListener);
        } else if (state == 1) {
            saveButton.setText(R.string.show_result);
            thirdClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitData();
                }
            };
            actionButton.setOnClickListener(secondClickListener);
        }

        saveButton.setOnClickListener(thirdClickListener);

        return rootView;
    }

    /**
     * This one puts the last name into firstInput, setFirstName puts the first name into
     * secondInput, and setMiddleName puts the middle name into thirdInput. A null value clears the
     * field instead of leaving old text.
     */
    private void setLastName(String lastName) {
        if (firstInput != null) {
            if (lastName != null)
                firstInput.setText(lastName);
            else
                firstInput.setText("");
        }
    }

    /**
     * Same rule as setLastName, applied to thirdInput.
     */
    private void setMiddleName(String middleName) {
        if (thirdInput != null) {
            if (middleName != null)
                thirdInput.setText(middleName);
            else
                thirdInput.setText("");
        }
    }

    /**
     * Same rule as setLastName, applied to secondInput.
     */
    private void setFirstName(String firstName) {
        if (secondInput != null) {
            if (firstName != null)
                secondInput.setText(firstName);
            else
                secondInput.setText("");
        }
    }

    /**
     * Only indexed events are handled; a plain PropertyChangeEvent is ignored. Indices 1 and 4
     * both write the first-name field, 2 and 5 the middle name, and 3 and 6 the last name,
     * whichever step the form shows.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt instanceof IndexedPropertyChangeEvent) {
            switch (((IndexedPropertyChangeEvent) evt).getIndex()) {
                case 1:
                case 4:
                    setFirstName((String) evt.getNewValue());
                    break;
                case 2:
                case 5:
                    setMiddleName((String) evt.getNewValue());
                    break;
                case 3:
                case 6:
                    setLastName((String) evt.getNewValue());
                    break;
                case 7:
                    // Index 7 with a HashMap value reloads the section's description; if the
                    // profile still has none, the current text stays.
                    if (evt.getNewValue() instanceof HashMap<?, ?>) {
                        String description = FSApplication.getActiveProfile()
                                .getDescription(mainMenu.getIdentifier());

                        if (description != null)
                            descriptionText.setText(description);
                    }
                    break;
            }
        }
    }

    @Override
    public void onResultReceived(int resultCode, Bundle resultData) {
        // 127 disables the sections of the command named in the data, or of -115 when "command" is
        // absent.
        switch (resultCode) {
            case 127:
                setSectionsEnabled(resultData.getInt("command", -115), false);
                break;
            // 14 enables section 14, passing the result code itself as the identifier.
            case 14:
                setSectionsEnabled(resultCode, true);
                break;
            // 1000 hides the progress indicator and shows dialog 1000, the same dialog used when
            // the menu item is missing.
            case 1000:
                MainActivity mainActivity = (MainActivity) getActivity();

                if (mainActivity != null) {
                    mainActivity.hideProgress();
                    mainActivity.presentDialog(1000);
                }
                break;
            case 5:
            // 5 and 6 are replies to the two compatibility commands; the result code doubles as
            // the section identifier. Sections are enabled before the error code is checked, so a
            // failed reply unlocks them too.
            case 6: {
                setSectionsEnabled(resultCode, true);

                // A reply without "error_code" counts as -3, which then presents dialog -3, the
                // same one shown on a JSON failure.
                int errorCode = resultData.getInt("error_code", -3);

                switch (errorCode) {
                    // On success the response is stored under the section's key and the screen
                    // refreshes later.
                    case 0:
                        FSApplication.getActiveProfile().loadNumber(resultCode, resultData.getString("response"));
                        refreshLater();
                        break;
                    default:
                        mainActivity = (MainActivity) getActivity();

                        if (mainActivity != null)
                            mainActivity.presentDialog(errorCode);

                        // The error code is reported as its decimal string; for example 7 becomes
                        // "7".
                        AppUtils.reportError(String.valueOf(errorCode));
                }
                break;
            }
        }
    }
}
