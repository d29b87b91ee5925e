/*
 * Receives the result posted by fetchUpdateInfo on the main thread and turns it into a dialog and
 * a callback outcome. A null object reports onError("unknown"); a response_code of "OK" in any
 * letter case with an "update" object shows the dialog and then reports onCompleted; "OK" without
 * that object only reports onCompleted; any other code is passed to onError, with "response_error"
 * when the field is absent.
 */
package ru.garrolix;

import android.app.FragmentManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

class UpdateResponseHandler extends Handler {
	final UpdateChecker checker;
	final FragmentManager fragmentManager;

	UpdateResponseHandler(UpdateChecker checker, Looper mainLooper, FragmentManager fragmentManager) {
		super(mainLooper);
		this.checker = checker;
		this.fragmentManager = fragmentManager;
	}

	@Override
	public void handleMessage(final Message msg)
	{
		super.handleMessage(msg);
		try
		{
			if (msg.obj != null)
			{
				final JSONObject json = (JSONObject) msg.obj;
				AppUtils.logInfo(json.toString());
				final String responseCode = json.optString("response_code", "response_error");
				final JSONObject updateData = json.optJSONObject("update");
				if ("OK".equalsIgnoreCase(responseCode) && updateData != null)
				{
					final String newVersionAppId = updateData.optString("new_version_app_id");
					// getJSONObject throws when "alert" is missing or not an object; the catch
					// below then reports "response_error" and no dialog is shown.
					final JSONObject alertJSON = updateData.getJSONObject("alert");

					// isNull is true for both an absent key and an explicit JSON null, so either
					// one leaves that dialog element out.
					final String title = alertJSON.isNull("title") ? null : alertJSON.optString("title");
					final String message = alertJSON.isNull("message") ? null : alertJSON.optString("message");
					final String updateButtonTitle = alertJSON.isNull("update_button_title") ? null : alertJSON
							.getString("update_button_title");
					final String cancelButtonTitle = alertJSON.isNull("cancel_button_title") ? null : alertJSON
							.getString("cancel_button_title");
					checker.showUpdateDialog(fragmentManager, title, message, updateButtonTitle, cancelButtonTitle,
							newVersionAppId);
					if (checker.callback != null)
						checker.callback.onCompleted();
				}
				else if ("OK".equalsIgnoreCase(responseCode) && updateData == null)
				{
					if (checker.callback != null)
						checker.callback.onCompleted();
				}
				else
				{
					if (checker.callback != null)
						checker.callback.onError(responseCode);
				}
			}
			else
			{
				if (checker.callback != null)
					checker.callback.onError("unknown");
			}
		}
		catch (final Exception exp)
		{
			exp.printStackTrace();
			AppUtils.logError(exp);
			if (checker.callback != null)
				checker.callback.onError("response_error");
		}
	}
}
