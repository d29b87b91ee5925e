package ru.garrolix;

/**
 * Класс для хранения констант ID ресурсов, используемых в приложении
 * 
 */
public final class AppResourceIds {
	public static final int app_name = R.string.app_name;

	/**
	 * A format string whose single argument is the application id to open.
	 */
	public static final int app_market_link = R.string.app_market_link;
}
