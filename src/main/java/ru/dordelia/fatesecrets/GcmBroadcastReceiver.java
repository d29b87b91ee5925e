/*
 * Turns incoming Google Cloud Messaging data messages into a status-bar notification. onReceive
 * checks the message type and, for a non-empty message, uses the "title" extra as the notification
 * text. It hands the "oi" extra on to MainActivity through the notification's PendingIntent. Every
 * notification uses id 789, so a new one replaces any that is still showing.
 */
package ru.dordelia.fatesecrets;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ru.dordelia.fatesecrets.utils.AppUtils;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
	private NotificationManager notificationManager;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Bundle msg = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		// Other GCM message types, such as send errors or notices of deleted messages, are
		// ignored.
		if(!msg.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
		{
			showNotification(context, msg.getString("title"), msg.getString("oi"));
			AppUtils.logMessage("Received: " + msg.toString());
		}
	}

	@SuppressLint("NewApi")
	private void showNotification(Context context, String msg, String oi) 
	{
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("oi", oi);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and puts the newest
		// "oi" value into it.
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification.Builder notification = new Notification.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(context.getString(R.string.app_name))
		.setAutoCancel(true)
		.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
		.setContentText(msg);
		notification.setContentIntent(intent);
		
		// Notification.Builder.build() exists only from API 16. Older versions use
		// getNotification(), which is why the NewApi lint check is suppressed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			notificationManager.notify(789, notification.build());	
		}
		else
		{
			notificationManager.notify(789, notification.getNotification());
		}	
	}
	
}
