/*
 * Shared configuration for the updater: the API base address, a tag used for logging and as the
 * User-Agent, HTTP timeouts in milliseconds, and the extra keys through which UpdateChecker passes
 * dialog texts to UpdateDialogFragment.
 */
package ru.garrolix;

public final class UpdateConstants {
	public UpdateConstants() {
	}

	public static final String HOST = "api.updater.example";
	/**
	 * The system property updater.url overrides the default base; it must end with "/" because the
	 * version segment is appended directly after it.
	 */
	public static final String URL_BASE = System.getProperty("updater.url", "https://" + HOST + "/");
	public static final String URL_API_VERSION = "v2";
	public static final String URL_API_BASE = URL_BASE + URL_API_VERSION;

	public static final String TAG = "ru.example.appupdater";

	// http client
	public static final int CONNECTION_TIMEOUT = 30 * 1000; // 30 sec
	public static final int SYNCHRONIZATION_TIMEOUT = 30 * 1000; // 30 sec

	public static final String DIALOG_TAG = "UpdateDialogFragment";
	public static final String DIALOG_EXTRA_MESSAGE = "message";
	public static final String DIALOG_EXTRA_TITLE = "title";
	public static final String DIALOG_EXTRA_CANCEL_BUTTON = "cancel_button_title";
	public static final String DIALOG_EXTRA_UPDATE_BUTTON = "update_button_title";

	public static final String DIALOG_EXTRA_NEW_VERSION_APP_ID = "new_version_app_id";
}
