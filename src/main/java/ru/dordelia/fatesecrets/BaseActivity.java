/*
 * Common base for the app's activities: each start opens a FlurryAgent analytics session and asks
 * the shared UpdateChecker to look for updates, and each stop ends the session. It also shows and
 * hides ErrorDialogFragment instances. Each dialog is tagged "dialog" plus its identifier, so
 * hideDialog finds the fragment that a show method added. Both show methods do nothing once the
 * activity is finishing, and both commit with state loss allowed.
 */
package ru.dordelia.fatesecrets;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Handler;

import com.flurry.android.FlurryAgent;

import ru.garrolix.UpdateChecker;
import ru.dordelia.fatesecrets.utils.AppUtils;
import ru.dordelia.fatesecrets.utils.ResultCallback;
import ru.dordelia.fatesecrets.utils.ResultListener;

public abstract class BaseActivity extends Activity implements ResultCallback, ResultListener
{
	@Override
	protected void onStart() 
	{	
		FlurryAgent.onStartSession(this);
		UpdateChecker.getInstance().checkForUpdates(this, getFragmentManager());
		
		super.onStart();
	}

	@Override
	protected void onStop() 
	{	
		FlurryAgent.onEndSession(this);

		super.onStop();
	}
	
	public void presentDialog(final int identifier) 
	{
		if(isFinishing()) 
		{
			AppUtils.logMessage("isFinishing");
			return;
		}

		// presentDialog posts the transaction to the calling thread's looper, so it runs after the
		// current callback returns. presentDialogWithIntent adds its dialog at once instead.
		new Handler().post
		(
			new Runnable() 
			{				
				@Override
				public void run() 
				{
					ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(identifier);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.add(dialog, "dialog" + String.valueOf(identifier));
					// commitAllowingStateLoss lets the add go through after the activity state has
					// been saved, where commit would throw.
					transaction.commitAllowingStateLoss();
				}
			}
		);
	}
	
	public void hideDialog(int identifier)
	{
		// This uses the same tag the show methods use. If no fragment has that tag, for example
		// while a posted add has not run yet, nothing is dismissed.
		DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("dialog" + String.valueOf(identifier));
		if(dialog != null) 
		{
			dialog.dismiss();
		}
	}
	
	public void presentDialogWithIntent(int identifier, Intent intent) 
	{
		if(isFinishing()) 
		{
			AppUtils.logMessage("isFinishing");
			return;
		}
		
		DialogFragment dialog = ErrorDialogFragment.newInstance(identifier, intent);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(dialog, "dialog" + String.valueOf(identifier));
		transaction.commitAllowingStateLoss();
	}

}
