/*
 * Loads a bitmap from the app's private files on a background thread and passes it to an
 * ImageCache.BitmapCallback on the main thread. If no bitmap comes back, it starts a network
 * download instead. doInBackground picks a full decode or a scaled decode from the number of
 * parameters. The Context is held weakly, so a collected Context makes the load return null, which
 * also leads to the download.
 */
package app.promo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkLog;

public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Held weakly so a pending task does not keep the Context alive; the loaders check it for null
     * before opening files.
     */
    public final WeakReference<Context> contextRef;
    public final String fileName;
    public final ImageCache.BitmapCallback listener;
    public final String url;

    public BitmapLoadTask(Context context, String url, String name, ImageCache.BitmapCallback bitmapCallback) {
        this.contextRef = new WeakReference<>(context);
        this.url = url;
        this.fileName = name;
        this.listener = bitmapCallback;
    }

    /**
     * Returns the largest power-of-two factor that keeps both half-dimensions at or above the
     * request, or 1 when the image already fits. Example: 4000×3000 with a 1000×1000 request gives
     * halves 2000 and 1500. At factor 1 both are at least 1000, so it doubles. At factor 2 the
     * height half is 750 < 1000, so 2 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (true) {
                if (halfHeight / sampleSize < reqHeight || halfWidth / sampleSize < reqWidth) {
                    break;
                }
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Full-size decode. Any Exception or OutOfMemoryError is logged and gives null, and so does a
     * collected Context.
     */
    public final Bitmap loadFromDisk(String name) {
        try {
            if (this.contextRef.get() != null) {
                FileInputStream openFileInput = this.contextRef.get().openFileInput(name);
                Bitmap decodeStream = BitmapFactory.decodeStream(openFileInput);
                openFileInput.close();
                return decodeStream;
            }
        } catch (Exception | OutOfMemoryError e) {
            SdkLog.error("===ERR getImageBitmapFromDisk " + name + " , err " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Reads the same file twice. The first pass reads only the bounds. If ViewUtils2.hasFreeMemory
     * accepts the estimate, a second pass decodes from a newly opened stream with the computed
     * inSampleSize. A refused estimate or any exception returns null.
     */
    public final Bitmap loadScaledFromDisk(String name, int reqWidth, int reqHeight) {
        try {
            if (this.contextRef.get() == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            FileInputStream openFileInput = this.contextRef.get().openFileInput(name);
            // Bounds-only mode fills outWidth and outHeight without allocating pixels. It consumes
            // the stream, so the real decode needs a second stream.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(openFileInput, null, options);
            BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
            int sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // The estimate is width × height × 4 bytes divided by the sample factor: 4000×3000 at
            // factor 2 gives 48,000,000 / 2 = 24,000,000.
            if (ViewUtils2.hasFreeMemory(((double) ((options.outWidth * options.outHeight) * 4)) / ((double) sampleSize))) {
                scaledOptions.inSampleSize = sampleSize;
                openFileInput.close();
                scaledOptions.inJustDecodeBounds = false;
                FileInputStream scaledInput = this.contextRef.get().openFileInput(name);
                Bitmap decodeStream = BitmapFactory.decodeStream(scaledInput, null, scaledOptions);
                scaledInput.close();
                return decodeStream;
            }
            SdkLog.error("Not enough memory for loading image!");
            return null;
        } catch (Exception e) {
            SdkLog.error("===ERR getImageBitmapFromDiskWithReqSize " + name + " , err " + e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    public Bitmap doInBackground(String... params) {
        try {
            if (this.contextRef == null || this.contextRef.get() == null) {
                return null;
            }
            if (params.length == 1) {
                return loadFromDisk(params[0]);
            }
            return loadScaledFromDisk(params[0], Integer.parseInt(params[1]), Integer.parseInt(params[2]));
        } catch (Exception e) {
            SdkLog.error("failed to get ImageBitmap " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        try {
            if (bitmap != null) {
                if (this.listener != null) {
                    this.listener.onBitmapLoaded(this.fileName, bitmap);
                }
            } else {
                // Not cached on disk yet: download it instead
                new ImageDownloadTask(this.listener, this.fileName).executeOnExecutor(TaskExecutors.getNetworkExecutor(), new String[]{this.url, this.fileName, SdkCore.getInstance().getEventManager().getDownloadParameter()});
            }
        } catch (Exception e) {
            SdkLog.error("failed to set bitmap " + e.getMessage());
        }
    }
}
