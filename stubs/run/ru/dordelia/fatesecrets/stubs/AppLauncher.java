package ru.dordelia.fatesecrets.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.dordelia.fatesecrets.MainActivity;
import ru.dordelia.fatesecrets.R;

/**
 * The start: the stand-in server comes up, MainActivity is launched under Robolectric (the host)
 * with the services it starts run as Android would, and the screen is drawn to
 * target/start-screen.png (the drawer opened: target/start-drawer.png) while its texts are printed.
 * Not a test: the test command does not run it.
 */
public final class AppLauncher {
	public static void main(String[] args) throws Exception {
		BackendServer server = new BackendServer(1);
		AndroidHost.pointAt(server);
		Result result = new JUnitCore().run(Screen.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void show() throws Exception {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			AndroidHost.runServices();
			AndroidHost.waitFor(() -> activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0)
					.contains("registration_id"));
			AndroidHost.runServices();
			System.out.println("Title: " + activity.getTitle());
			System.out.println("Screen:");
			printTexts(activity.findViewById(R.id.content_frame), "  ");
			draw(activity, "target/start-screen.png");

			ViewGroup drawer = activity.findViewById(R.id.left_drawer);
			ListAdapter rows = ((android.widget.ListView) drawer).getAdapter();
			System.out.println("Drawer:");
			for (int i = 0; i < rows.getCount(); i++) {
				TextView title = rows.getView(i, null, drawer).findViewById(android.R.id.text1);
				System.out.println((rows.isEnabled(i) ? "    " : "  # ") + title.getText());
			}
			((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(drawer, false);
			AndroidHost.idle();
			draw(activity, "target/start-drawer.png");
		}

		private static void printTexts(View view, String indent) {
			if (!view.isShown())
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " "));
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}

		private static void draw(MainActivity activity, String path) throws IOException {
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(new File(path))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: " + path);
		}
	}
}
