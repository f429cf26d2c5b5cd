/*
 * Downloads an image on a background thread, writes its bytes into an app-private file, decodes
 * that file back into a Bitmap and hands the result to a callback on the main thread.
 * doInBackground opens the connection, picks a sample size from the content length and checks free
 * memory before calling saveImage. onPostExecute then passes the bitmap, or null after any
 * failure, together with the file name given to the constructor. The file name used for saving
 * comes from the task arguments, not from that field.
 */
package app.promo;

import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Async task for downloading an image from a given URL and returning a {@link android.graphics.Bitmap} object
 */
public class ImageDownloadTask extends AsyncTask<Object, Void, Bitmap> {

    /**
     * Receives the result. May be null, in which case the result is dropped.
     */
    public final ImageCache.BitmapCallback listener;
    public final String fileName;

    public ImageDownloadTask(ImageCache.BitmapCallback listener, String fileName) {
        this.listener = listener;
        this.fileName = fileName;
    }

    /**
     * Saves the downloaded bitmap to hard disk
     *
     * @param bitmap   the image data stream
     * @param fileName Save the image under this name
     */
    public final Bitmap saveImage(InputStream bitmap, String fileName, BitmapFactory.Options decodeOptions) {
        FileOutputStream outputStream = null;
        FileInputStream fis = null;
        Bitmap resultBitmap = null;

        try {
            Context context = SdkCore.getApplication();
            // Without an application context no file can be opened, so null is returned and
            // nothing is written.
            if (context == null) {
                return resultBitmap;
            }

            // MODE_PRIVATE replaces any existing file with this name rather than appending to it.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = bitmap.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            // The output must be closed before the same file is read back so that all bytes are
            // flushed. The second close in finally then has no effect.
            outputStream.close();

            // read the saved file back and decode it
            fis = context.openFileInput(fileName);

            // decodeOptions carries the inSampleSize chosen by the caller. decodeStream returns
            // null when the saved bytes aren't a decodable image.
            resultBitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);

            // close streams
            fis.close();
        } catch (Exception | OutOfMemoryError e) {
            // OutOfMemoryError is caught as well, so an oversized decode yields null instead of
            // ending the task.
            SdkLog.error("===ERR saveImage FAILED save image " + fileName + " , err " + e.getLocalizedMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignore) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }

        }
        return resultBitmap;
    }

    // objects: [0] image URL (origin URL when [2] is set), [1] file name, [2] optional download URL
    @Override
    public Bitmap doInBackground(Object... objects) {
        InputStream is = null;

        try {
            int total;
            URL url;
            String originUrl = null;
            // objects must have at least three entries; fewer throws inside the try and ends in
            // null. When the third entry is set, it is the URL actually fetched and the first is
            // sent only as a header.
            if (objects[2] != null) {
                url = new URL(objects[2].toString());
                originUrl = objects[0].toString();
            } else {
                url = new URL(objects[0].toString());
            }

            URLConnection conection = url.openConnection();

            // An empty origin string sends no header, because isEmpty covers both null and "".
            if (!TextUtils.isEmpty(originUrl)) {
                conection.setRequestProperty("WM-Origin-Url", originUrl);
            }

            conection.connect();
            total = conection.getContentLength();
            is = conection.getInputStream();
            // The content length is -1 when the server doesn't report it. available() then only
            // counts bytes readable without blocking, so the estimate can be far below the real
            // size.
            if (total == -1) {
                total = is.available();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Over 2 MiB samples by 2 and 8 MiB or more samples by 4. For example, 5 MiB gives
            // inSampleSize 2. These options are used for the memory estimate and for decoding.
            if (total > 1024 * 1024 * 2) {
                if (total < 1024 * 1024 * 8) {
                    options.inSampleSize = 2;
                } else {
                    options.inSampleSize = 4;
                }
            }

            // The default inSampleSize is 0, which is treated as 1 here. Example: a total of 5 MiB
            // with sample 2 passes 2621440.0 to hasFreeMemory.
            double sampleSize = options.inSampleSize;
            if (!ViewUtils2.hasFreeMemory((double) total / (sampleSize > 0 ? sampleSize : 1))) {
                SdkLog.error("Not enough memory for saving image!");
                return null;
            }

            BufferedInputStream bis = new BufferedInputStream(is);

            // objects[1] is the name the image is stored under. It is separate from the fileName
            // field that is reported to the listener.
            Bitmap bitmap = saveImage(bis, objects[1].toString(), options);
            bis.close();
            is.close();

            return bitmap;
        } catch (Exception e) {
            SdkLog.error("Failed to retrieve image from S3 " + e.getMessage());
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        // Runs on the main thread after doInBackground. The listener gets null when the download,
        // the memory check or the decode failed.
        super.onPostExecute(bitmap);
        if (listener != null) {
            listener.onBitmapLoaded(fileName, bitmap);
        }
    }
}
