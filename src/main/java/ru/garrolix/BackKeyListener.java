/*
 * Handles keys for the update dialog when the dialog has no cancel button, turning Back into
 * closing the whole activity.
 */
package ru.garrolix;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
	final UpdateDialogFragment fragment;

	BackKeyListener(UpdateDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		// Back is consumed on both press and release, so the dialog itself is never cancelled; the
		// activity is finished on the non-down event.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (event.getAction() != KeyEvent.ACTION_DOWN)
			{
				fragment.getActivity().finish();
			}
			return true;
		}
		else
		{
			return false;
		}
	}
}
