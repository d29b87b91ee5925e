package ru.dordelia.fatesecrets;

import android.widget.ListView;

import org.junit.Test;

import ru.dordelia.fatesecrets.mainmenu.MainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsFirstSectionAndDrawer() throws Exception {
		start();
		assertEquals("Число жизненного пути", activity.getTitle().toString());
		assertTrue(content() instanceof KeyFeaturesFragment);
		assertNotNull(view(R.id.datePicker1));
		ListView drawer = activity.drawerList;
		assertEquals(16, drawer.getAdapter().getCount());
		int headers = 0;
		for (int i = 0; i < 16; i++) {
			if (!drawer.getAdapter().isEnabled(i))
				headers++;
		}
		assertEquals(4, headers);
	}

	@Test
	public void eachDrawerItemOpensItsSection() throws Exception {
		start();
		ListView drawer = activity.drawerList;
		String[] titles = {"Число жизненного пути", "Число выражения", "Число мотивации души", "Число ума",
				"Кармический урок", "Общая совместимость", "Деловая совместимость", "Число этажа", "Число адреса",
				"Прогноз на год", "Прогноз на месяц", "Прогноз на день"};
		int[] inputs = {R.id.datePicker1, R.id.editTextMiddle, R.id.editTextMiddle, R.id.editTextFirst,
				R.id.datePicker2, R.id.editTextMiddle, R.id.editTextMiddle, R.id.datePicker2, R.id.editTextStreet,
				R.id.datePicker2, R.id.datePicker2, R.id.datePicker2};
		int item = 0;
		for (int position = 0; position < drawer.getAdapter().getCount(); position++) {
			if (!drawer.getAdapter().isEnabled(position))
				continue;
			drawer.performItemClick(null, position, position);
			assertEquals(item, ((MainMenu) content().getArguments().getParcelable("main_menu_item")).getIdentifier2());
			assertEquals(titles[item], activity.getTitle().toString());
			assertNotNull(view(inputs[item]));
			assertTrue(view(R.id.buttonResult).isShown());
			item++;
		}
		assertEquals(12, item);
		assertFalse(activity.drawerLayout.isDrawerOpen(drawer));
	}
}
