/*
 * Callback that MyResultReceiver calls with each result code and bundle.
 */
package ru.dordelia.fatesecrets.utils;

import android.os.Bundle;

public interface ResultListener {
	public void onResultReceived(int resultCode, Bundle resultData);
}
