/*
 * Opens the store page for the new version when the dialog's update button is pressed.
 */
package ru.garrolix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class MarketLinkClickListener implements DialogInterface.OnClickListener {
	final UpdateDialogFragment fragment;
	final String newVersionAppId;

	MarketLinkClickListener(UpdateDialogFragment fragment, String newVersionAppId) {
		this.fragment = fragment;
		this.newVersionAppId = newVersionAppId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The market link resource is used as a format string with the app id as its argument;
		// when the server sent no id, the host app's own package name is used instead.
		final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(
				AppResourceIds.app_market_link, (this.newVersionAppId != null ? this.newVersionAppId
						: fragment.getActivity().getPackageName()))));
		fragment.startActivity(marketIntent);
	}
}
