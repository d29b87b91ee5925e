/*
 * Tests the update check that starts with MainActivity: the server's latestBuild decides whether
 * the update dialog appears. The helper installs a callback on the UpdateChecker singleton before
 * starting, waits until the check ends either way, and then looks up the dialog by
 * UpdateConstants.DIALOG_TAG.
 */
package ru.garrolix;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.dordelia.fatesecrets.AppTestBase;
import ru.dordelia.fatesecrets.stubs.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateCheckTest extends AppTestBase {

	private AlertDialog startAndWaitForUpdateDialog() throws Exception {
		AtomicBoolean answered = new AtomicBoolean();
		// Must be set before start(), so the check launched at startup reports to it.
		UpdateChecker.getInstance().callback = new UpdateCallback() {
			public void onCompleted() { answered.set(true); }
			public void onError(String errorMessage) { answered.set(true); }
		};
		start();
		// Polls until the check calls back; an error also counts, so the wait ends either way.
		assertTrue(AndroidHost.waitFor(answered::get));
		AndroidHost.idle();
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(UpdateConstants.DIALOG_TAG);
		return fragment != null ? (AlertDialog) fragment.getDialog() : null;
	}

	@Test
	public void newerBuildShowsDialogWhoseButtonOpensTheMarket() throws Exception {
		// Raised above the 1 that the base class sets before each test.
		server.latestBuild = 2;
		AlertDialog dialog = startAndWaitForUpdateDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The positive button opens the market page of the app's package.
		assertEquals("market://details?id=ru.dordelia.fatesecrets", market.getDataString());
	}

	@Test
	public void cancelClosesTheDialog() throws Exception {
		server.latestBuild = 2;
		AlertDialog dialog = startAndWaitForUpdateDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AndroidHost.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noNewerBuildNoDialog() throws Exception {
		// With latestBuild left at 1 the check must not show a dialog.
		assertNull(startAndWaitForUpdateDialog());
	}
}
