/*
 * Collects what a capture needs and hands it to a CaptureEvent as one element JSON plus a map of
 * screenshots keyed by screen name. register first forwards the capturing event. It then either
 * saves at once or waits for an asynchronous screenshot, so save may run inside the screenshot
 * callback.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;

import app.promo.ScreenEvent;
import app.promo.SessionHolder;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Saves a captured screen (mode 2, the current screen with its screenshot) or the steps of a
 * captured Smart Walk-Thru (mode 6, with their screenshots) through a CaptureEvent.
 */
public class CapturedStepsScreen extends BaseAction {

    public JSONArray steps;
    public String screen;
    public int mode;
    public String name;
    public HashMap<String, byte[]> images;

    public CapturedStepsScreen(SessionHolder sdk, JSONArray steps, String screen, int mode, String name, HashMap<String, byte[]> images) {
        super(sdk);
        this.steps = steps;
        this.screen = screen;
        this.mode = mode;
        this.name = name;
        // A null map is replaced with an empty one, so the screenshot callback can put into it
        // without a check.
        this.images = images != null ? images : new HashMap<String, byte[]>();
    }

    @Override
    public void register() {
        super.register();
        forwardPromotion(ScreenEvent.capturing(true, mode == 6 ? "Capture step" : "Capturing Screen", true));
        if (mode == 6) {
            save();
            return;
        }
        // With no current activity there is nothing to capture, so the capture is saved without a
        // screenshot.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            save();
            return;
        }
        RectF rect = new RectF(0, 0, activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight());
        ActivityProvider.captureScreenshotAsync(rect, new ActivityProvider.ScreenshotCallback() {
            @Override
            public void onResult(byte[] imageData) {
                if (imageData != null) {
                    // A failed screenshot (null data) is skipped and the save still goes ahead.
                    // Without a screen name, the image is stored under "1".
                    images.put(screen != null ? screen : "1", imageData);
                }
                save();
            }
        });
    }

    public final void save() {
        // If building the JSON throws, the element sent is the empty object "{}".
        String json = "{}";
        try {
            org.json.JSONObject element = new org.json.JSONObject();
            element.put("screen", screen != null ? screen : AbbiSdkCore.getInstance().getCurrentView());
            if (steps != null) {
                element.put("steps", steps);
            }
            json = element.toString();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        // The mode becomes the saved type and the name falls back to the screen. No campaign is
        // attached.
        runTask(new CaptureEvent(sdk, json, name != null ? name : screen, mode, null, images));
    }
}
