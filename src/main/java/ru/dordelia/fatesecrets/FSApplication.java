/*
 * Keeps one FSActiveProfile in a static field for the whole process, handed out by
 * getActiveProfile, and initialises FlurryAgent when the application is created.
 */
package ru.dordelia.fatesecrets;

import android.app.Application;

import com.flurry.android.FlurryAgent;

import ru.dordelia.fatesecrets.model.FSActiveProfile;

public class FSApplication extends Application
{	
	private static FSActiveProfile activeProfile = new FSActiveProfile();

	@Override
	public void onCreate() 
	{
		super.onCreate();
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	}

	public static FSActiveProfile getActiveProfile() 
	{
		return activeProfile;
	}

}
