/*
 * Runs fetchUpdateInfo on the background thread started by checkForUpdates; the result travels
 * back to the main thread only through the given handler.
 */
package ru.garrolix;

import android.content.Context;
import android.os.Handler;

class UpdateRequestRunnable implements Runnable {
	final UpdateChecker checker;
	final Context context;
	final Handler handler;

	UpdateRequestRunnable(UpdateChecker checker, Context context, Handler handler) {
		this.checker = checker;
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void run()
	{
		checker.fetchUpdateInfo(context, handler);
	}
}
