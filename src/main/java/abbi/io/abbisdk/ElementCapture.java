/*
 * Captures a chosen UI element as a campaign capture event. Step changes and overlay hides supply
 * an element description, its text and its screen rectangle to captureElement, which builds a
 * Promotion either from a cached campaign's settings (type 3, campaign name) or empty (type 0,
 * element text). It then dispatches a CaptureEvent, first taking an asynchronous screenshot unless
 * screenshots are off or no definition is loaded. register and unregister attach and detach the
 * session callbacks and start and stop the capture strategy, which setLoading also pauses.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import app.promo.AppDefinition;
import app.promo.CampaignCache;
import app.promo.ScreenEvent;
import app.promo.SessionHolder;
import app.promo.SettingsHolder;
import app.promo.ViewCallbacks;
import app.promo.ViewUtils2;
import app.promo.WalkthroughElement;

import java.util.ArrayList;
import java.util.HashMap;

public class ElementCapture extends BaseAction implements TooltipOverlay.OverlayListener, ViewCallbacks {

    /**
     * Set from the constructor's localsdk argument; chooses the cached-campaign path in
     * captureElement.
     */
    public boolean useCachedRule = false;
    /**
     * Shared with every dispatched CaptureEvent, so screenshots accumulate under cacheKey, or "1"
     * when it is empty.
     */
    public HashMap<String, byte[]> imageCache = new HashMap<>();

    public TooltipOverlay captureStrategy = new ElementCaptureController(this);
    public String cacheKey;

    /**
     * Equivalent to passing no cache key and the non-cached path.
     */
    public ElementCapture(SessionHolder session) {
        this(session, null, false);
    }

    public ElementCapture(SessionHolder session, String key, boolean localsdk) {
        super(session);
        this.cacheKey = key;
        this.useCachedRule = localsdk;
    }

    @Override
    public void onShow2() {
        super.onShow2();
        dispatch(new ViewAction(this.sdk));
    }

    /**
     * The strategy stops while loading and restarts when loading ends.
     */
    @Override
    public void setLoading(boolean isLoading) {
        super.setLoading(isLoading);

        sendEvent(ScreenEvent.loading(isLoading));

        if (isLoading) {
            captureStrategy.onStop();
        } else {
            captureStrategy.onStart();
        }
    }

    /**
     * A null description is ignored. A web element's value takes priority over the view's text,
     * and null text becomes "" so the non-cached path never names a capture null.
     */
    @Override
    public void onStepChanged(WMElementDescription screen, View view) {
        if (screen == null) {
            return;
        }

        String screenText;
        if (screen.getWebElemDesc() != null)
            screenText = screen.getWebElemDesc().getValue();
        else
            screenText = ViewUtils2.getViewText(view);

        if (screenText == null)
            screenText = "";

        captureElement(screen, screenText, ViewUtils2.getScreenRect(view));
    }

    @Override
    public void onShow3() {

    }

    @Override
    public void onDataLoaded(ArrayList<WalkthroughElement> screens, HashMap<String, byte[]> imagesCache) {

    }

    /**
     * With a topmost view present a ViewAction is dispatched instead. Otherwise the cursor's
     * element is captured again when it has a description and either a live view or a web
     * description; web bounds are preferred, then the view's rectangle, then an empty RectF.
     */
    @Override
    public void onHide() {
        super.onHide();
        if (ViewUtils2.hasTopmostView()) {
            dispatch(new ViewAction(this.sdk));
        } else {
            ElementHolder currentCursor = this.sdk.getOrCreateSession().getCurrentCursor();

            if (currentCursor != null && currentCursor.getDescription() != null && (currentCursor.getCurrentView() != null || currentCursor.getDescription().hasWebElemDesc())) {
                String currentScreenText;
                RectF currentScreenRect;
                if (currentCursor.getDescription() != null && currentCursor.getDescription().getWebElemDesc() != null) {
                    currentScreenText = currentCursor.getDescription().getWebElemDesc().getValue();
                    currentScreenRect = currentCursor.getDescription().getWebElemDesc().getBounds();
                } else {
                    currentScreenText = currentCursor.getCurrentView() != null ? ViewUtils2.getViewText(currentCursor.getCurrentView()) : "";
                    currentScreenRect = (currentCursor.getCurrentView() != null ? ViewUtils2.getScreenRect(currentCursor.getCurrentView()) : new RectF());
                }

                captureElement(currentCursor.getDescription(), currentScreenText, currentScreenRect);
            }
        }
    }

    @Override
    public void onDismiss2() {

    }

    @Override
    public void onClick2() {

    }

    /**
     * Sends the capturing event with true; register sends it with false.
     */
    @Override
    public void onHide2() {
        sendEvent(ScreenEvent.capturing(true, "Capturing Element", true));
    }

    @Override
    public void onFinished() {

    }

    /**
     * The strategy starts even when the SDK is inactive, but callbacks are added only when it is
     * active.
     */
    @Override
    public void register() {
        super.register();
        captureStrategy.onStart();
        if (isSdkActive()) {
            sdk.getOrCreateSession().addViewCallbacks(this);
            sdk.getOrCreateSession().addOverlayListener(this);
            sendEvent(ScreenEvent.capturing(false, "Capturing Element", true));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        captureStrategy.onStop();
        captureStrategy.setListener(null);
    }

    /**
     * In the cached path the method returns without dispatching when the key is null, no campaign
     * matches it, or the campaign has no settings. With a screenshot the dispatch happens later
     * inside the callback. Any exception is logged and nothing is dispatched.
     */
    public final void captureElement(final WMElementDescription elementDescription, final String screenText, final RectF screenRect) {
        try {
            final int type;
            final Promotion campaign;
            final String name;

            if (useCachedRule) {
                Promotion settings = null;
                SettingsHolder results = CampaignCache.getInstance().findCampaignById(cacheKey);
                if (cacheKey != null && results != null)
                    settings = results.getSettings();

                if (settings == null) {
                    return;
                }

                campaign = new Promotion(settings);
                campaign.setData(elementDescription);

                name = campaign.getName();
                type = 3;
            } else {
                campaign = new Promotion();
                campaign.setData(elementDescription);
                name = screenText;
                type = 0;
            }

            AppDefinition appConfig = ActivityTracker.getInstance().getAppConfig();

            if (appConfig != null && !appConfig.getScreenshotMode().equals("off")) {
                ScreenUtils.captureScreenshotAsync(screenRect, new ScreenUtils.ScreenshotCallback() {
                    @Override
                    public void onResult(byte[] imageData) {
                        imageCache.put(TextUtils.isEmpty(cacheKey) ? "1" : cacheKey, imageData);
                        dispatch(new CaptureEvent(sdk, elementDescription.toJson().toString(), name, type, campaign, imageCache));
                    }
                });
            } else {
                dispatch(new CaptureEvent(sdk, elementDescription.toJson().toString(), name, type, campaign, imageCache));
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

}
