/*
 * Tests the paid sections, where a result needs a purchase first: the billing helper approves only
 * the products a test allows with allowPurchase. Unpaid or refused purchases must end in a dialog
 * without sending anything, while approved ones must reach the result screen. Other tests cover a
 * second purchase while one runs and a receipt for a different product.
 */
package ru.dordelia.fatesecrets;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.dordelia.fatesecrets.iab.IabHelper;
import ru.dordelia.fatesecrets.utils.DatePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sections behind the purchase: the billing stand-in sells only what a test allows.
 */
public class PaidSectionsTest extends AppTestBase {

	/**
	 * Runs both steps of a compatibility section: the first press takes the user's names, the
	 * second the partner's.
	 */
	private void compatibility(int id) throws Exception {
		start();
		open(id);
		names("Сидоров", "Иван", "Петрович");
		click(R.id.buttonResult);
		names("Петрова", "Мария", "Ивановна");
		click(R.id.buttonResult);
	}

	@Test
	public void unpaidEndsInDialog7AndSendsNothing() throws Exception {
		compatibility(5);
		// Without an allowed product the purchase ends in dialog -7, whose message ends with the
		// error code 3.
		assertTrue(shadowOf(dialog(-7)).getMessage().toString().endsWith("Ошибка 3"));
		assertNull(dialog(512));
		// No service start was recorded, so nothing went to the server.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(content() instanceof CompatibilityFragment);
		// Both the button and the inputs must be usable again after the refusal.
		assertTrue(view(R.id.buttonResult).isEnabled());
		assertTrue(view(R.id.editTextFirst).isEnabled());
	}

	@Test
	public void commonCompatibilityBoughtShowsPercentAndIsConsumed() throws Exception {
		IabHelper.allowPurchase("compatibility_common");
		compatibility(5);
		// expression numbers 6 and 5
		assertTrue(result(), result().startsWith("90 "));
		assertTrue(view(R.id.textViewPercent).isShown());
		assertTrue(result().contains("Иван Петрович Сидоров (6) и Мария Ивановна Петрова (5)"));
		// Back on the section screen, a second purchase is refused again, which shows the first
		// one was consumed.
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		click(R.id.buttonResult);
		assertNotNull(dialog(-7));
	}

	@Test
	public void businessCompatibilityBoughtShowsPercent() throws Exception {
		IabHelper.allowPurchase("compatibility_business");
		compatibility(6);
		assertTrue(result(), result().startsWith("60 "));
	}

	@Test
	public void addressBoughtShowsNumberAndEmptyStreetKeepsButtonOff() throws Exception {
		start();
		open(8);
		// Before the street is entered the result button stays off.
		assertFalse(view(R.id.buttonResult).isEnabled());
		IabHelper.allowPurchase("realty_address");
		type(R.id.editTextStreet, "Ленина");
		type(R.id.editTextBuilding, "5");
		assertTrue(view(R.id.buttonResult).isEnabled());
		click(R.id.buttonResult);
		assertTrue(result(), result().startsWith("2 "));
		assertTrue(text(R.id.textViewParam1).startsWith("Ленина, дом 5"));
	}

	/**
	 * Opens a forecast section and sets the birth date to 25.12.1985 and the forecast date to
	 * 16.12.2026.
	 */
	private void forecast(int id, String sku) throws Exception {
		IabHelper.allowPurchase(sku);
		open(id);
		((DatePicker) view(R.id.datePicker1)).setDate(date(1985, 12, 25));
		((DatePicker) view(R.id.datePicker2)).setDate(date(2026, 12, 16));
		click(R.id.buttonResult);
	}

	@Test
	public void forecastsBoughtShowTheirNumbers() throws Exception {
		start();
		// 25 + 12 + 2026 -> 2; + 12 -> 5; + 16 -> 3
		forecast(9, "forecast_year");
		assertTrue(result(), result().startsWith("2 "));
		forecast(10, "forecast_month");
		assertTrue(result(), result().startsWith("5 "));
		forecast(11, "forecast_day");
		assertTrue(result(), result().startsWith("3 "));
	}

	@Test
	public void purchaseWhileAnotherRunsShowsDialog1011() throws Exception {
		start();
		open(8);
		// The second command is sent before any service runs, while the first purchase is still
		// pending.
		activity.sendCommand(8, "realty_address", "{}");
		activity.sendCommand(8, "realty_address", "{}");
		assertNotNull(dialog(-1011));
		// The second purchase must not lead to dialog 512.
		assertNull(dialog(512));
	}

	@Test
	public void receiptOfAnotherProductEndsInDialog22() throws Exception {
		start();
		open(10);
		IabHelper.allowPurchase("forecast_year");
		// Section 10 pays with the forecast_year product, so the receipt belongs to another
		// section's product and ends in dialog 22.
		activity.sendCommand(10, "forecast_year",
				"{\"forecast_year\":2026,\"forecast_month\":12,\"birth_month\":12,\"birth_day\":25}");
		ru.dordelia.fatesecrets.stubs.AndroidHost.runServices();
		assertNotNull(dialog(22));
	}

	@Test
	public void emptyMiddleNamesAskAtEachStepAndNextGoesOn() throws Exception {
		IabHelper.allowPurchase("compatibility_common");
		start();
		open(5);
		names("Сидоров", "Иван", "");
		click(R.id.buttonResult);
		press(dialog(2000), DialogInterface.BUTTON_POSITIVE);
		// The positive button on the first step must move on to the partner step.
		assertEquals(1, content().getArguments().getInt("compatibility_state"));
		names("Петрова", "Мария", "");
		click(R.id.buttonResult);
		press(dialog(2000), DialogInterface.BUTTON_POSITIVE);
		// expression numbers 8 and 4
		assertTrue(result(), result().startsWith("50 "));
	}
}
