/*
 * Downloads a text resource from a configured URL on a background thread and stores it, together
 * with that URL and a version number, in SharedPreferences. fetchPurchaseData records the
 * preferences and starts a FetchTask; the task reads the body and, back on the main thread, hands
 * it to cachePurchaseData, which writes all three values.
 */
package app.promo;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

import abbi.io.abbisdk.SdkLog;

public class PurchaseDataFetcher {

    public final String url;
    public final int version;
    /**
     * Held weakly so a pending download does not keep the preferences alive; if they are collected
     * before the result arrives, nothing is written.
     */
    public WeakReference<SharedPreferences> preferencesRef = new WeakReference<SharedPreferences>(null);

    public PurchaseDataFetcher(JSONObject data) {
        // A missing "version" falls back to -532, and a missing "url" reads as an empty string.
        this.version = data.optInt("version", -532);
        this.url = data.optString("url");
    }

    public int getVersion() {
        return version;
    }

    public void fetchPurchaseData(SharedPreferences preferences) {
        preferencesRef = new WeakReference<>(preferences);
        // Runs on the shared thread pool, so several fetches may proceed in parallel, each writing
        // the same three keys when done.
        new FetchTask(this, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cachePurchaseData(String data) {
        SdkLog.debug("sendPurchaseEvent Success: %s", data);
        if (preferencesRef.get() != null) {
            SharedPreferences.Editor editor = preferencesRef.get().edit();
            editor.putString("url", url);
            editor.putInt("version", version);
            editor.putString("content", data);
            editor.apply();
        }
    }

    public static class FetchTask extends AsyncTask<Void, Void, String> {

        public final PurchaseDataFetcher owner;
        public final String url;

        public FetchTask(PurchaseDataFetcher owner, String url) {
            this.url = url;
            this.owner = owner;
        }

        @Override
        public String doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            BufferedInputStream inputStream = null;
            StringBuilder result = new StringBuilder();
            BufferedReader buffer = null;

            try {
                if (url != null) {
                    urlConnection = (HttpURLConnection) new URL(this.url).openConnection();

                    // A non-200 status skips the body and the task returns an empty string; an
                    // empty url makes new URL throw, which is caught and also ends in an empty
                    // string.
                    int statusCode = urlConnection.getResponseCode();

                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        inputStream = new BufferedInputStream(urlConnection.getInputStream());

                        buffer = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
                        String line;
                        // Lines are appended with no separator, so a body with lines "a" and "b"
                        // is stored as "ab".
                        while ((line = buffer.readLine()) != null) {
                            result.append(line);
                        }

                        inputStream.close();
                    }
                }
            } catch (Exception e) {
                SdkLog.error("Failed to request data. error: %s", e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (buffer != null)
                        buffer.close();
                } catch (Exception e) {
                }
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception e) {
                }

            }

            return result.toString();
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // The result is cached even when empty, so a failed download overwrites previously
            // stored content with an empty string.
            if (s.isEmpty() && this.url != null) {
                SdkLog.error("Url '%s' returned empty.", this.url);
            }
            this.owner.cachePurchaseData(s);
        }
    }
}
