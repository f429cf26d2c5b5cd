package abbi.io.abbisdk;

import android.graphics.RectF;

/**
 * Captures a screenshot of the given screen rect through {@link ActivityProvider#captureScreenshotAsync}.
 */
public class ScreenshotCapture {

    public interface Callback {
        void onCaptured(byte[] screenshot);
    }

    /**
     * The callback receives the bytes unchanged. A null callback fails only when the result
     * arrives.
     */
    public static void capture(RectF rect, final Callback callback) {
        ActivityProvider.captureScreenshotAsync(rect, new ActivityProvider.ScreenshotCallback() {
            @Override
            public void onResult(byte[] bytes) {
                callback.onCaptured(bytes);
            }
        });
    }
}
