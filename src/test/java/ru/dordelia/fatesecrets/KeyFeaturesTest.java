/*
 * Runs the free sections end to end: each test starts MainActivity, sets the inputs on a section
 * screen, presses the result button and reads the number and text on the result screen that the
 * server's answer fills. Other tests cover the login before a command, a repeated login after an
 * unknown session, error dialogs the server causes, and parsing an answer without a number.
 */
package ru.dordelia.fatesecrets;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import ru.dordelia.fatesecrets.model.FSPrivateServerRoutines;
import ru.dordelia.fatesecrets.stubs.AndroidHost;
import ru.dordelia.fatesecrets.utils.DatePicker;
import ru.dordelia.fatesecrets.utils.MyResultReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The free sections against the stand-in server, through the section screens.
 */
public class KeyFeaturesTest extends AppTestBase {

	@Test
	public void lifeWayLogsInFirstThenShowsNumberAndUpReturns() throws Exception {
		start();
		((DatePicker) view(R.id.datePicker1)).setDate(date(1985, 12, 25));
		click(R.id.buttonResult);
		// 2+5 + 1+2 + 1+9+8+5 = 33 -> 6; the command ran after the login it needed
		assertTrue(result(), result().startsWith("6 "));
		// The result text repeats the birth date in day.month.year form.
		assertTrue(result().contains("25.12.1985"));
		// The session stored in the profile must be one the server issued, which shows that a
		// login ran.
		assertTrue(server.sessions.contains(FSApplication.getActiveProfile().getSessionId(activity)));
		// The home button on the result screen must return to the section screen with its button
		// usable again.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(content() instanceof KeyFeaturesFragment);
		assertTrue(view(R.id.buttonResult).isEnabled());
	}

	@Test
	public void unknownSessionLogsInAgainAndRepeatsTheCommand() throws Exception {
		start();
		// A session id the server never issued; the command must still end in a result, with a
		// newly issued session stored.
		FSApplication.getActiveProfile().setSessionId(activity, "expired");
		// Section 7 is the floor number screen.
		open(7);
		((DatePicker) view(R.id.datePicker2)).setValue(12);
		click(R.id.buttonResult);
		assertTrue(result(), result().startsWith("4 "));
		assertTrue(server.sessions.contains(FSApplication.getActiveProfile().getSessionId(activity)));
	}

	@Test
	public void expressionAndSoulMotiveCountTheNames() throws Exception {
		start();
		open(1);
		names("Сидоров", "Иван", "Петрович");
		click(R.id.buttonResult);
		assertTrue(result(), result().startsWith("6 "));
		// The soul motive screen, section 2, shows the middle name kept in the profile from the
		// expression screen.
		open(2);
		assertEquals("Петрович", text(R.id.editTextMiddle));
		click(R.id.buttonResult);
		assertTrue(result(), result().startsWith("4 "));
	}

	@Test
	public void closedScreenNoLongerFollowsTheProfile() throws Exception {
		// A screen left with open(0) must not keep taking profile changes, so its input stays
		// empty after setFirstName.
		start();
		open(1);
		TextView closed = (TextView) view(R.id.editTextFirst);
		open(0);
		FSApplication.getActiveProfile().setFirstName("Анна");
		assertEquals("", closed.getText().toString());
	}

	@Test
	public void answerWithTextsButNoNumberKeepsTheTexts() {
		// The JSON has a description list but no number field: the texts must be kept and the rate
		// must stay 0.
		FSApplication.getActiveProfile().loadNumber(3, "{\"description\":[{\"title\":\"Ум\",\"text\":\"Быстрый\"}]}");
		assertTrue(FSApplication.getActiveProfile().getNumberTitle(3).contains("Быстрый"));
		assertEquals(0, FSApplication.getActiveProfile().getNumberRate(3));
	}

	@Test
	public void emptyMiddleNameAsksFirstAndNextSendsAnyway() throws Exception {
		start();
		open(1);
		names("Сидоров", "Иван", "");
		click(R.id.buttonResult);
		// An empty middle name stops on the section screen with confirmation dialog 2000 instead
		// of sending the command.
		assertTrue(content() instanceof KeyFeaturesFragment);
		// The positive button sends the names anyway, and the result screen follows.
		press(dialog(2000), DialogInterface.BUTTON_POSITIVE);
		assertTrue(result(), result().startsWith("8 "));
	}

	@Test
	public void brainAndLessonUseTheirPickers() throws Exception {
		start();
		open(3);
		type(R.id.editTextFirst, "Анна");
		((DatePicker) view(R.id.datePicker1)).setDate(date(1990, 4, 15));
		click(R.id.buttonResult);
		assertTrue(result(), result().startsWith("2 "));
		open(4);
		((DatePicker) view(R.id.datePicker1)).setDate(date(1985, 12, 25));
		((DatePicker) view(R.id.datePicker2)).setValue(2);
		click(R.id.buttonResult);
		// life way 6 + interval 3
		assertTrue(result(), result().startsWith("9 "));
		// The parameter line names the interval as an ordinal, here the third.
		assertTrue(text(R.id.textViewParam1).startsWith("3-й"));
	}

	@Test
	public void floorShowsNumberAndOutOfRangeShowsError30() throws Exception {
		start();
		open(7);
		((DatePicker) view(R.id.datePicker2)).setValue(12);
		click(R.id.buttonResult);
		assertTrue(result(), result().startsWith("4 "));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// the picker offers 1..25 only: the request goes to the service as the screen sends it
		MyResultReceiver receiver = new MyResultReceiver(new Handler());
		// The section fragment receives the answer, so the error dialog comes through the same
		// path as from its own button.
		receiver.setListener((RealEstateFragment) content());
		activity.startService(new Intent(activity, FSPrivateServerRoutines.class)
				.putExtra("receiver", receiver).putExtra("command", 7).putExtra("number", 26));
		AndroidHost.runServices();
		assertNotNull(dialog(30));
		assertTrue(content() instanceof RealEstateFragment);
	}

	@Test
	public void nameWithDigitEndsInError18() throws Exception {
		start();
		open(1);
		names("Сидоров2", "Иван", "Петрович");
		click(R.id.buttonResult);
		// Error 18 comes from the server; no confirmation dialog appears, because the middle name
		// is filled.
		assertNotNull(dialog(18));
		assertNull(dialog(2000));
		// After the error the button must be usable again.
		assertTrue(view(R.id.buttonResult).isEnabled());
	}
}
