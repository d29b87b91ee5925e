/*
 * Tests a push message and the share menu: a GCM broadcast must post a notification whose intent
 * opens the section it names, and the share item must send the result text through a chooser.
 * Clicking the proposal button on the result screen must open the section named on it.
 */
package ru.dordelia.fatesecrets;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.dordelia.fatesecrets.mainmenu.MainMenu;
import ru.dordelia.fatesecrets.stubs.AndroidHost;
import ru.dordelia.fatesecrets.utils.DatePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushAndShareTest extends AppTestBase {

	@Test
	public void pushMessagePostsNotificationWhoseIntentOpensItsSection() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The extra oi names the section that the notification will open, here 9.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "Ваш прогноз готов").putExtra("oi", "9"));
		// Lets the broadcast receiver run before the notification list is read.
		AndroidHost.idle();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("Тайны судьбы", shadowOf(notification).getContentTitle());
		assertEquals("Ваш прогноз готов", shadowOf(notification).getContentText());
		// Reads the intent stored in the notification's PendingIntent.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// Starts a new activity with that intent, as a tap on the notification would.
		activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		AndroidHost.runServices();
		assertEquals(9, ((MainMenu) content().getArguments().getParcelable("main_menu_item")).getIdentifier());
		assertEquals("Прогноз на год", activity.getTitle().toString());
	}

	@Test
	public void shareSendsTheResultAndProposalOpensItsSection() throws Exception {
		start();
		((DatePicker) view(R.id.datePicker1)).setDate(date(1985, 12, 25));
		click(R.id.buttonResult);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Число: 6"));
		// The button's text is the title of the section it proposes.
		String proposal = text(R.id.buttonProposal);
		click(R.id.buttonProposal);
		assertEquals(proposal, activity.getTitle().toString());
		// The section replaces the result screen without a back stack entry.
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
	}
}
