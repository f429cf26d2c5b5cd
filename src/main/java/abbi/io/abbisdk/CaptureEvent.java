package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.promo.ActionHost;
import app.promo.SessionHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads a capture to the signed-in user's capture URL: the described element (or the edited
 * walkthrough) as JSON, then each of its screenshots. Power mode then returns to its menu.
 */
public class CaptureEvent extends BaseAction implements PromotionService.ResultCallback {

    /**
     * Filled by a constructor and sent unchanged by register.
     */
    public JSONObject data = new JSONObject();
    public HashMap<String, byte[]> images;

    /**
     * A captured element: its description, the name and type it is saved under and the campaign
     * it belongs to.
     */
    public CaptureEvent(SessionHolder sdk, String elementJson, String name, int type, Promotion campaign, HashMap<String, byte[]> images) {
        super(sdk);
        this.images = images;
        try {
            data.put("name", name);
            data.put("type", type);
            // An elementJson that is not valid JSON throws here. The error is only logged, and
            // "element" and "campaign" are missing from the data.
            data.put("element", new JSONObject(elementJson));
            if (campaign != null) {
                data.put("campaign", campaign.toJson());
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * The edits of a walkthrough, saved with its screenshots.
     */
    public CaptureEvent(SessionHolder sdk, String name, String id, ActionHost campaign, HashMap<String, byte[]> edits) {
        super(sdk);
        this.images = edits;
        try {
            data.put("name", name);
            data.put("id", id);
            if (campaign != null) {
                data.put("campaign", campaign.toJson());
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void register() {
        super.register();
        PromotionService service = new PromotionService();
        // The same capture URL receives the JSON and every image.
        String url = sdk.getBuffer().getCaptureUrl();
        service.sendCaptureResult(url, data, this);
        // Images are handed over after sendCaptureResult returns. Each is labelled image/jpeg and
        // carries the app id and auth token. The map keys are not passed on.
        if (images != null) {
            for (Map.Entry<String, byte[]> image : images.entrySet()) {
                service.uploadImage(url, image.getValue(), sdk.getBuffer().getAppId(), "image/jpeg", sdk.getBuffer().getAuthToken());
            }
        }
    }

    @Override
    public void onSuccess(JSONObject payload) {
        finish("Capture saved");
    }

    @Override
    public void onError(Error error) {
        finish("Failed to save the capture");
    }

    public final void finish(final String message) {
        // A Toast needs a looper thread, so the message is posted to the main looper. A failing
        // toast is only logged, and the ViewAction still runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(SdkCore.getOrCreateApplication(), message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                runTask(new ViewAction(sdk));
            }
        });
    }
}
