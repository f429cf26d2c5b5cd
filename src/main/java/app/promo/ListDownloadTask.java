/*
 * Downloads a list on a background thread and saves it under the app's files directory as
 * lists/<listName>.txt, replacing any earlier copy. The current activity serves only as the
 * Context for that directory; with no activity, a null URL or a non-200 response, nothing is
 * written. The listener's onComplete gets the list name on every path, including failure, so the
 * callback marks the end of the attempt, not its success.
 */
package app.promo;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkLog;

public class ListDownloadTask extends AsyncTask<Void, Void, Void> {

    public final DownloadListener listener;
    public final String url;
    public final String listName;

    public ListDownloadTask(String listName, String url, DownloadListener listener) {
        this.listName = listName;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Void... params) {
        Context context = ActivityTracker.getInstance().getCurrentActivity();
        if (context != null) {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            BufferedReader reader = null;
            try {
                // A 404 default keeps the download branch closed when the URL is null.
                int httpCode = 404;
                if (url != null) {
                    URL url = new URL(this.url);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    httpCode = urlConnection.getResponseCode();
                }

                if (httpCode == HttpURLConnection.HTTP_OK && urlConnection != null) {
                    inputStream = new java.io.BufferedInputStream(urlConnection.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));

                    // The list name goes straight into the file name, so each name maps to exactly
                    // one file that later downloads overwrite.
                    File file = new File(context.getFilesDir(), "lists/" + listName + ".txt");
					if (file.exists()) {
						file.delete();
					}
                    // Creates the "lists" directory on first use.
                    file.getParentFile().mkdirs();
                    file.createNewFile();

                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    OutputStreamWriter bufferedWriter = new OutputStreamWriter(fileOutputStream, Charset.defaultCharset());
                    // Each line is written back followed by "\n", so CRLF endings become LF and a
                    // final newline is always present; the platform default charset is used for
                    // both reading and writing.
                    String line = reader.readLine();
                    while (line != null) {
                        bufferedWriter.append(line);
                        bufferedWriter.append("\n");
                        line = reader.readLine();
                    }
                    bufferedWriter.close();
                    fileOutputStream.close();
                    inputStream.close();

                }
            } catch (Exception e) {
                SdkLog.error("Failed to download and save file " + e.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (listener != null) {
            listener.onComplete(this.listName);
        }
        return null;
    }
}
