/*
 * Checks a remote service for an available update of the host application and, if one is offered,
 * shows a dialog about it. checkForUpdates starts a worker thread that calls fetchUpdateInfo,
 * which gathers package, version and locale data, performs an HTTP GET through sendRequest and
 * posts the resulting JSON, or null, to a handler bound to the main looper. That handler chooses
 * between showUpdateDialog and the callback field, so a callback must be assigned before the
 * response arrives. sendRequest and its helpers are static and build a new HTTP client on every
 * call.
 */
package ru.garrolix;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Прверка доступности обновлений для приложения
 * 
 */
public class UpdateChecker {
	/**
	 * Lazily created shared instance returned by getInstance; the public constructor still allows
	 * separate instances.
	 */
	private static UpdateChecker instance;

	/**
	 * Read on the main thread by UpdateResponseHandler when the response is handled; when it is
	 * null, completion and error outcomes are not reported, though the dialog is still shown.
	 */
	UpdateCallback callback = null;

	/**
	 * Обработчик сетевых операций, для получения и передачи данных по сети для приложения
	 */
	public UpdateChecker() {
	}

	/**
	 * Creates the instance on the first call and returns the same object on later calls.
	 */
	public static UpdateChecker getInstance()
	{
		if (instance == null)
			instance = new UpdateChecker();
		return instance;
	}

	/**
	 * Запуск сетевых операций
	 * 
	 * @param context
	 *            текущий контекст
	 * @param fragmentManager
	 *            {@link FragmentManager} для отображения диалога
	 */
	public void checkForUpdates(final Context context, final FragmentManager fragmentManager)
	{
		// The handler is bound to the main looper, so the dialog and callback run on the UI thread
		// even though the request runs on the new thread; the FragmentManager is captured now and
		// used only when the response arrives.
		final UpdateResponseHandler handler = new UpdateResponseHandler(this, Looper.getMainLooper(), fragmentManager);
		// Returns immediately; the network call happens on this thread and the result arrives
		// later as a message.
		new Thread(new UpdateRequestRunnable(this, context, handler)).start();
	}

	/**
	 * Отображение диалога обновления приложения
	 * 
	 * @param fragmentManager
	 *            менеджер фрагментов, для отображения диалога
	 * @param title
	 *            заголовок диалогового окна
	 * @param message
	 *            текст окна
	 * @param updateButtonTitle
	 *            заголовок кнопки обновления
	 * @param cancelButtonTitle
	 *            заголовок кнопки отмены
	 * @param newVersionAppId
	 *            приложение обновления
	 */
	final void showUpdateDialog(final FragmentManager fragmentManager, final String title, final String message,
			final String updateButtonTitle, final String cancelButtonTitle, final String newVersionAppId)
	{
		// A null manager skips the dialog without any error, and the caller still reports
		// onCompleted afterwards.
		if (fragmentManager != null)
		{
			// The Intent serves only as a parcelable container for the dialog texts;
			// UpdateDialogFragment reads the same extra keys back in onCreateDialog, and a null
			// value means that element is left out.
			final Intent intent = new Intent();

			intent.putExtra(UpdateConstants.DIALOG_EXTRA_TITLE, title);
			intent.putExtra(UpdateConstants.DIALOG_EXTRA_MESSAGE, message);
			intent.putExtra(UpdateConstants.DIALOG_EXTRA_UPDATE_BUTTON, updateButtonTitle);
			intent.putExtra(UpdateConstants.DIALOG_EXTRA_CANCEL_BUTTON, cancelButtonTitle);
			intent.putExtra(UpdateConstants.DIALOG_EXTRA_NEW_VERSION_APP_ID, newVersionAppId);

			final FragmentTransaction ft = fragmentManager.beginTransaction();
			// Removing a dialog already added under the same tag, in the same transaction, keeps
			// at most one update dialog on screen when checks overlap.
			final Fragment previous = fragmentManager.findFragmentByTag(UpdateConstants.DIALOG_TAG);
			if (previous != null)
			{
				ft.remove(previous);
			}

			// Даем возможность транзакции для перехода обратно в стек при закрытии фрагмента
			// по кнопке "назад"
			ft.addToBackStack(null);
			ft.add(UpdateDialogFragment.newInstance(intent), UpdateConstants.DIALOG_TAG);
			// Allowing state loss lets the commit go through even after the activity has saved its
			// state, since the response can arrive at any moment; in that case the dialog may be
			// lost on restoration instead of causing an exception.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Проверка обновлений для приложения
	 * 
	 * @param context
	 *            контекст приложения для получения параметров
	 * @param handler
	 *            обработчик запроса и ответа от сервера
	 */
	void fetchUpdateInfo(final Context context, final Handler handler)
	{
		// Query parameters describing the installed app; if the package lookup fails, app_build is
		// sent as 0 and app_version as the text "null", because String.valueOf in sendRequest
		// turns the null version into that text.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("platform_code", "ANDROID");
		params.put("app_id", context.getPackageName());
		params.put("app_version", AppUtils.getVersionName(context));
		params.put("app_build", String.valueOf(AppUtils.getVersionCode(context)));
		// Only the language part of the default locale is sent, for example "ru" for a Russian
		// locale.
		params.put("lang_code", Locale.getDefault().getLanguage());

		// Client identification headers; the version and build values here are fixed literals,
		// unlike app_version and app_build above, which come from the package.
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Client-Version", "1.0");
		headers.put("X-Client-Build", "1");
		headers.put("X-Client-Device", android.os.Build.MODEL);
		headers.put("X-Client-Platform", "ANDROID");
		headers.put("X-Android-Version", android.os.Build.VERSION.RELEASE);

		// Stays null if sendRequest throws, for example on a network failure or timeout, and the
		// handler then reports onError with "unknown".
		JSONObject responseObject = null;
		try
		{
			responseObject = sendRequest("/update", headers, params);
		}
		catch (final Exception exp)
		{
			AppUtils.logError(exp);
			exp.printStackTrace();
		}
		finally
		{
			// Ровно одно сообщение: ответ сервера или null при ошибке
			final Message msg = Message.obtain();
			msg.obj = responseObject;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Отправка запроса на получение обновлений
	 * 
	 * @param path
	 *            путь
	 * @param headers
	 *            заголовки
	 * @param params
	 *            парметры
	 * @return JSON-ответ от сервера
	 * @throws Exception
	 *             в случае ошибки
	 */
	public static JSONObject sendRequest(final String path, final Map<String, String> headers,
			final Map<String, String> params) throws Exception
	{
		// Starts as an empty object so every path returns non-null; when the body is missing or
		// cannot be parsed, this empty object without response_code is returned and the handler
		// reports "response_error".
		JSONObject json = new JSONObject();
		HttpClient httpclient = createDefaultClient();
		String url = UpdateConstants.URL_API_BASE + path;

		// count only decides the separator: "?" before the first parameter and "&" before the
		// rest. Order follows HashMap iteration, not insertion order, so {platform_code=ANDROID,
		// lang_code=ru} may yield "?lang_code=ru&platform_code=ANDROID"; names and values are
		// form-encoded in UTF-8, so a space becomes "+".
		int count = 0;
		if (params != null)
		{
			for (final String name : params.keySet())
			{
				url += (count == 0 ? "?" : "&") + URLEncoder.encode(name, "UTF-8") + "="
						+ URLEncoder.encode(String.valueOf(params.get(name)), "UTF-8");
				++count;
			}
		}

		HttpGet httpGet = new HttpGet(url);
		if (headers != null)
		{
			for (final String name : headers.keySet())
			{
				// setHeader replaces any header of the same name instead of adding a second one.
				httpGet.setHeader(name, headers.get(name));
			}
		}
		// Blocking call bounded by the connection and socket timeouts from createParams;
		// IOExceptions propagate to fetchUpdateInfo.
		HttpResponse response = httpclient.execute(httpGet);
		int resultCode = response.getStatusLine().getStatusCode();
		HttpEntity httpEntity = response.getEntity();
		if (httpEntity != null)
		{
			try
			{
				InputStream is = httpEntity.getContent();
				String result = UpdateChecker.readStream(is);

				// Status codes are turned into a response_code field. 200 and 400 use the body's
				// JSON and add "unknown" only when the server gave no code; a 502 with any body
				// yields {"response_code":"con_failed"}, a 404 yields "url_not_found" and any
				// other status yields "unknown".
				switch (resultCode)
				{
					case HttpStatus.SC_OK:
					case HttpStatus.SC_BAD_REQUEST:
						// If the body is not valid JSON the constructor throws before the
						// assignment, so json remains the empty object.
						json = new JSONObject(result);
						if (!json.has("response_code"))
							json.put("response_code", "unknown");
						break;
					case HttpStatus.SC_SERVICE_UNAVAILABLE:
					case HttpStatus.SC_GATEWAY_TIMEOUT:
					case HttpStatus.SC_BAD_GATEWAY:
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
						json.put("response_code", "con_failed");
						break;
					case HttpStatus.SC_NOT_FOUND:
						json.put("response_code", "url_not_found");
						break;
					default:
						json.put("response_code", "unknown");
						break;
				}
				is.close();
			}
			catch (final Exception e)
			{
				// Reading and parsing errors are swallowed here rather than propagated, so
				// fetchUpdateInfo still receives a JSONObject.
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Создание http-клиента
	 * 
	 * @return http-клиент
	 */
	private static DefaultHttpClient createDefaultClient()
	{
		// Uses the synchronization timeout from UpdateConstants as the socket read timeout.
		return createClient(UpdateConstants.SYNCHRONIZATION_TIMEOUT);
	}

	/**
	 * Создание http-клиента
	 * 
	 * @return http-клиент
	 */
	private static DefaultHttpClient createClient(final int readTimeout)
	{
		HttpParams params = createParams(readTimeout);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain sockets are registered on port 80 and TLS sockets on port 443, so a base URL with
		// either scheme works.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		final SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
		ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", ssf, 443));

		// The thread-safe connection manager allows the client to be shared between threads,
		// although each sendRequest call builds its own.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(cm, params);
	}

	/**
	 * Создание http-парметров
	 * 
	 * @param readTimeout
	 *            таймаут
	 * @return http-параметры клиента
	 */
	public static HttpParams createParams(final int readTimeout)
	{
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// Set socket and connection timeout values
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, UpdateConstants.CONNECTION_TIMEOUT);
		// CONNECTION_TIMEOUT bounds establishing the connection and readTimeout bounds each wait
		// for data, both in milliseconds; with the shown constants each is 30 seconds.
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeout);

		// The log tag also serves as the User-Agent string.
		HttpProtocolParams.setUserAgent(params, UpdateConstants.TAG);

		return params;
	}

	/**
	 * Вычитывание ответа в строку
	 * 
	 * @param stream
	 *            InputStream для вычитывания
	 * @return строка
	 */
	public static String readStream(final InputStream stream)
	{
		// A null stream yields null rather than an empty string.
		if (stream == null)
			return null;
		BufferedReader rd = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		try
		{
			String line = null;
			// readLine strips line terminators and the lines are joined with nothing between them,
			// so a body of "a" and "b" on two lines becomes "ab".
			while ((line = rd.readLine()) != null)
			{
				sb.append(line);
			}
		}
		catch (IOException e)
		{
			// After a read error, whatever lines were read so far are still returned as a partial
			// result.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// The stream is closed on every path, so callers cannot read from it afterwards.
				stream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
