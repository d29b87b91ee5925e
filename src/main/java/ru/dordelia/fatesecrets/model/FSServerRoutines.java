/*
 * Runs one numbered server command per incoming intent on the IntentService worker thread, calls
 * HttpApi, and reports through the ResultReceiver passed in the "receiver" extra. The receiver
 * first gets result code 127 with the command, then the command number as result code with a
 * Bundle holding error_code and, for a parsed reply, the response JSON minus error_code. An
 * optional "delayed_command" intent is chained: it is started only when this command's error_code
 * is 0; otherwise its command is reported with the same failed result. The stopped flag, set in
 * onDestroy, suppresses sends after the service is destroyed.
 */
package ru.dordelia.fatesecrets.model;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import ru.dordelia.fatesecrets.FSApplication;
import ru.dordelia.fatesecrets.iab.Purchase;
import ru.dordelia.fatesecrets.utils.AppUtils;

public class FSServerRoutines extends IntentService {
    private ResultReceiver resultReceiver = null;
    /**
     * Created in onCreate, so it exists before any intent is handled. It is read on the worker
     * thread and set on destroy, hence atomic.
     */
    private AtomicBoolean stopped;

    public FSServerRoutines(String name) {
        super(name);
    }
    public FSServerRoutines() {
        super("FSServerRoutines");
    }

    @Override
    public void onCreate() {
        stopped = new AtomicBoolean(false);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopped.set(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        JSONObject response;
        Bundle result = new Bundle();
        resultReceiver = intent.getParcelableExtra("receiver");
        if (resultReceiver==null) {
            AppUtils.logMessage("receiver is null");
        } else {
            // -115 is the sentinel for a missing "command" extra. Such intents get result code
            // 1000 with an empty bundle and make no request.
            int command = intent.getIntExtra("command", -115);
            if (command == -115) {
                AppUtils.logMessage("command is -1");
                resultReceiver.send(1000, Bundle.EMPTY);
            } else {
                // The usual headers are sent only with the POST calls of commands 13 and 14.
                Map<String, String> usualHeaders;
                Map<String, String> params = new HashMap<String, String>();
                usualHeaders = new HashMap<String, String>();
                usualHeaders.put("X-Client-Version", String.valueOf(AppUtils.getVersionName(getApplicationContext())));
                usualHeaders.put("X-Client-Build", String.valueOf(AppUtils.getVersionCode(getApplicationContext())));
                usualHeaders.put("X-Interface-Language", Locale.getDefault().getLanguage());
                usualHeaders.put("X-Client-Device", Build.MODEL);
                usualHeaders.put("X-Android-Version", Build.VERSION.RELEASE);
                if (!stopped.get()){
                    result.putInt("command", command);
                    // 127 marks that execution started. The same result bundle later gains
                    // error_code and response and is sent again under the command code.
                    resultReceiver.send(127, result);//command execution started
                }
                try {
                    switch (command) {
                        case 12:
                            response = HttpApi.get("static/bundle", params);//get JSON
                            break;
                        case 13:
                            String regId = intent.getStringExtra("token_id");
                            if (regId!=null) {//token received
                                params.put("token_id", regId);
                                response = HttpApi.post("user/push/token/register/anonymous", null, usualHeaders, params);//register the token on the server
                            } else {//token missing
                                AppUtils.logMessage("regId is null");
                                result.putInt("error_code", 7);
                                resultReceiver.send(command, result);
                                // This return still passes through the finally block, which sends
                                // the result again unless stopped. It also starts no delayed
                                // command, since 7 is not 0.
                                return;
                            }
                            break;
                        case 14:
                            usualHeaders.put("X-Session-ID", FSApplication.getActiveProfile().getSessionId(getApplicationContext()));
                            response = HttpApi.post("user/login/anonymous", null, usualHeaders, null);
                            // Login succeeds only on error_code 0; a reply without error_code
                            // counts as -3. On success the new session_id is saved on the active
                            // profile, which a chained delayed command then receives.
                            if ((response.has("error_code")?response.getInt("error_code"):-3) == 0) {
                                String clientSessionId = response.getString("session_id");
                                FSApplication.getActiveProfile().setSessionId(getApplicationContext(), clientSessionId);
                            }
                            break;
                        default:
                            response =null;
                    }
                    AppUtils.logMessage(response.toString());
                    // Example: a 200 reply {"session_id":"s"} arrives from HttpApi as
                    // {"session_id":"s","error_code":0}, so the bundle gets error_code 0 and
                    // response {"session_id":"s"}. A 400 body without error_code gets -3 here.
                    if (!response.has("error_code")) {
                        result.putInt("error_code", -3);//no error code in json server response
                    } else {
                        int errorCode = response.getInt("error_code");
                        response.remove("error_code");//response contains only resource data
                        result.putInt("error_code", errorCode);
                    }
                    result.putString("response", response.toString());//send server response
                } catch (ConnectTimeoutException e) {
                    AppUtils.reportError(e.getMessage());
                    e.printStackTrace();
                    result.putInt("error_code", -4);//connection timeout error
                } catch (SocketTimeoutException e) {
                    AppUtils.reportError(e.getMessage());
                    e.printStackTrace();
                    result.putInt("error_code", -4);//connection timeout error
                } catch (UnknownHostException e) {
                    AppUtils.reportError(e.getMessage());
                    e.printStackTrace();
                    result.putInt("error_code", -4);//unknown host exception
                } catch (Exception e) {
                    AppUtils.reportError(e.getMessage());
                    e.printStackTrace();
                    result.putInt("error_code", 1000);//other errors
                } finally {
                    if (!stopped.get()) {
                        resultReceiver.send(command, result);//send server response to server client
                    }
                    // Runs on success and failure alike, after the receiver has been told about
                    // this command.
                    Intent delayedIntent = intent.getParcelableExtra("delayed_command");
                    if (delayedIntent!=null) {
                        // Lets the nested intent's extras unparcel app classes such as Purchase
                        // before they are read or forwarded.
                        delayedIntent.setExtrasClassLoader(Purchase.class.getClassLoader());
                        if (result.getInt("error_code", -115)==0) {//we should continue only if previous command is finished successfully
                            delayedIntent.putExtra("session_id", FSApplication.getActiveProfile().getSessionId(getApplicationContext()));
                            startService(delayedIntent);
                        } else {//in case of error on previous item - prevent working with next and notify
                            // Example: login (14) fails with error_code -4 and the delayed intent
                            // holds command 13. The receiver then gets result code 13 with command
                            // 13 and error_code -4, and 13 is never started.
                            int commandForNextIntent = delayedIntent.getIntExtra("command", -115);
                            result.putInt("command",commandForNextIntent);
                            if (!stopped.get()) {
                                resultReceiver.send(commandForNextIntent, result);//resume with notify
                            }
                        }
                    }
                }
            }
        }
    }
}
