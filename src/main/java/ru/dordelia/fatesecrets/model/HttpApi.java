/*
 * Sends GET and POST requests to the backend base URL with a fresh HttpClient for each call. It
 * returns the reply as a JSONObject whose error_code encodes the outcome. get and post share one
 * flow: set fixed platform and agent headers, apply caller headers after them, execute, read the
 * body with readBody, then map the status onto error_code. Network failures from execute propagate
 * to the caller, while failures while parsing the body are reported and caught, leaving whatever
 * JSONObject was built so far. createClient and createParams set up the 30-second timeouts and the
 * http/https schemes.
 */
package ru.dordelia.fatesecrets.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

import ru.dordelia.fatesecrets.utils.AppUtils;

public class HttpApi {
    /** The backend's address; the system property fatesecrets.api.url points it elsewhere. */
    private static final String URL_BASE = System.getProperty("fatesecrets.api.url", "https://api.app-backend.example/");

    /**
     * headers is a map of extra request headers. Its keys and values must be Strings, or the casts
     * below throw before the request is sent.
     */
    public static JSONObject get(String urlString, Map headers) throws Exception {
        JSONObject response = new JSONObject();

        HttpClient httpClient = createDefaultClient();

        HttpGet httpGet = new HttpGet(URL_BASE + urlString);
        httpGet.setHeader("X-Client-Platform", "ANDROID");
        httpGet.setHeader("User-Agent", "ru.dordelia.fatesecrets_android");
        // setHeader replaces any header of the same name, so caller headers override the fixed
        // X-Client-Platform and User-Agent values set above.
        if (headers!=null) {
            Set<String> headersSet = headers.keySet();
            for (String header : headersSet) {
                httpGet.setHeader(header, (String)headers.get(header));
            }
        }

        // Connect and read timeouts and host lookup failures thrown here are not caught in this
        // method and reach the caller.
        HttpResponse httpResponse = httpClient.execute(httpGet);
        int resultCode = httpResponse.getStatusLine().getStatusCode();

        HttpEntity entity = httpResponse.getEntity();
        // With no entity, the empty JSONObject is returned without error_code.
        if (entity != null) {
            try {
                InputStream instream = entity.getContent();
                String result = HttpApi.readBody(instream);
                // For 200 and 400 the body is parsed as JSON. A 200 body without error_code gets 0;
                // a 400 without one is left without it, which the callers read as an error. 404
                // keeps 404, gateway and server errors become -4 like timeouts, and any other
                // status becomes 1000.
                switch (resultCode) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_BAD_REQUEST:
                        // If the body is not valid JSON, the constructor throws and the catch
                        // below reports it. The empty object created at the top is then returned.
                        response = new JSONObject(result);
                        if (!response.has("error_code") && resultCode == HttpStatus.SC_OK) {//if server doesn't report an error response has no error code,
                            response.put("error_code", 0);//but in this case we should estimate it as OK
                        }
                        break;
                    case HttpStatus.SC_NOT_FOUND:
                        response.put("error_code", 404);
                        break;
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    case HttpStatus.SC_BAD_GATEWAY:
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    case HttpStatus.SC_GATEWAY_TIMEOUT:
                        response.put("error_code", -4);
                        break;
                    default:
                        response.put("error_code", 1000);
                        break;
                }
                instream.close();
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.reportError("error " + e.getMessage() + " while retrieving from " + urlString);
            }
        }
        return response;
    }

    /**
     * body is sent as a UTF-8 JSON entity. params, if non-null, are URL-encoded as a form and set
     * as the entity afterwards, replacing the body entity. Header and param maps need String keys
     * and values.
     */
    public static JSONObject post(String urlString, String body, Map headers, Map params) throws Exception {
        JSONObject response = new JSONObject();
        DefaultHttpClient httpClient = createDefaultClient();

        HttpPost httpPost = new HttpPost(URL_BASE + urlString);
        httpPost.setHeader("X-Client-Platform", "ANDROID");
        if (body!=null) {
            httpPost.setEntity(new StringEntity(body, HTTP.UTF_8));
            httpPost.setHeader("Content-Type", "application/json");
        }
        httpPost.setHeader("User-Agent", "ru.dordelia.fatesecrets_android");
        // These are applied last, so they override the fixed headers above, as in get.
        if (headers!=null) {
            Set<String> headersSet = headers.keySet();
            for (String header : headersSet) {
                httpPost.setHeader(header, (String)headers.get(header));
            }
        }
        if (params != null) {
            List<NameValuePair> nvps = new ArrayList<>(params.size());
            Set<String> paramsSet = params.keySet();
            for (String param : paramsSet) {
                nvps.add(new BasicNameValuePair(param, (String)params.get(param)));
            }
            // Logs the path together with every form name and value.
            AppUtils.logMessage(urlString+" - "+nvps.toString());
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        } else {
            AppUtils.logMessage(urlString);
        }

        // As in get, transport exceptions from execute are not caught here.
        HttpResponse httpResponse = httpClient.execute(httpPost);
        int resultCode = httpResponse.getStatusLine().getStatusCode();

        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            try {
                InputStream instream = entity.getContent();
                String result = HttpApi.readBody(instream);
                // Uses the same status-to-error_code mapping as get; for example, a 503 yields
                // {"error_code":-4} and a 401 yields {"error_code":1000}.
                switch (resultCode) {
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_BAD_REQUEST:
                        response = new JSONObject(result);
                        if (!response.has("error_code") && resultCode == HttpStatus.SC_OK) {//if server doesn't report an error response has no error code,
                            response.put("error_code", 0);//but in this case we should estimate it as OK
                        }
                        break;
                    case HttpStatus.SC_NOT_FOUND:
                        response.put("error_code", 404);
                        break;
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    case HttpStatus.SC_BAD_GATEWAY:
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    case HttpStatus.SC_GATEWAY_TIMEOUT:
                        response.put("error_code", -4);
                        break;
                    default:
                        response.put("error_code", 1000);
                        break;
                }
                instream.close();
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.reportError("error " + e.getMessage() + " while retrieving from " + urlString);
            }
        }
        return response;
    }

    /**
     * Reads the whole stream as text in the default charset; readLine strips line terminators, so
     * a body of "{\n}" comes back as "{}". Returns null for a null stream, and on an IOException
     * returns what was read so far. A non-null stream is closed in every case.
     */
    public static String readBody(InputStream instream) {
        if (instream == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                instream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * 30000 ms read timeout; the connect timeout is also fixed at 30000 ms in createParams.
     */
    private static DefaultHttpClient createDefaultClient() {
        return createClient(30000);
    }

    /**
     * Builds a new connection manager and client on every call, with plain sockets on port 80 for
     * http and the default SSL socket factory on port 443 for https. Nothing is shared between
     * calls.
     */
    private static DefaultHttpClient createClient(int socketTimeout) {
        HttpParams params = createParams(socketTimeout);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sf, 443));
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }

    /**
     * timeOut only sets SO_TIMEOUT, the wait for data on an open socket; CONNECTION_TIMEOUT stays
     * 30000 ms whatever is passed. The protocol-level user agent set here differs from the
     * User-Agent header that get and post set on each request.
     */
    public static HttpParams createParams(int timeOut) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeOut);
        HttpProtocolParams.setUserAgent(params, "ru.dordelia.fatesecrets");
        return params;
    }

}
