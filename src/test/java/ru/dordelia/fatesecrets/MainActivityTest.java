/*
 * Tests MainActivity itself: the first screen and its drawer, the drawing of JustifiedTextView,
 * the error layout of screens without a menu item, the Parcel round trip of MainMenu, the drawer
 * toggle, the retry dialog when there is no network, the push registration, and opening each
 * section from the drawer. Each test starts from the base class helpers and checks the fragment in
 * content_frame after pending work has drained.
 */
package ru.dordelia.fatesecrets;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Arrays;
import java.util.List;

import ru.dordelia.fatesecrets.justifiedtextview.JustifiedTextView;
import ru.dordelia.fatesecrets.mainmenu.MainMenu;
import ru.dordelia.fatesecrets.stubs.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsFirstSectionAndDrawer() throws Exception {
		start();
		assertEquals("Число жизненного пути", activity.getTitle().toString());
		assertTrue(content() instanceof KeyFeaturesFragment);
		assertNotNull(view(R.id.datePicker1));
		// the descriptions from static/bundle replace the section's default text
		assertTrue(text(R.id.textViewDesc).startsWith("Жизненный путь: сумма цифр"));
		ListView drawer = activity.drawerList;
		// Sixteen rows, four of them disabled headers, leaves twelve section rows.
		assertEquals(16, drawer.getAdapter().getCount());
		int headers = 0;
		for (int i = 0; i < 16; i++) {
			if (!drawer.getAdapter().isEnabled(i))
				headers++;
		}
		assertEquals(4, headers);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void descriptionDrawsItsLastLine() throws Exception {
		start();
		JustifiedTextView description = (JustifiedTextView) view(R.id.textViewDesc);
		List<String> drawn = new ArrayList<>();
		// The Canvas overrides only drawText and records each drawn string trimmed, so the test
		// sees which lines were drawn without any pixels.
		description.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text.trim());
			}
		});
		assertTrue(drawn.size() > 3);
		// The last string drawn must be the end of the description, which shows that the final
		// line is not dropped.
		assertEquals("цифре.", drawn.get(drawn.size() - 1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void justifiedTextKeepsPaddingLineBreaksAndColour() throws Exception {
		start();
		// Built with an empty attribute set, so only the defaults and the calls below shape it.
		JustifiedTextView view = new JustifiedTextView(activity, Robolectric.buildAttributeSet().build());
		view.setPadding(10, 30, 10, 30);
		// Holds two words on one line, a single word, a blank line, a word with a trailing space
		// and a trailing line break.
		view.setText("один два\nтри\n\nчетыре \n");
		// Width is exactly 400; the height spec 0 is UNSPECIFIED, so the view takes the height its
		// lines need.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
		view.layout(0, 0, 400, view.getMeasuredHeight());
		List<String> drawn = new ArrayList<>();
		List<float[]> at = new ArrayList<>();
		view.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text.trim());
				at.add(new float[] { x, y, Color.alpha(paint.getColor()) });
			}
		});
		// Pins the drawn strings in order: the two words of the first line drawn apart, empty
		// strings where a line holds no text.
		assertEquals(Arrays.asList("один", "два", "три", "", "четыре", "", ""), drawn);
		float step = view.getTextSize();
		// The first baseline sits at the top padding 30 minus the font's top metric, which is
		// negative, so the glyph tops start at the padding.
		assertEquals(30 - view.getPaint().getFontMetrics().top, at.get(0)[1], 1);
		// Entry 2, the line with "три", lies one text size below the first line.
		assertEquals(step, at.get(2)[1] - at.get(0)[1], 0.5);
		// Entry 4 lies two steps below entry 2 because the blank line between them keeps its
		// height.
		assertEquals(2 * step, at.get(4)[1] - at.get(2)[1], 0.5);
		// A line drawn in one piece starts at the left padding of 10.
		assertEquals(10, at.get(2)[0], 0.5);
		// The third value is the paint's alpha, so 255 means the text colour is drawn fully
		// opaque.
		assertEquals(255, at.get(0)[2], 0);
	}

	@Test
	public void screensWithoutTheirMenuItemShowTheErrorLayout() throws Exception {
		start();
		// The path is relative to the working directory of the test run.
		String bundle = new String(Files.readAllBytes(Paths.get("stubs/run/ru/dordelia/fatesecrets/stubs/bundle.json")),
				StandardCharsets.UTF_8);
		for (Fragment fragment : new Fragment[] { new KeyFeaturesFragment(), new CompatibilityFragment(),
				new RealEstateFragment(), new ForecastFragment(), new ResultFragment() }) {
			// Empty arguments give each screen no menu item.
			fragment.setArguments(new Bundle());
			// commit is asynchronous; content() drains it before the identity and resume check.
			activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
			assertTrue(content() == fragment && fragment.isResumed());
			// Descriptions are parsed while each screen is shown, so every screen gets the update
			// without a menu item.
			FSApplication.getActiveProfile().parseDescriptionsJson(bundle);
		}
		assertNotNull(dialog(1000));
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
	}

	@Test
	public void menuItemWithoutSectionTravelsInAParcel() {
		HashMap<String, String> dict = new HashMap<>();
		dict.put("identifier", "3");
		Parcel parcel = Parcel.obtain();
		new MainMenu(dict).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		MainMenu item = MainMenu.CREATOR.createFromParcel(parcel);
		assertEquals(3, item.getIdentifier());
		// A map with only an identifier gives an item whose id survives the parcel and whose
		// section stays null.
		assertNull(item.getSection());
	}

	/** Lets the drawer's slide run to its end. */
	private void settle() {
		// 60 frames of 16 ms, about 960 ms; computeScroll is called each frame because the
		// drawer's slide only advances when it runs.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			activity.drawerLayout.computeScroll();
		}
	}

	@Test
	public void homeButtonTogglesTheDrawer() throws Exception {
		start();
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle();
		assertTrue(activity.drawerLayout.isDrawerOpen(activity.drawerList));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle();
		assertFalse(activity.drawerLayout.isDrawerOpen(activity.drawerList));
	}

	@Test
	public void withoutNetworkDialogRepeatsLoadingAndOpensSettings() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved to restore the network later in the test.
		NetworkInfo connected = manager.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(manager);
		network.setActiveNetworkInfo(null);
		start();
		// Without a network the descriptions are not loaded, so the default text stays.
		assertFalse(text(R.id.textViewDesc).startsWith("Жизненный путь: сумма цифр"));
		press(dialog(-10), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// Starts a second activity, since the settings button led away from the first.
		start();
		press(dialog(-10), DialogInterface.BUTTON_POSITIVE);
		// Retrying while still offline shows dialog -10 again.
		assertNotNull(dialog(-10));
		network.setActiveNetworkInfo(connected);
		press(dialog(-10), DialogInterface.BUTTON_POSITIVE);
		assertTrue(text(R.id.textViewDesc).startsWith("Жизненный путь: сумма цифр"));
	}

	@Test
	public void pushRegistrationIdReachesTheServerAndStays() throws Exception {
		start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Polls until the registration id is saved in the default preferences.
		assertTrue(AndroidHost.waitFor(() -> prefs.contains("registration_id")));
		// The registration id is sent to the server only when the queued services run.
		AndroidHost.runServices();
		assertTrue(server.pushTokens.contains(prefs.getString("registration_id", null)));
	}

	@Test
	public void eachDrawerItemOpensItsSection() throws Exception {
		start();
		ListView drawer = activity.drawerList;
		String[] titles = {"Число жизненного пути", "Число выражения", "Число мотивации души", "Число ума",
				"Кармический урок", "Общая совместимость", "Деловая совместимость", "Число этажа", "Число адреса",
				"Прогноз на год", "Прогноз на месяц", "Прогноз на день"};
		// One input per section index, used to check that the right layout opened.
		int[] inputs = {R.id.datePicker1, R.id.editTextMiddle, R.id.editTextMiddle, R.id.editTextFirst,
				R.id.datePicker2, R.id.editTextMiddle, R.id.editTextMiddle, R.id.datePicker2, R.id.editTextStreet,
				R.id.datePicker2, R.id.datePicker2, R.id.datePicker2};
		int item = 0;
		for (int position = 0; position < drawer.getAdapter().getCount(); position++) {
			if (!drawer.getAdapter().isEnabled(position))
				continue;
			drawer.performItemClick(null, position, position);
			// Enabled rows are counted in drawer order, so the nth section row must open the item
			// with identifier n.
			assertEquals(item, ((MainMenu) content().getArguments().getParcelable("main_menu_item")).getIdentifier());
			assertEquals(titles[item], activity.getTitle().toString());
			assertNotNull(view(inputs[item]));
			assertTrue(view(R.id.buttonResult).isShown());
			item++;
		}
		assertEquals(12, item);
		// Choosing a row must also close the drawer.
		assertFalse(activity.drawerLayout.isDrawerOpen(drawer));
	}
}
