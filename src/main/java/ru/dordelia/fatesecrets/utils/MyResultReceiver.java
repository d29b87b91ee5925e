/*
 * Forwards each result this ResultReceiver gets to whichever ResultListener is set when the result
 * arrives, so the listener can be swapped at any time.
 */
package ru.dordelia.fatesecrets.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands the results that a service sends to the current listener.
 */
public class MyResultReceiver extends ResultReceiver {
	private ResultListener listener;

	public MyResultReceiver(Handler handler) {
		super(handler);
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// A result that arrives while no listener is set is dropped, not queued for a later
		// listener.
		if (listener != null) {
			listener.onResultReceived(resultCode, resultData);
		}
	}
}
