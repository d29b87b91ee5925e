/*
 * Closes the update dialog when its cancel button is pressed; nothing else happens.
 */
package ru.garrolix;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final UpdateDialogFragment fragment;

	DismissClickListener(UpdateDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

}
