package ru.dordelia.fatesecrets;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.dordelia.fatesecrets.stubs.AndroidHost;
import ru.dordelia.fatesecrets.stubs.BackendServer;

/**
 * Starts the stand-in server once and points the app at it; each test starts MainActivity anew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp")
public abstract class AppTestBase {
	static BackendServer server;

	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new BackendServer(1);
			AndroidHost.pointAt(server);
		}
		server.latestBuild = 1;
		FSApplication.getActiveProfile().reset();
	}

	protected MainActivity start() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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

	protected void click(int id) throws Exception {
		view(id).performClick();
		AndroidHost.runServices();
	}
}
