/*
 * Records the UI elements a user touches while mapping screens. Native views arrive through
 * ViewMapper touch callbacks and web page elements through WebViewBridge clicks. Each capture is
 * appended to mappedElements as a WalkthroughElement, may get a screenshot in capturedImages, and
 * is reported through listener.onStepChanged. After a capture, a dimming overlay with a spotlight
 * cut-out is added to the root container; touching inside the spotlight removes it. onStart
 * registers with ViewMapper, onStop tears the overlay, web capture and registration down, and
 * onComplete hands both collections to listener.onDataLoaded.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.promo.AppDefinition;
import app.promo.HighlightOverlay;
import app.promo.SpotlightDrawable;
import app.promo.ViewUtils2;
import app.promo.WalkthroughElement;
import sdk.webbridge.JsBridgeInterface;
import sdk.webbridge.WebViewBridge;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ElementCaptureController extends TooltipOverlay implements ViewMapper.ViewTouchListener, View.OnTouchListener, JsBridgeInterface.ElementClickListener {

    /**
     * Elements in capture order. Its size when an image is stored becomes that image's key, so the
     * first captured element's screenshot is stored under "1".
     */
    public final ArrayList<WalkthroughElement> mappedElements = new ArrayList<>();

    public RelativeLayout overlayLayout;
    public HighlightOverlay spotlight;
    /**
     * Screenshot bytes keyed by the decimal mappedElements size read when the bytes are stored.
     * For asynchronous screenshots this is the size when the callback runs.
     */
    public final HashMap<String,byte[]> capturedImages;
    /**
     * Container that receives the spotlight overlay, refreshed in showSpotlight. It is held
     * weakly, so a finished screen's view tree can still be collected.
     */
    public WeakReference<ViewGroup> containerRef;
    /**
     * Set only after a WebView was touched, so onElementClicked2 knows which view the next bridge
     * click belongs to. It is null for any other touch.
     */
    public WeakReference<WebView> webViewRef = null;
    /**
     * Activity current at construction. createOverlayLayoutParams and captureElement fall back to
     * ActivityTracker once this has been collected.
     */
    public WeakReference<Activity> activityRef;

    public ElementCaptureController(TooltipOverlay.OverlayListener listener) {
        super(listener);
        this.activityRef = new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity());
        capturedImages = new HashMap<>();
    }

    /**
     * The container is containerRef if still alive, else ViewUtils2's root group, else the front
     * root view. The size is the container's usable area without bars. With an action bar, the top
     * margin is the status bar offset, and a FrameLayout also grows by that amount: usable
     * 1080x1920 and offset 63 give 1080x1983 with topMargin 63. A RelativeLayout keeps 1080x1920
     * with the same margin. Without an action bar, both offsets are 0.
     */
    public final ViewGroup.LayoutParams createOverlayLayoutParams() {
        Activity currentActivity = this.activityRef.get() != null ? this.activityRef.get() : ActivityTracker.getInstance().getCurrentActivity();

        View root = ViewUtils2.getFrontRootView();
        final boolean hasActionBar = ScreenUtils.hasActionBar(currentActivity);

        ViewGroup rootViewGroup = this.containerRef != null && this.containerRef.get() != null ? this.containerRef.get() : ViewUtils2.getRootViewGroup();
        if (rootViewGroup == null) {
            rootViewGroup = (ViewGroup) root;
        }
        ViewGroup.LayoutParams lp;
        Point size = ViewUtils2.getUsableSizeExcludingBars(rootViewGroup);
        int statusBarHeight = hasActionBar ? ViewUtils2.getStatusBarOffset(currentActivity) : 0;

        if (rootViewGroup instanceof FrameLayout) {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(size.x, size.y + statusBarHeight);
            lp = flp;
            flp.topMargin = statusBarHeight;
        } else {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(size.x, size.y);
            lp = rlp;
            rlp.topMargin = statusBarHeight;
        }
        return lp;
    }

    public final void startTouchCapture() {
        // Listener registration and click capture are switched on together; stopTouchCapture
        // reverses them in the opposite order.
        WebViewBridge.getInstance().addListener(this);
        WebViewBridge.getInstance().setCaptureClicks(true);
    }

    public final void stopTouchCapture() {
        WebViewBridge.getInstance().setCaptureClicks(false);
        WebViewBridge.getInstance().removeListener(this);
    }

    @Override
    public void onComplete() {
        this.hide();
        if (this.listener != null) {
            this.listener.onDataLoaded(this.mappedElements, this.capturedImages);
        }
    }

    @Override
    public void onElementClicked2(ElementDescription elementBounds) {
        // A bridge click becomes a step only when a WebView was recorded by onViewTouched. Capture
        // is switched off afterwards either way, so one WebView touch yields at most one web step.
        if (elementBounds != null && webViewRef != null && webViewRef.get() != null) {
            WMElementDescription step = new WMElementDescription();
            step.setWebElemDesc(elementBounds);
            if(activityRef.get() != null){
                step.setActivityName(activityRef.get().getClass().getCanonicalName());
            }
            step.setScreen(AnalyticsTracker.getInstance().getCurrentView());

            // staticCapture is false, so the web element is recorded and screenshotted but no
            // spotlight is shown.
            handleStep(step,this.webViewRef.get(),false);
        }
        stopTouchCapture();
    }

    @Override
    public boolean onViewTouched(View view, final int x, final int y) {
        if(view.getTag(tagKey) != null && (((Integer) view.getTag(tagKey)) > 0)){
            if(((Integer) view.getTag(tagKey)) == 2 ||
                    ViewUtils2.isSmallView(view.getRootView())){
                this.show(x, y, view,true);
                return true;
            }
        }

        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        // Without a current activity nothing is recorded, and the touch is not consumed.
        if (activity == null) {
            Logger.warn("onMappedViewTouch() current activity returned null.");
            return false;
        }

        // A WebView itself is not recorded. Bridge click capture is switched on instead, and the
        // page element arrives later in onElementClicked2.
        if(view instanceof WebView){
            webViewRef = new WeakReference<>((WebView) view);
            this.startTouchCapture();
            return false;
        }else {
            // Clearing the reference stops a stale WebView from claiming a later bridge click.
            webViewRef = null;
        }

        try {
            WalkthroughElement walkthroughElement = new WalkthroughElement(view, activity);
            mappedElements.add(walkthroughElement);
            ViewUtils2.getScreenRect(view);
            Integer.toString(mappedElements.size());

            // The element was already added above, so staticCapture is false to avoid a second
            // entry.
            captureElement(view, false);

        } catch (Exception e1) {
            Logger.error("message: " + e1.getMessage());
        }

        return false;
    }

    @Override
    public void onClickTarget(final int x, final int y, View view) {
        captureElement(view, true);
    }

    @Override
    public void bindView(final View view, WMElementDescription step, int position, int layout, boolean staticCapture){
        // Steps without a web element description are captured as plain native views. Web steps go
        // through handleStep with the spotlight enabled.
        if(step == null || !step.hasWebElemDesc()){
            Logger.warn("onMappedViewTouch() current activity returned null.");
            captureElement(view, true);
        } else {
            handleStep(step,view, true);
        }
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Touches reach onViewTouched only after this registration; onStop removes it.
        ViewMapper.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The overlay is removed and web capture switched off before unregistering from
        // ViewMapper, so no touch can start a new capture during teardown.
        removeOverlayIfShown();
        this.hide();
        this.stopTouchCapture();
        ViewMapper.getInstance().removeListener(ElementCaptureController.this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns false, so touches handed to this listener are never consumed.
        return false;
    }

    /**
     * The activity comes from the view's context when that is an Activity, else from
     * ActivityTracker. An element is recorded and a screenshot of the description's frame is taken
     * only when both the description and an activity exist. With staticCapture, the spotlight
     * follows the screenshot callback, or appears at once when screenshot mode is "off" or there
     * is no config.
     */
    public final void handleStep(WMElementDescription step, final View view, boolean staticCapture) {
        if(step == null){
            return;
        }

        try {
            Activity activity = null;
            if(view.getContext() instanceof Activity){
                activity = (Activity) view.getContext();
            }else{
                activity = ActivityTracker.getInstance().getCurrentActivity();
            }
            final ElementDescription elementBounds = step.getWebElemDesc();
            if(elementBounds != null && activity != null) {
                final WalkthroughElement walkthroughElement = new WalkthroughElement(view, activity, elementBounds,
                        elementBounds.getType(), elementBounds.getLabel());
                mappedElements.add(walkthroughElement);
                final AppDefinition appCfg = ActivityTracker.getInstance().getAppConfig();
                final RectF rect = elementBounds.getFrame();
                if (appCfg != null && !appCfg.getScreenshotMode().equals("off")) {
                    ScreenUtils.captureScreenshotAsync(rect, new ScreenUtils.ScreenshotCallback() {
                        @Override
                        public void onResult(byte[] imageData) {
                            capturedImages.put(Integer.toString(mappedElements.size()), imageData);
                            if(staticCapture)
                                showSpotlight(view, rect);
                        }
                    });
                }else{
                    if(staticCapture)
                        showSpotlight(view, rect);
                }
            }

            // The listener hears of the step even when no element was recorded, for example when
            // the description or activity is null.
            if (listener != null) {
                listener.onStepChanged(step,view);
            }
        } catch (Exception e) {
            Logger.error("Can't handle new hybrid step: " + e.getMessage());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void showSpotlight(View view, RectF rect) {
        // Web click capture is switched off first, so bridge clicks no longer become steps while
        // the overlay is up.
        this.stopTouchCapture();

        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if(activity == null){
            return;
        }

        int[] location = new int[2];
        view.getLocationInWindow(location);

        if(rect == null){
            // A null rect makes the overlay outline the view itself; otherwise it uses the given
            // frame.
            spotlight = new HighlightOverlay(activity, view);
        }else {
            spotlight = new HighlightOverlay(activity, view, rect);
        }

        SpotlightDrawable spotlightDrawable = new SpotlightDrawable(spotlight);

        overlayLayout = new RelativeLayout(activity);
        overlayLayout.setTag("WALKME_VIEW");
        // The container must be set before createOverlayLayoutParams, which prefers containerRef
        // when sizing the overlay.
        this.containerRef = new WeakReference<>(ViewUtils2.getRootViewGroup());
        overlayLayout.setLayoutParams(createOverlayLayoutParams());
        ViewUtils2.setBackground(overlayLayout, spotlightDrawable);

        // A touch inside the spotlight bounds removes the overlay, hands the event to
        // ViewMapper.ignoreEvent and returns false, so it falls through to the element. A touch
        // outside is consumed, blocking the app underneath.
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ignored = false;
                if(spotlight != null) {
                    if(spotlight.getBounds().contains(event.getX(), event.getY())){
                        // the user touched spotlight, remove overlay so we can touch on the element
                        removeOverlay();
                        ignored = true;
                        ViewMapper.getInstance().ignoreEvent(event);
                    }
                }
                return !ignored;
            }
        });

        // If the container was already collected, the overlay is built but never attached.
        if (containerRef.get() != null) {
            containerRef.get().addView(overlayLayout);
        }
    }

    /**
     * With staticCapture, the element is added here; callers passing false have already added it.
     * In screenshot mode, a view tagged 2 gets a synchronous highlighted screenshot and an
     * immediate spotlight. Other views get an asynchronous screenshot, with the spotlight shown in
     * its callback. With no config, or mode "off", the spotlight is shown at once.
     */
    public final void captureElement(final View view, boolean staticCapture) {

        Activity activity;
        if(this.activityRef.get() != null){
            activity = this.activityRef.get();
        }else{
            activity = ActivityTracker.getInstance().getCurrentActivity();
        }

        if(activity == null){
            return;
        }
        try {
            if(staticCapture) {
                WalkthroughElement walkthroughElement = new WalkthroughElement(view, activity);
                mappedElements.add(walkthroughElement);
            }

            AppDefinition appCfg = ActivityTracker.getInstance().getAppConfig();
            boolean autoSpotlight = true;
            if(appCfg != null && !appCfg.getScreenshotMode().equals("off")) {
                // Held weakly, so a pending screenshot does not keep the view alive; if it has
                // been collected, no spotlight is shown.
                final WeakReference<View> viewRef = new WeakReference<>(view);
                if(view.getTag(tagKey) instanceof Integer && ((Integer) view.getTag(tagKey)) == 2){
                    byte[] captured = ScreenUtils.captureScreenshotWithHighlight(ViewUtils2.getScreenRect(view));
                    capturedImages.put(Integer.toString(mappedElements.size()), captured);
                }else {
                    ScreenUtils.captureScreenshotAsync(ViewUtils2.getScreenRect(view), new ScreenUtils.ScreenshotCallback() {
                        @Override
                        public void onResult(byte[] imageData) {
                            capturedImages.put(Integer.toString(mappedElements.size()), imageData);
                            if (viewRef.get() != null)
                                showSpotlight(viewRef.get(), null);
                        }
                    });
                    // The callback shows the spotlight itself, so the synchronous path below must
                    // not show it a second time.
                    autoSpotlight = false;
                }
            }

            // Shown before the listener hears of the step, so a listener that ends the capture
            // takes the spotlight down with it.
            if(autoSpotlight)
                showSpotlight(view, null);

            if (listener != null) {
                // The listener receives a node built from the view, not the WalkthroughElement
                // stored above.
                listener.onStepChanged(ViewNodeBuilder.createViewNode(view, true),view);
            }

        } catch (Exception e1) {
            Logger.error("handleCaptureElement#onMappedViewTouch() json exception while trying to parse ViewToJson. error: %s", e1.getMessage());
        }
    }

    /**
     * This is the spotlight-touch path, so it also reports onFinished to the listener. onStop uses
     * removeOverlayIfShown, which removes the overlay without that notification.
     */
    public final void removeOverlay() {
        if(this.containerRef != null && this.containerRef.get() != null)
            this.containerRef.get().removeView(overlayLayout);
        if(this.listener != null)
            this.listener.onFinished();
    }

    public final void removeOverlayIfShown(){
        if(this.containerRef != null && this.containerRef.get() != null && this.overlayLayout != null) {
            this.containerRef.get().removeView(overlayLayout);
        }
    }
}
