/*
 * Shows an alert or progress dialog chosen by an integer id and reports the user's choice back to
 * the hosting activity. The id, and optionally an Intent, are stored in the fragment's arguments
 * Bundle by newInstance, so onCreateDialog can rebuild the same dialog after the fragment is
 * recreated. Button clicks and cancellation call the activity through ResultCallback. onStatus(id,
 * code) receives 1 for the positive button, 0 for the negative one and -1 for cancel, while id
 * 2000 uses onDialogResult to hand the Intent back. The listener is set in onAttach and cleared in
 * onDetach, so each callback first checks it for null and is silently dropped while the fragment
 * is detached.
 */
package ru.dordelia.fatesecrets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import ru.dordelia.fatesecrets.utils.ResultCallback;

public class ErrorDialogFragment extends DialogFragment {

    /**
     * The attached activity cast to ResultCallback. It is null before onAttach and after onDetach,
     * which is why every click handler and onCancel guard their calls with a null check.
     */
    ResultCallback listener;

    /**
     * Stores only the id, so onCreateDialog reads a null Intent. The default and -7 cases then
     * fall back to the -115 sentinel, and case 2000 passes null to onDialogResult.
     */
    public static ErrorDialogFragment newInstance(int id) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Also stores the Intent under "holder". Cases -7 and default read its int extra "command" to
     * put a numeric code in the message, and case 2000 returns the Intent unchanged from its
     * positive button. The return type is DialogFragment, so callers need a cast to reach
     * ErrorDialogFragment members.
     */
    public static DialogFragment newInstance(int id, Intent status) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putParcelable("holder", status);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        // A null activity leaves the listener unchanged. Otherwise the cast below throws
        // ClassCastException if the host activity does not implement ResultCallback, so any
        // activity showing this fragment must implement it.
        if (activity != null) {
            listener = (ResultCallback) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Dropping the reference means buttons clicked after detach no longer reach the old
        // activity.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Assumes the fragment was built with newInstance; without arguments getArguments returns
        // null and this line throws. Cancel reports -1 with the dialog's own id, so the host can
        // tell it apart from 0 (negative) and 1 (positive).
        int id = getArguments().getInt("id");
        if (listener != null)
            listener.onStatus(id, -1);
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each case sets either builder or progressDialog. The return at the end prefers
        // progressDialog, and case -7 returns its own dialog directly.
        AlertDialog.Builder builder = null;
        ProgressDialog progressDialog = null;
        int id = getArguments().getInt("id");
        // Null when the fragment was created with the single-argument newInstance.
        Intent status = getArguments().getParcelable("holder");
        // Only the default case assigns and uses this.
        String msg;
        // -115 in the "command" extra means that no error code was passed
        switch (id) {
            // The negative "settings" button reports 0 and the positive "repeat" button reports 1,
            // so the host can branch between opening settings and retrying.
            case -10:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.no_internet_warning)
                        .setNegativeButton(R.string.settings, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(-10, 0);
                        })
                        .setPositiveButton(R.string.repeat, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(-10, 1);
                        }).setCancelable(true);
                break;
            // Same two-button scheme as -10: cancel reports 0 and repeat reports 1, both with id
            // -9.
            case -9:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.products_not_loaded)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(-9, 0);
                        })
                        .setPositiveButton(R.string.repeat, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(-9, 1);
                        }).setCancelable(true);
                break;
            // The lambda captures the local id, which is -1011 in this branch, so the reported
            // pair is (-1011, 1).
            case -1011:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.IABHELPER_ALREADY_PROCESSING)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    if (listener != null)
                                        listener.onStatus(id, 1);
                                });
                break;
            // Like most single-button cases below, OK dismisses the dialog and reports (id, 1)
            // through onStatus with the id written as a literal.
            case 405:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.request_not_allowed)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(405, 1);
                        });
                break;
            // The OK button only dismisses, so the host hears nothing from it. It is only notified
            // if the dialog is cancelled, through onCancel with -1.
            case 404:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.url_not_found)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                break;
            case 2:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.AT_LEAST_ANONYMOUS_ACCESS_REQUIRED_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(2, 1);
                        });
                break;
            // The message is the error_by format string filled with the number 20. The handler
            // does not call dismiss, so closing relies on AlertDialog dismissing itself after a
            // button click.
            case 20:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(getString(R.string.error_by, 20))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            if (listener != null)
                                listener.onStatus(20, 1);
                        });
                break;
            case 7:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.MISSING_REQUIRED_PARAMS_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(7, 1);
                        });
                break;
            case 13:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.LOGIN_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(13, 1);
                        });
                break;
            case 14:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.PASSWORDS_NOTEQUAL_ERROR)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    if (listener != null)
                                        listener.onStatus(14, 1);
                                });
                break;
            case 15:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.OLD_PASSWORD_INVALID_ERROR)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    if (listener != null)
                                        listener.onStatus(15, 1);
                                });
                break;
            case 16:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.USER_NOT_FOUND_ERROR)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    if (listener != null)
                                        listener.onStatus(16, 1);
                                });
                break;
            case 17:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_NUMBERS_FORMAT_ERROR)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    if (listener != null)
                                        listener.onStatus(17, 1);
                                });
                break;
            case 18:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_NAME_FORMAT_ERROR)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    if (listener != null)
                                        listener.onStatus(18, 1);
                                });
                break;
            // The positive button returns the holder intent through onDialogResult rather than
            // onStatus, so the caller gets its data back to continue. The intent is null if this
            // id was created without one. The negative button reports 0 through onStatus.
            case 2000:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.MIDDLE_NAME_WARNING)
                        .setNegativeButton(R.string.cancel,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    if (listener != null)
                                        listener.onStatus(2000, 0);
                                })
                        .setPositiveButton(R.string.next,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    if (listener != null)
                                        listener.onDialogResult(2000, 1, status);
                                }).setCancelable(true);
                break;
            case 12:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.USER_ALREADY_EXIST_ERROR)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    if (listener != null)
                                        listener.onStatus(12, 1);
                                });
                break;
            case 11:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_PASSWORD_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(11, 1);
                        });
                break;
            case 10:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_EMAIL_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(10, 1);
                        });
                break;
            case 9:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_SEX_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(9, 1);
                        });
                break;
            case 8:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_FIRST_NAME_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(8, 1);
                        });
                break;
            case 5:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_NUMBER_OF_MEMBERS_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(5, 1);
                        });
                break;
            case 6:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_NUMBER_OF_CANDIDATE_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(6, 1);
                        });
                break;
            case 30:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_FLOOR_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(30, 1);
                        });
                break;

            case 31:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_STREET_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(31, 1);
                        });
                break;
            case 32:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_BUILDING_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(32, 1);
                        });
                break;
            case 33:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_STROENIE_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(33, 1);
                        });
                break;
            case 34:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_KORPUS_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(34, 1);
                        });
                break;
            case 35:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_APARTMENT_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(35, 1);
                        });
                break;
            case 22:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.INVALID_RECEIPT_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(22, 1);
                        });
                break;
            // Unlike the other cases, this one returns its dialog immediately instead of breaking
            // to the common return.
            case -7:
                int purchaseErrorCode;
                if (status != null) {
                    // getIntExtra returns -115 when "command" is absent, so a holder without that
                    // extra behaves like no holder at all.
                    purchaseErrorCode = status.getIntExtra("command", -115);
                } else
                    purchaseErrorCode = -115;
                // Example: a holder with command 3 gives the purchase message, a space, then
                // error_by filled with 3. Without a code the message is the purchase text followed
                // by a space and an empty string. OK reports (-7, 1) without an explicit dismiss.
                return new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(getString(R.string.PURCHASE_CAN_NOT_BE_PROVIDED_ERROR) + " " + (purchaseErrorCode != -115 ?
                                getString(R.string.error_by, purchaseErrorCode) :
                                ""))
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                    if (listener != null)
                                        listener.onStatus(-7, 1);
                                }).create();
            case -4:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.CONNECTION_FAILED_ERROR)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(-4, 1);
                        });
                break;
            case -3:
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.UNSUPPORTED_CONTENT)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onStatus(-3, 1);
                        });
                break;
            // An indeterminate spinner with no buttons and cancelling turned off on both back and
            // outside touch, so it closes only when dismissed programmatically and reports nothing
            // itself.
            case 512:
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getText(R.string.purchasing));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                break;
            // This spinner is cancelable, so a back press reaches onCancel and reports (256, -1)
            // to the listener.
            case 256:
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(getText(R.string.app_name));
                progressDialog.setMessage(getText(R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                break;
            // Catches every id not listed above. Example: id 99 with a holder whose command is 42
            // shows error_by filled with 42, and OK reports (42, 1). With no holder or no command
            // it shows unknown_error, and OK reports (1000, 1). The reported code comes from the
            // holder, not from the id.
            default:
                msg = getString(R.string.unknown_error);
                int errorCode;
                if (status != null) {
                    errorCode = status.getIntExtra("command", -115);
                } else
                    errorCode = -115;
                // errorCode is assigned exactly once on each branch, so it is effectively final
                // and the click lambda below can capture it.
                builder = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.warning)
                        .setMessage(errorCode != -115 ?
                                getString(R.string.error_by, errorCode) :
                                msg)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                    if (listener != null)
                                        listener.onStatus(errorCode != -115 ? errorCode : 1000, 1);
                                });

                break;
        }
        // Builder is non-null here because every non-progress case that breaks assigns one, and
        // the default case covers all other ids.
        return progressDialog != null ? progressDialog : builder.create();
    }
}
