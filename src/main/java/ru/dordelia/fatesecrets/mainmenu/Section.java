/*
 * Lists the menu sections, each with a numeric value that MainMenu reads from the plist sectionId.
 * The value is distinct from the ordinal: PURCHASES has value -1 but ordinal 0. fromValue maps
 * unknown values to KEY_FEATURES, and toString gives a camel-case name.
 */
package ru.dordelia.fatesecrets.mainmenu;

/**
 * This enum maps menu item sections.
 */
public enum Section {

	PURCHASES(-1), KEY_FEATURES(0), COMPATIBILITY(1), REALESTATE(2), FORECASTS(3);

	private int value;

	private Section(int value) {
		this.value = value;
	}

	public static Section fromValue(int value) {
		Section section;
		switch (value) {
		case -1:
			section = PURCHASES;
			break;
		case 0:
			section = KEY_FEATURES;
			break;
		case 1:
			section = COMPATIBILITY;
			break;
		case 2:
			section = REALESTATE;
			break;
		case 3:
			section = FORECASTS;
			break;
		default:
			section = KEY_FEATURES;
		}
		return section;
	}

	@Override
	public String toString() {
		String section = null;
		switch (value) {
		case -1:
			section = "Purchases";
			break;
		case 0:
			section = "KeyFeatures";
			break;
		case 1:
			section = "Compatibility";
			break;
		case 2:
			section = "RealEstate";
			break;
		case 3:
			section = "Forecasts";
			break;
		}
		return section;
	}
}
