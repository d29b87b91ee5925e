package ru.garrolix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Утилитный класс для приложения
 * 
 */
public class AppUtils {

	/**
	 * Запись в лог-журнал отладочной информации уровня Error.
	 * 
	 * @param exp
	 *            исключение, вызванное в приложении
	 */
	public static void logError(final Exception exp)
	{
		// Only the caller's class and method are logged. The exception's message and trace are not
		// written here.
		Log.e(UpdateConstants.TAG, getCallerClassName(3) + ", " + getCallerMethodName(3) + "()");
	}

	/**
	 * Запись в лог-журнал отладочной информации уровня Info.
	 * 
	 * @param message
	 *            сообщение
	 */
	public static void logInfo(final String message)
	{
		Log.i(UpdateConstants.TAG, getCallerClassName(3) + ", " + getCallerMethodName(3) + "(): " + message);
	}

	/**
	 * Получение имени вызываемого метода
	 * 
	 * @param depth
	 *            глубина стека
	 * @return имя метода
	 */
	private static String getCallerMethodName(final int depth)
	{
		// depth + 1 is counted from the top of the current stack, which includes getStackTrace and
		// this getter. Adding or removing a wrapper around logError or logInfo names a different
		// frame.
		return Thread.currentThread().getStackTrace()[depth + 1].getMethodName();
	}

	/**
	 * Получение имени вызываемого класса
	 * 
	 * @param depth
	 *            глубина стека
	 * @return имя класса
	 */
	private static String getCallerClassName(final int depth)
	{
		return Thread.currentThread().getStackTrace()[depth + 1].getClassName();
	}

	/**
	 * Получение версии клиента из данных пакета
	 */
	public static String getVersionName(final Context context)
	{
		final PackageManager pm = context.getPackageManager();
		String versionName = null;
		try
		{
			// Stays null if the package is not found.
			versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Получение билда клиента из данных пакета
	 */
	public static int getVersionCode(final Context context)
	{
		int versionCode = 0;
		final PackageManager pm = context.getPackageManager();
		try
		{
			// Stays 0 if the package is not found.
			versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionCode;
	}
}
