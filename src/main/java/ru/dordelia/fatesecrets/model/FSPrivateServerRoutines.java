/*
 * Runs one numbered server request per incoming Intent and reports the outcome to the caller's
 * ResultReceiver. onHandleIntent checks the extras the chosen command needs, builds form
 * parameters plus version and session headers, and posts them to an HttpApi endpoint. It sends a
 * start notice with result code 127, then a final reply whose result code is the command number
 * and whose bundle holds error_code and, when the server answered, the response JSON. When there
 * is no session or the server returns error codes 1 to 4, the Intent is handed to FSServerRoutines
 * instead of getting a reply. The destroyed flag, set from the lifecycle callbacks, suppresses
 * some replies once the service has been torn down.
 */
package ru.dordelia.fatesecrets.model;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import ru.dordelia.fatesecrets.FSApplication;
import ru.dordelia.fatesecrets.utils.AppUtils;

/**
 * Each Intent is handled in turn on the IntentService worker thread, so the fields below hold
 * state for the Intent currently being processed.
 */
public class FSPrivateServerRoutines extends IntentService {
    /**
     * Overwritten at the start of every onHandleIntent call; scheduleDelayedCommand reads it, so
     * it must run only after this field is set for the current Intent.
     */
    private ResultReceiver resultReceiver = null;
    /**
     * Atomic because onDestroy runs on the main thread while onHandleIntent reads the flag on the
     * worker thread.
     */
    private AtomicBoolean destroyed;

    /**
     * The no-argument constructor lets the system create the service; the name is given to
     * IntentService's worker thread.
     */
    public FSPrivateServerRoutines() {
        super("FSPrivateServerRoutines");
    }

    public FSPrivateServerRoutines(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        // Created before super.onCreate, which starts the worker thread, so the flag exists before
        // any Intent can be handled.
        destroyed = new AtomicBoolean(false);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        destroyed.set(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a receiver no outcome can be reported, so the Intent is logged and dropped with
        // no reply.
        resultReceiver = intent.getParcelableExtra("receiver");
        if (resultReceiver == null) {
            AppUtils.logMessage("receiver is null");
            return;
        }
        Bundle data = new Bundle();
        int cmd;
        // -115 is the default that marks a missing "command" extra; the caller then gets result
        // code 1000 with an empty bundle and nothing else.
        cmd = intent.getIntExtra("command", -115);
        if (cmd == -115) {
            AppUtils.logMessage("command is -1");
            resultReceiver.send(1000, Bundle.EMPTY);
            return;
        }
        // Copies the optional item_type, sku, token and order_id extras into the reply bundle so
        // the caller gets them back unchanged in every reply sent below.
        String s = intent.getStringExtra("item_type");
        if (s != null) data.putString("item_type", s);
        s = intent.getStringExtra("sku");
        if (s != null) data.putString("sku", s);
        s = intent.getStringExtra("token");
        if (s != null) data.putString("token", s);
        s = intent.getStringExtra("order_id");
        if (s != null) data.putString("order_id", s);
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        // The app's version code is sent as a header on every request this method makes.
        headers.put("X-Client-Version", String.valueOf(AppUtils.getVersionCode(getApplicationContext())));
        // Tell the receiver that the command has started
        if (!destroyed.get()) {
            // The start notice uses result code 127 and carries the command in the bundle; the
            // "command" key stays in data, so later replies carry it too.
            data.putInt("command", cmd);
            resultReceiver.send(127, data);
        }
        // A session id given as an extra wins over the active profile's one; with neither, the
        // Intent is forwarded, so the caller sees the 127 notice but gets no result from this
        // service.
        String sessionId = intent.getStringExtra("session_id");
        if (sessionId == null) {
            sessionId = FSApplication.getActiveProfile().getSessionId(getApplicationContext());
            if (sessionId == null) {
                scheduleDelayedCommand(intent);
                return;
            }
        }
        headers.put("X-Session-ID", sessionId);
        // dry_run is sent to the server and echoed to the caller; only when it equals "1" is the
        // raw "data" extra echoed as well.
        String dryRun = intent.getStringExtra("dry_run");
        if (dryRun != null) {
            params.put("dry_run", dryRun);
            data.putString("dry_run", dryRun);
            if ("1".equals(dryRun)) {
                data.putString("data", intent.getStringExtra("data"));
            }
        }
        // productId is only echoed back to the caller; it is never sent to the server.
        String productId = intent.getStringExtra("productId");
        if (productId != null) {
            data.putString("productId", productId);
        }
        try {
            JSONObject jObject = null;
            // Every case follows one pattern: read its extras, and on a missing one put error_code
            // 7 (missing parameter) or 100 (missing receipt) and reply at once with result code
            // cmd; otherwise fill params and post to the case's endpoint.
            switch (cmd) {
                case 0:
                    // 0 is the default for an absent extra, so a zero day, month or year counts as
                    // missing; for example day=0 gives error_code 7 and no request.
                    int day = intent.getIntExtra("day", 0);
                    int year = intent.getIntExtra("year", 0);
                    int month = intent.getIntExtra("month", 0);
                    if (day == 0 || month == 0 || year == 0) {
                        AppUtils.logMessage("date's param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    params.put("day", String.valueOf(day));
                    params.put("year", String.valueOf(year));
                    params.put("month", String.valueOf(month));
                    jObject = HttpApi.post("numbers/life_way", null, headers, params);
                    break;
                case 1:
                    String lastName = intent.getStringExtra("last_name");
                    String firstName = intent.getStringExtra("first_name");
                    String middleName = intent.getStringExtra("middle_name");
                    // Last and first names are required; the middle name is sent only when
                    // present.
                    if ((lastName == null) || (firstName == null)) {
                        AppUtils.logMessage("name's param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    params.put("last_name", lastName);
                    params.put("first_name", firstName);
                    if (middleName != null)
                        params.put("middle_name", middleName);
                    jObject = HttpApi.post("numbers/expression", null, headers, params);
                    break;
                case 2:
                    lastName = intent.getStringExtra("last_name");
                    firstName = intent.getStringExtra("first_name");
                    middleName = intent.getStringExtra("middle_name");
                    if ((lastName == null) || (firstName == null)) {
                        AppUtils.logMessage("name's param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    params.put("last_name", lastName);
                    params.put("first_name", firstName);
                    if (middleName != null)
                        params.put("middle_name", middleName);
                    jObject = HttpApi.post("numbers/soul_motive", null, headers, params);
                    break;
                case 3:
                    day = intent.getIntExtra("day", 0);
                    String name = intent.getStringExtra("name");
                    if (day == 0 || name == null) {
                        AppUtils.logMessage("param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    params.put("day", String.valueOf(day));
                    params.put("name", name);
                    jObject = HttpApi.post("numbers/brain", null, headers, params);
                    break;
                case 4:
                    // The default here is -1 rather than 0, so number 0 is a valid value and only
                    // an absent extra is rejected.
                    int number = intent.getIntExtra("number", -1);
                    day = intent.getIntExtra("day", 0);
                    year = intent.getIntExtra("year", 0);
                    month = intent.getIntExtra("month", 0);
                    if (day == 0 || month == 0 || year == 0 || number == -1) {
                        AppUtils.logMessage("param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    params.put("number", String.valueOf(number));
                    params.put("day", String.valueOf(day));
                    params.put("year", String.valueOf(year));
                    params.put("month", String.valueOf(month));
                    jObject = HttpApi.post("numbers/lesson", null, headers, params);
                    break;
                case 5:
                    // The receipt is checked before the data, so an Intent missing both gets
                    // error_code 100, not 7.
                    String receipt = intent.getStringExtra("receipt");
                    if (receipt == null) {
                        AppUtils.logMessage("receipt param is missing");
                        data.putInt("error_code", 100);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    String jsonData = intent.getStringExtra("data");
                    if (jsonData == null) {
                        AppUtils.logMessage("data param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    params.put("data", jsonData);
                    params.put("receipt", receipt);
                    jObject = HttpApi.post("compatibility/common", null, headers, params);
                    break;
                case 6:
                    receipt = intent.getStringExtra("receipt");
                    if (receipt == null) {
                        AppUtils.logMessage("receipt param is missing");
                        data.putInt("error_code", 100);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    jsonData = intent.getStringExtra("data");
                    if (jsonData == null) {
                        AppUtils.logMessage("data param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    params.put("data", jsonData);
                    params.put("receipt", receipt);
                    jObject = HttpApi.post("compatibility/business", null, headers, params);
                    break;
                case 7:
                    number = intent.getIntExtra("number", -1);
                    if (number == -1) {
                        AppUtils.logMessage("param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    params.put("number", String.valueOf(number));
                    jObject = HttpApi.post("realty/floor", null, headers, params);
                    break;
                case 8:
                    // Unlike the cases before it, this one checks data and the street before the
                    // receipt, so an Intent missing both data and receipt gets error_code 7.
                    jsonData = intent.getStringExtra("data");
                    if (jsonData == null) {
                        AppUtils.logMessage("data param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    // The "data" extra must be a JSON object string; a parse failure throws
                    // JSONException, which the generic catch below handles.
                    JSONObject jObjectData = new JSONObject(jsonData);
                    String street = jObjectData.getString("street");
                    if (street == null) {
                        AppUtils.logMessage("street's param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    params.put("street", street);
                    // optString yields an empty string for an absent key, so TextUtils.isEmpty
                    // leaves out any address part that is missing or blank.
                    String building = jObjectData.optString("building");
                    if (!TextUtils.isEmpty(building)) {
                        params.put("building", building);
                    }
                    String stroenie = jObjectData.optString("stroenie");
                    if (!TextUtils.isEmpty(stroenie)) {
                        params.put("stroenie", stroenie);
                    }
                    String korpus = jObjectData.optString("korpus");
                    if (!TextUtils.isEmpty(korpus)) {
                        params.put("korpus", korpus);
                    }
                    String apartment = jObjectData.optString("apartment");
                    if (!TextUtils.isEmpty(apartment)) {
                        params.put("apartment", apartment);
                    }
                    receipt = intent.getStringExtra("receipt");
                    if (receipt == null) {
                        AppUtils.logMessage("receipt param is missing");
                        data.putInt("error_code", 100);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    params.put("receipt", receipt);
                    jObject = HttpApi.post("realty/address", null, headers, params);
                    break;
                case 9: {
                    receipt = intent.getStringExtra("receipt");
                    if (receipt == null) {
                        AppUtils.logMessage("receipt param is missing");
                        data.putInt("error_code", 100);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    jsonData = intent.getStringExtra("data");
                    if (jsonData == null) {
                        AppUtils.logMessage("data param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    // All three fields are required; a missing key makes getString throw
                    // JSONException, and the generic catch then sends a reply with no error_code
                    // and no response.
                    JSONObject j = new JSONObject(jsonData);
                    params.put("forecast_year", j.getString("forecast_year"));
                    params.put("birth_month", j.getString("birth_month"));
                    params.put("birth_day", j.getString("birth_day"));
                    params.put("receipt", receipt);
                    jObject = HttpApi.post("forecast/year", null, headers, params);
                    break;
                }
                case 10: {
                    receipt = intent.getStringExtra("receipt");
                    if (receipt == null) {
                        AppUtils.logMessage("receipt param is missing");
                        data.putInt("error_code", 100);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    jsonData = intent.getStringExtra("data");
                    if (jsonData == null) {
                        AppUtils.logMessage("data param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    // Same as the yearly case with forecast_month added.
                    JSONObject j = new JSONObject(jsonData);
                    params.put("forecast_year", j.getString("forecast_year"));
                    params.put("forecast_month", j.getString("forecast_month"));
                    params.put("birth_month", j.getString("birth_month"));
                    params.put("birth_day", j.getString("birth_day"));
                    params.put("receipt", receipt);
                    jObject = HttpApi.post("forecast/month", null, headers, params);
                    break;
                }
                case 11: {
                    receipt = intent.getStringExtra("receipt");
                    if (receipt == null) {
                        AppUtils.logMessage("receipt param is missing");
                        data.putInt("error_code", 100);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    jsonData = intent.getStringExtra("data");
                    if (jsonData == null) {
                        AppUtils.logMessage("data param is missing");
                        data.putInt("error_code", 7);
                        resultReceiver.send(cmd, data);
                        return;
                    }
                    // Same as the monthly case with forecast_day added.
                    JSONObject j = new JSONObject(jsonData);
                    params.put("forecast_year", j.getString("forecast_year"));
                    params.put("forecast_month", j.getString("forecast_month"));
                    params.put("forecast_day", j.getString("forecast_day"));
                    params.put("birth_month", j.getString("birth_month"));
                    params.put("birth_day", j.getString("birth_day"));
                    params.put("receipt", receipt);
                    jObject = HttpApi.post("forecast/day", null, headers, params);
                    break;
                }
            }

            AppUtils.logMessage(jObject.toString());
            // -3 marks a server reply with no error_code field; otherwise the server's code is
            // copied into the bundle and removed from the JSON, so a reply
            // {"error_code":0,"result":{}} yields error_code 0 and response {"result":{}}.
            int errorCode = -3;
            if (!jObject.has("error_code")) {
                data.putInt("error_code", -3);
            } else {
                errorCode = jObject.getInt("error_code");
                data.putInt("error_code", errorCode);
                jObject.remove("error_code");
            }
            data.putString("response", jObject.toString());
            // These errors hand the command over to FSServerRoutines to be run later
            switch (errorCode) {
                case 1:
                case 2:
                case 3:
                case 4:
                    scheduleDelayedCommand(intent);
                    return;
            }
        }catch (ConnectTimeoutException e) {
            AppUtils.reportError(e.getMessage());
            e.printStackTrace();
            data.putInt("error_code", -4);
            if (!destroyed.get()) {
                resultReceiver.send(cmd, data);
            }
            return;
        } catch (SocketTimeoutException e) {
            AppUtils.reportError(e.getMessage());
            e.printStackTrace();
            data.putInt("error_code", -4);
            if (!destroyed.get()) {
                resultReceiver.send(cmd, data);
            }
            return;
        } catch (Exception e) {
            AppUtils.reportError(e.getMessage());
            e.printStackTrace();
        }
        // Reached on a successful response with an error code other than 1 to 4, or after the
        // generic catch.
        if (!destroyed.get()) {
            resultReceiver.send(cmd, data);
        }
    }

    /**
     * Forwards the whole original Intent, nested under "delayed_command", to FSServerRoutines as
     * command 14 with the same receiver, so that service can run it later and reply to the
     * original caller.
     */
    private void scheduleDelayedCommand(Intent args) {
        Intent i = new Intent(Intent.ACTION_SYNC, null, this, FSServerRoutines.class);
        i.putExtra("receiver", resultReceiver);
        i.putExtra("command", 14);
        i.putExtra("delayed_command", args);
        startService(i);
    }
}
