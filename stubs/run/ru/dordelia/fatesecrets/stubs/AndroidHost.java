/*
 * Static helpers that drive Robolectric's main looper and started-service queue from the calling
 * thread.
 */
package ru.dordelia.fatesecrets.stubs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric, for the start and the tests: runs the services that
 * the app started, as Android would, and lets the main thread handle what other threads posted.
 */
public final class AndroidHost {
	private AndroidHost() {
	}

	/** Points the app's base URLs at the stand-in server, before the app's classes read them. */
	public static void pointAt(BackendServer server) {
		System.setProperty("fatesecrets.api.url", server.url());
		System.setProperty("updater.url", server.url());
	}

	/** Runs every started service, and those they start in turn, each intent on its own service. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws ClassNotFoundException {
		idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends IntentService> service = (Class<? extends IntentService>)
					Class.forName(intent.getComponent().getClassName());
			// Unlike Android, each intent gets a fresh service instance and is handled
			// synchronously here, not on a worker thread.
			Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main thread until the condition holds, at most five seconds. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(10);
		}
		return false;
	}
}
