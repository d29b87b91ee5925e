/*
 * Tests the contact import buttons: each test inserts contacts into a test provider through the
 * activity's resolver, presses the import button, checks that a pick was requested, and hands back
 * the contact's URI as the picker's answer. The checks then read the inputs that the screen filled
 * from the contact's name and birthday rows.
 */
package ru.dordelia.fatesecrets;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.dordelia.fatesecrets.stubs.AndroidHost;
import ru.dordelia.fatesecrets.stubs.ContactsProvider;
import ru.dordelia.fatesecrets.utils.DatePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The import buttons pick a contact; the test plays the picker and the contacts provider.
 */
public class ContactsImportTest extends AppTestBase {

	@Before
	public void registerContacts() {
		// Runs after the base class @Before, so the server is ready; the provider then answers
		// both the test's inserts and the app's queries under the contacts authority.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Needs a started activity, since it uses the activity's resolver.
	 */
	private Uri contact(String first, String middle, String last, String birthday) {
		ContentValues display = new ContentValues();
		display.put(ContactsContract.Contacts.DISPLAY_NAME, first + " " + last);
		Uri contact = activity.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, display);
		// The new contact's id comes from the last segment of the returned URI and links the name
		// and birthday rows below to it.
		long id = Long.parseLong(contact.getLastPathSegment());
		ContentValues name = new ContentValues();
		name.put(Data.CONTACT_ID, id);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, first);
		name.put(StructuredName.MIDDLE_NAME, middle);
		name.put(StructuredName.FAMILY_NAME, last);
		activity.getContentResolver().insert(Data.CONTENT_URI, name);
		// A null birthday adds no event row, which gives a contact without a birthday.
		if (birthday != null) {
			ContentValues event = new ContentValues();
			event.put(Data.CONTACT_ID, id);
			event.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
			event.put(Event.TYPE, Event.TYPE_BIRTHDAY);
			event.put(Event.START_DATE, birthday);
			activity.getContentResolver().insert(Data.CONTENT_URI, event);
		}
		return contact;
	}

	/** Presses the import button and answers the pick with the contact. */
	private void pick(Uri contact) throws Exception {
		view(R.id.buttonImport).performClick();
		// The button must have started an activity for result; its intent is taken from the
		// shadow's queue and checked to be a pick.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		// Answers that request as the picker would, with RESULT_OK and the contact's URI as data.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(contact));
		AndroidHost.idle();
	}

	@Test
	public void lifeWayTakesTheBirthdayAndOneWithoutKeepsTheDate() throws Exception {
		start();
		pick(contact("Иван", "Петрович", "Сидоров", "1985-12-25"));
		assertEquals(DatePicker.formatDate(activity, date(1985, 12, 25), 0), text(R.id.textView2));
		// A contact with no birthday row must leave the date shown for the previous contact as it
		// was.
		pick(contact("Мария", null, "Петрова", null));
		assertEquals(DatePicker.formatDate(activity, date(1985, 12, 25), 0), text(R.id.textView2));
	}

	@Test
	public void expressionAndPartnerStepTakeTheNames() throws Exception {
		start();
		// Section 1 is the expression number screen, which has the three name inputs.
		open(1);
		pick(contact("Иван", "Петрович", "Сидоров", null));
		assertEquals("Сидоров Иван Петрович", text(R.id.editTextLast) + " " + text(R.id.editTextFirst) + " " + text(R.id.editTextMiddle));
		// Section 5 is common compatibility; pressing the button with the names already filled
		// moves it to the partner step, seen as compatibility_state 1.
		open(5);
		click(R.id.buttonResult);
		assertEquals(1, content().getArguments().getInt("compatibility_state"));
		pick(contact("Мария", "Ивановна", "Петрова", null));
		assertEquals("Петрова Мария Ивановна", text(R.id.editTextLast) + " " + text(R.id.editTextFirst) + " " + text(R.id.editTextMiddle));
		// After the import fills the partner's names, the button must be enabled again.
		assertTrue(view(R.id.buttonResult).isEnabled());
	}
}
