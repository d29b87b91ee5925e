/*
 * Shows the update alert built from texts that UpdateChecker packs into an Intent, with an
 * optional update button that opens the market link and an optional cancel button that dismisses
 * it. onCreateDialog reads the arguments and sets keyListenerEnabled, which onResume later uses to
 * install BackKeyListener, so the order of these framework callbacks matters. A dialog without a
 * cancel button cannot be dismissed with Back; Back finishes the activity instead.
 */
package ru.garrolix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class UpdateDialogFragment extends DialogFragment {

	private boolean keyListenerEnabled = false;

	/**
	 * Создание диалога по интенту и его параметрам
	 * 
	 * @param intent
	 *            интент с параметрами диалога
	 * @return созданный диалог
	 */
	public static DialogFragment newInstance(final Intent intent)
	{
		final UpdateDialogFragment fragment = new UpdateDialogFragment();
		final Bundle extras = new Bundle();
		// The Intent is stored in the fragment arguments so the dialog can be rebuilt from them
		// when the fragment is recreated.
		extras.putParcelable("holder", intent);
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Touches outside the dialog do not dismiss it.
		getDialog().setCanceledOnTouchOutside(false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (keyListenerEnabled)
		{
			getDialog().setOnKeyListener(new BackKeyListener(this));
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Intent holder = getArguments().getParcelable("holder");
		final String titleText = holder.getStringExtra(UpdateConstants.DIALOG_EXTRA_TITLE);
		final String message = holder.getStringExtra(UpdateConstants.DIALOG_EXTRA_MESSAGE);
		final String updateButtonTitle = holder.getStringExtra(UpdateConstants.DIALOG_EXTRA_UPDATE_BUTTON);
		final String cancelButtonTitle = holder.getStringExtra(UpdateConstants.DIALOG_EXTRA_CANCEL_BUTTON);
		final String newVersionAppId = holder.getStringExtra(UpdateConstants.DIALOG_EXTRA_NEW_VERSION_APP_ID);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (titleText != null)
		{
			builder.setTitle(titleText);
		}
		if (message != null)
		{
			builder.setMessage(message);
		}
		// Reset on every rebuild so that a recreated dialog works out the flag again from its own
		// arguments.
		keyListenerEnabled = false;
		if (updateButtonTitle != null)
		{
			builder.setPositiveButton(updateButtonTitle, new MarketLinkClickListener(this, newVersionAppId));
		}

		if (cancelButtonTitle != null)
		{
			builder.setNegativeButton(cancelButtonTitle, new DismissClickListener(this));
		}
		else
		{
			// Without a cancel button the only way out besides updating is Back, which
			// BackKeyListener turns into finishing the activity.
			keyListenerEnabled = true;
		}

		return builder.create();
	}

}
