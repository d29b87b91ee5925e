/*
 * Base for the app's Robolectric tests: it supplies one shared server, launches MainActivity, and
 * offers helpers that drain pending work through AndroidHost before reading the fragment in
 * content_frame, so each check sees a settled screen. Helpers that press or click run the queued
 * services afterwards, so a round trip to the server ends before the next assertion. The
 * qualifiers fix a Russian locale and a 360 by 640 dp screen.
 */
package ru.dordelia.fatesecrets;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.dordelia.fatesecrets.stubs.AndroidHost;
import ru.dordelia.fatesecrets.stubs.BackendServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts the stand-in server once and points the app at it; each test starts MainActivity anew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp")
public abstract class AppTestBase {
	/**
	 * Static, so it outlives each test and is shared by every subclass; only latestBuild and the
	 * profile are reset per test.
	 */
	protected static BackendServer server;

	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		// Built on the first test only; later tests reuse the same server and the same AndroidHost
		// target.
		if (server == null) {
			server = new BackendServer(1);
			AndroidHost.pointAt(server);
		}
		// Put back to 1 on every test, because the update tests raise it to 2.
		server.latestBuild = 1;
		// Clears names, session and other profile state that an earlier test left behind.
		FSApplication.getActiveProfile().reset();
	}

	protected MainActivity start() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the service requests that startup queued, so the first screen has its server data.
		AndroidHost.runServices();
		return activity;
	}

	protected Fragment content() {
		AndroidHost.idle();
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected View view(int id) {
		return content().getView().findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void open(int id) throws Exception {
		activity.selectItemById(id);
		AndroidHost.idle();
	}

	protected void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	/** Fills the three name inputs of a names screen. */
	protected void names(String last, String first, String middle) {
		type(R.id.editTextLast, last);
		type(R.id.editTextFirst, first);
		type(R.id.editTextMiddle, middle);
	}

	protected static Date date(int year, int month, int day) {
		// Takes a month from 1 to 12 and passes month - 1 to GregorianCalendar, which counts from
		// 0: date(1985, 12, 25) builds 25 December 1985.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	/** The dialog that BaseActivity shows for this id, or null. */
	protected AlertDialog dialog(int id) {
		AndroidHost.idle();
		// The tag is "dialog" followed by the id, so dialog(-10) looks for "dialog-10".
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog" + id);
		return fragment != null ? (AlertDialog) fragment.getDialog() : null;
	}

	protected void press(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		AndroidHost.runServices();
	}

	/** The number and the text that the result screen shows. */
	protected String result() {
		// Fails at once when the screen is not the result screen, rather than reading missing
		// views.
		assertTrue(content() instanceof ResultFragment);
		return text(R.id.textViewNumber) + " " + text(R.id.textViewResultDesc);
	}

	protected void click(int id) throws Exception {
		view(id).performClick();
		AndroidHost.runServices();
	}
}
