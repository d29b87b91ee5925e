/*
 * Two callbacks for dialog outcomes, keyed by the dialog id, where onDialogResult also carries an
 * Intent.
 */
package ru.dordelia.fatesecrets.utils;

import android.content.Intent;

/**
 * Receives the user's choice in a dialog: status 1 positive, 0 negative, -1 cancelled.
 */
public interface ResultCallback {
	public void onStatus(int id, int status);

	public void onDialogResult(int id, int status, Intent data);
}
