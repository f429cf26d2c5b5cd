/*
 * Runs one HTTP request to a JSON API on an AsyncTask background thread and hands the parsed
 * outcome to an HttpCallback. doInBackground picks sendRawRequest when mfa is set and
 * executeRequest otherwise. Both request paths set headers through applyHeaders and return the
 * body text or null, recording failures in the error and errorJson fields. handleResult then turns
 * the text into a JSONObject, falling back to Base64 decoding, and calls onSuccess with
 * responseHeaders or onError. When redirectUrl is given, the request goes there instead and the
 * intended URL travels in a WM-Origin-Url header, so originUrl must be set before applyHeaders
 * runs.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import app.promo.Crc32Util;
import app.promo.HttpCallback;

import org.json.JSONObject;

/**
 * Each instance carries one request, and its fields are changed by the request methods and read
 * back in handleResult. AsyncTask also allows only one execute per instance, so a task is meant to
 * run once.
 */
public class Task extends AsyncTask<Void, Void, Void> {

    /**
     * HTTP verbs the task can send; label is the exact string passed to setRequestMethod and shown
     * in log lines.
     */
    public enum HttpMethod {
        GET("GET"), POST("POST"), PUT("PUT");
        public final String label;

        private HttpMethod(final String label) {
            this.label = label;
        }

        /**
         * Returns a new array on each call, in the order GET, POST, PUT.
         */
        public static HttpMethod[] asArray() {
            return new HttpMethod[]{
                    GET,
                    POST,
                    PUT
            };
        }

        public String getLabel() {
            return label;
        }

    }

    /**
     * Starts as an empty map and is replaced by the connection's header fields after a response
     * body has been read.
     */
    public Map<String, List<String>> responseHeaders = new HashMap<>();
    /**
     * Filled only on failure: by executeRequest for a 301 body, and by sendRawRequest for any
     * status other than 200 or 201. It is passed to onError when the result is null.
     */
    public JSONObject errorJson = null;
    /**
     * Holds the HTTP status as text, such as "404", or "thread interrupted". It stays null when a
     * failure gave no code, so onError can receive two nulls.
     */
    public Error error = null;
    public HttpCallback callback;
    public Object payload;
    public HttpMethod method;
    public boolean mfa;
    public URL url;
    /**
     * Set only when redirectUrl is non-null, to the URL the request would otherwise have gone to;
     * applyHeaders sends it as WM-Origin-Url.
     */
    public String originUrl;
    public String authToken;
    public String redirectUrl;
    /**
     * Shared by all tasks and rewritten by every applyHeaders call with the current encoded
     * credentials.
     */
    public static String apiKey;

    /**
     * Leaves originUrl unset; it is derived from url during the request only when redirectUrl is
     * not null.
     */
    public Task(URL url, String redirectUrl, Object payload, HttpMethod method, boolean mfa, String authToken, HttpCallback callback) {
        this.payload = payload;
        this.method = method;
        this.callback = callback;
        this.mfa = mfa;
        this.url = url;
        this.redirectUrl = redirectUrl;
        this.authToken = authToken;
    }

    /**
     * Exceptions from either request path are logged rather than thrown, and handleResult runs
     * afterwards in every case. The callback therefore runs on this background thread, not in
     * onPostExecute.
     */
    @Override
    public Void doInBackground(Void... unused) {
        String result = null;

        try {
            // mfa selects the simpler path, which has no query-string building, no gzip and no
            // auth header.
            result = (mfa) ? sendRawRequest() : executeRequest();
        } catch (Exception e) {
            SdkLog.errorWithSource(
                    SdkLog.LogCategory.NETWORK,
                    "error when trying to inspect dt/rt apis: : %s",
                    e.getMessage()
            );
        }

        // A null result means failure, with error and errorJson as the request method left them.
        handleResult(result);
        return null;
    }

    /**
     * Turns the body into JSON for the callback, trying in order the MFA text form (mfa only),
     * plain JSON, then Base64-encoded JSON.
     */
    public final void handleResult(String result) {
        if (result == null) {
            callback.onError(errorJson, error);
            return;
        }

        try {

            JSONObject json;
            if (mfa) {
                // A body containing MFA is split at '=', so "MFA=abc" gives
                // {"mfa":"MFA","b64":"abc"}. With no '=', split[1] throws; that is only logged,
                // and onSuccess still gets the object holding just mfa.
                if (result.contains("MFA")) {
                    json = new JSONObject();
                    String[] split = result.split("=");
                    try {
                        json.put("mfa", split[0]);
                        json.put("b64", split[1]);
                    } catch (Exception e) {
                        SdkLog.debugWithSource(
                                SdkLog.LogCategory.NETWORK,
                                "parsing error. message: %s",
                                e.getMessage()
                        );
                    }
                } else {
                    // Other mfa bodies must be plain JSON; a parse failure falls through to the
                    // Base64 attempt below.
                    json = new JSONObject(result);
                }

                callback.onSuccess(json, responseHeaders);
            } else {
                json = new JSONObject(result);
                SdkLog.debugWithSource(
                        SdkLog.LogCategory.NETWORK,
                        "Finished Request(" + method.getLabel() + ") to " + url + " with JSON: " + json.toString()
                );
                callback.onSuccess(json, responseHeaders);
            }

        } catch (Exception e) {
            // Second chance: the body is Base64-decoded with default flags and the bytes are read
            // as UTF-8 JSON. If that fails too, the callback gets onError with both arguments
            // null, dropping any error recorded earlier.
            try {
                SdkLog.debugWithSource(
                        SdkLog.LogCategory.NETWORK,
                        "Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s",
                        e.getMessage(),
                        result
                );

                //handle base 64 encoded json
                byte[] data = Base64.decode(result.getBytes(Charset.defaultCharset()), Base64.DEFAULT);
                String text = new String(data, "UTF-8");
                JSONObject json = new JSONObject(text);
                callback.onSuccess(json, responseHeaders);
            } catch (Exception e2) {
                callback.onError(null, null);
            }
        }
    }

    /**
     * Called before connect in both request paths, since request properties and the method cannot
     * change once connected. Any exception is logged and swallowed, so the request still goes out
     * with whatever was set before it.
     */
    public final void applyHeaders(HttpURLConnection con) {

        try {

            // originUrl is non-empty only after a redirect swap earlier in the same request.
            if (!TextUtils.isEmpty(originUrl)) {
                con.setRequestProperty("WM-Origin-Url", originUrl);
            }

            con.setRequestProperty("X-ABBI-KEY", apiKey = SdkCredentials.getEncodedCredentials());
            con.setRequestProperty("OS", "Android");
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            con.setRequestMethod(method.getLabel());

            // Allows 30 seconds each for connect and read. A timeout surfaces as a
            // SocketTimeoutException, which executeRequest maps to the "thread interrupted" error.
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);

        } catch (Exception e) {
            SdkLog.errorWithSource(
                    SdkLog.LogCategory.NETWORK,
                    "failed to add header " + e.getMessage()
            );
        }
    }

    /**
     * Returns the body text only for status 200; any other outcome returns null and leaves the
     * reason in error and errorJson. GET sends the JSON payload as a query string, while POST and
     * PUT send it in the body wrapped under "data".
     */
    public final String executeRequest() {

        HttpURLConnection con = null;
        BufferedReader br = null;
        InputStream is = null;
        String result = null;
        OutputStreamWriter out = null;

        try {

            StringBuilder sb = new StringBuilder();

            //extract json keys to form a key-value url query string (for GET method only)
            if (method == HttpMethod.GET) {

                // A GET whose payload is not a JSONObject opens no connection, so con stays null
                // and the method returns null with error unset.
                if (payload != null && payload instanceof JSONObject) {
                    JSONObject json = ((JSONObject) payload);
                    Iterator<String> keys = json.keys();

                    String delimiter;
                    while (keys.hasNext()) {

                        //decide when to append a '?' or a '&' sign to the get request url
                        // if (previous query didnt started) || (last value contains a '?'- 3rd parties url)
                        if (sb.length() == 0 && !url.toString().contains("?")) {
                            delimiter = "?";
                        } else {
                            delimiter = "&";
                        }

                        sb.append(delimiter);
                        String key = keys.next();
                        try {
                            // URLEncoder writes spaces as '+', which the appends below turn into
                            // %20. Keys are appended without encoding.
                            String encodedValue = URLEncoder.encode(json.get(key).toString(), "utf-8");

                            sb.append(key);
                            sb.append("=");
                            sb.append(encodedValue.replace("+", "%20"));

                            // A session_id pair is followed by a crc pair. The crc value is the
                            // CRC32 of the encoded value joined by ';' to the current time in
                            // milliseconds, so it differs on each call.
                            if (key != null && key.equals("session_id")) {
                                sb.append("&");
                                sb.append("crc");
                                sb.append("=");
                                String crc = Crc32Util.crc32(encodedValue + ";" + System.currentTimeMillis());
                                sb.append(crc);
                            }
                        } catch (Exception e) {
                            SdkLog.errorWithSource(
                                    SdkLog.LogCategory.NETWORK,
                                    "error when trying to decode: %s\nkey: %s",
                                    e.getMessage(),
                                    key
                            );
                        }
                    }

                    String editedUrl = url.toString() + sb.toString();
                    SdkLog.debugWithSource(
                            SdkLog.LogCategory.NETWORK,
                            "HTTP " + method.getLabel() + " : " + editedUrl
                    );

                    // Runs after the log line and percent-encodes any space or '+' still left in
                    // keys or the base URL.
                    editedUrl = editedUrl.replaceAll(" ", "%20");
                    editedUrl = editedUrl.replaceAll("\\+", "%2B");
                    String urlString = editedUrl;

                    // With a redirect, the built query URL is kept only as originUrl for the
                    // header, and the connection goes to redirectUrl as given.
                    if (redirectUrl != null) {
                        originUrl = urlString;
                        urlString = redirectUrl;
                    }

                    // This local url shadows the field, so for GET the later checks and logs in
                    // this method still see the original field url.
                    URL url = new URL(urlString);
                    con = (HttpURLConnection) url.openConnection();
                }
            } else {
                // For POST and PUT, the field url itself is replaced, so the 403 check and logs
                // below use redirectUrl.
                if (redirectUrl != null) {
                    originUrl = url.toString();
                    url = new URL(redirectUrl);
                }

                con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
            }

            if (con != null) {

                // Redirect responses are returned as they are instead of being followed; a 301
                // body is kept in errorJson below.
                con.setInstanceFollowRedirects(false);
                con.setDoInput(true);
                applyHeaders(con);

                // The auth header is sent only for a non-empty token.
                if (!TextUtils.isEmpty(authToken)) {
                    con.setRequestProperty("auth", authToken);
                }

                con.setRequestProperty("Accept-Encoding", "gzip");
                // enable response data compression between server and client

                //connects to server
                con.connect();

                //check request method
                if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                    //write json to stream
                    out = new OutputStreamWriter(con.getOutputStream(), Charset.defaultCharset());
                    // The payload is nested under "data", so a payload {"a":1} is sent as
                    // {"data":{"a":1}}, written in the platform default charset.
                    JSONObject json = new JSONObject();
                    json.put("data", payload);
                    String payloadString = json.toString();
                    out.write(payloadString);
                    out.flush();
                    out.close();
                    SdkLog.debugWithSource(
                            SdkLog.LogCategory.NETWORK,
                            "HTTP " + method.getLabel() + " URL: " + url +" JSON: " + payloadString
                    );
                }

                //retrieve answer from inputstream
                if (con.getResponseCode() == 403 && !url.toString().contains("whoAmI")) {
                    // Rebroadcast token expiration to re-login.
                    BroadcastRegistry.getInstance().broadcast("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN", null);
                    // This branch reads no body, so the result stays null and onError receives
                    // "403".
                    error = new Error(String.valueOf(con.getResponseCode()));
                } else {
                    // The gzip wrapping below applies to the error stream as well as the normal
                    // one.
                    String contentEncoding = con.getContentEncoding();
                    // A 4xx or 5xx body comes on the error stream; getInputStream throws for it.
                    is = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
                    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(is);
                    }

                    // With no stream to read, the status code becomes the error and the result
                    // stays null.
                    if (is == null) {
                        if ("gzip".equalsIgnoreCase(contentEncoding)) {
                            try {
                                InputStream errorInputStream = con.getInputStream();
                                if (errorInputStream != null) {
                                    errorInputStream.close();
                                }
                            } catch (Exception e) {
                                SdkLog.error(e.getMessage());
                            }
                        }
                        SdkLog.errorWithSource(
                                SdkLog.LogCategory.NETWORK,
                                "run() input stream became null. request stopped."
                        );
                        error = new Error(String.valueOf(con.getResponseCode()));
                    } else if (con.getResponseCode() == 204) {
                        // A 204 counts as a failure here: its status becomes the error, the result
                        // stays null, and the callback gets onError.
                        SdkLog.debugWithSource(
                                SdkLog.LogCategory.NETWORK,
                                "run() http result returned without content."
                        );
                        error = new Error(String.valueOf(con.getResponseCode()));
                        is.close();
                    } else {
                        // Lines are joined without line breaks, which JSON parsing does not need,
                        // and decoded with the platform default charset.
                        br = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
                        String inputLine;
                        StringBuilder httpResult = new StringBuilder();

                        while ((inputLine = br.readLine()) != null) {
                            httpResult.append(inputLine);
                        }
                        result = httpResult.toString();
                        is.close();
                        // Headers are captured before the status check, so a non-200 response
                        // still updates responseHeaders.
                        responseHeaders = con.getHeaderFields();

                        // Any status other than 200, 201 included, becomes a failure. The body
                        // must be JSON, or the parse throws into the catch below, which also
                        // returns null. Only a 301 keeps its parsed body as errorJson.
                        if (con.getResponseCode() != 200) {
                            JSONObject errorJsonObject = new JSONObject(result);
                            SdkLog.error(
                                    "run() http result didn't went well. result: %s. request stopped.",
                                    con.getResponseCode()
                            );
                            error = new Error(String.valueOf(con.getResponseCode()));
                            if (con.getResponseCode() == 301) {
                                errorJson = errorJsonObject;
                            }
                            is.close();
                            result = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.printIfEnabled(e);
            SdkLog.errorWithSource(
                    SdkLog.LogCategory.NETWORK,
                    "Failed to fetch request url '%s'.\njson: %s.\nerror: %s.",
                    url,
                    payload,
                    e.getMessage()
            );
            // SocketTimeoutException is an InterruptedIOException, so connect and read timeouts
            // also end here with "thread interrupted". Other exceptions leave error as it was.
            if (e instanceof InterruptedIOException) {
                error = new Error("thread interrupted");
            }
        } finally {
            // Disconnects first, then closes each stream in its own try, so one failing close does
            // not skip the rest.
            if (con != null) {
                con.disconnect();
            }

            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Path used when mfa is set: it sends no query string, gzip header or auth header. Status 200
     * and 201 both count as success, and any other status puts the body, parsed as JSON or an
     * empty object, into errorJson.
     */
    public final String sendRawRequest() {

        HttpURLConnection con = null;
        OutputStreamWriter osw = null;
        InputStream is = null;
        BufferedReader br = null;
        String result = null;

        try {

            // The redirect swap happens before the method split, so for every method the field url
            // becomes redirectUrl and originUrl holds the first URL.
            if (redirectUrl != null) {
                originUrl = url.toString();
                url = new URL(redirectUrl);
            }

            // A GET here sends no payload at all; only POST and PUT write one.
            if (method == HttpMethod.GET) {
                URL urlObject = new URL(url.toString());
                con = (HttpURLConnection) urlObject.openConnection();
            } else {
                con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
            }

            // Headers go on before the redirect and input flags, all still before connect.
            applyHeaders(con);

            con.setInstanceFollowRedirects(false);
            con.setDoInput(true);
            con.connect();

            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                osw = new OutputStreamWriter(con.getOutputStream(), Charset.defaultCharset());

                JSONObject json = new JSONObject();
                json.put("data", payload);
                osw.write(json.toString());
                osw.flush();
                osw.close();
                // the body is left out of the log when it carries a password
                if (payload instanceof JSONObject && !TextUtils.isEmpty(((JSONObject) payload).optString("password"))) {
                    SdkLog.debugWithSource(
                            SdkLog.LogCategory.NETWORK,
                            "HTTP " + method.getLabel() + " URL: " + url
                    );
                } else {
                    SdkLog.debugWithSource(
                            SdkLog.LogCategory.NETWORK,
                            "HTTP " + method.getLabel() + " URL: " + url +" JSON: " + json
                    );
                }
            }

            int responseCode = con.getResponseCode();
            // 200 and 201 read the normal stream. Any other code reads the error stream, which can
            // be null when the server sent no body.
            if (con.getResponseCode() == 200 || responseCode == 201) {
                is = con.getInputStream();
            } else {
                is = con.getErrorStream();
            }

            if (is == null) {
                SdkLog.errorWithSource(
                        SdkLog.LogCategory.NETWORK,
                        "run() input stream became null. request stopped."
                );
                // Only the status is recorded on this path; errorJson keeps its earlier value.
                error = new Error(String.valueOf(con.getResponseCode()));
            } else {

                br = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
                String inputLine;
                StringBuilder httpResult = new StringBuilder();

                while ((inputLine = br.readLine()) != null) {
                    httpResult.append(inputLine);
                }

                result = httpResult.toString();
                is.close();

                if (con.getResponseCode() == 200 || con.getResponseCode() == 201) {
                    responseHeaders = con.getHeaderFields();
                } else {
                    SdkLog.errorWithSource(
                            SdkLog.LogCategory.NETWORK,
                            "run() http result didn't went well. result: %s. request stopped.",
                            con.getResponseCode()
                    );
                    // A non-JSON error body still yields an empty errorJson, so onError gets an
                    // object here, unlike most failures in executeRequest.
                    JSONObject errorJsonObject;
                    try {
                        errorJsonObject = new JSONObject(result);
                    } catch (Exception e) {
                        errorJsonObject = new JSONObject();
                    }
                    errorJson = errorJsonObject;
                    error = new Error(String.valueOf(con.getResponseCode()));
                    is.close();
                    result = null;
                }
            }
        } catch (Exception e) {
            // Any thrown exception is logged with the URL and payload, and the method returns
            // null.
            SdkLog.errorWithSource(
                    SdkLog.LogCategory.NETWORK,
                    "Failed to fetch request url '%s'.\njson: %s.\nerror: %s.",
                    url,
                    payload,
                    e.getMessage()
            );
            try {
                errorJson = new JSONObject("");
            } catch (Exception e2) {
                SdkLog.errorWithSource(SdkLog.LogCategory.NETWORK, e2.getMessage());
            }
        } finally {
            // Same cleanup as executeRequest: disconnect, then each close in its own try.
            if (con != null) {
                con.disconnect();
            }

            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (osw != null) {
                    osw.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignored) {
            }
        }

        return result;
    }
}
