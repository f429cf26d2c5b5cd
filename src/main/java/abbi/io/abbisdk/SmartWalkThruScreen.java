/*
 * Runs the smart walk-through capture screen. It owns an ElementCaptureController overlay that
 * reports back to this class. Through forwardPromotion it sends a status text with a numeric code
 * at each stage: register, loading changes, element touches, the selection prompt and its end. A
 * touched element flashes a loader over its frame and forwards its text, unless a selection is
 * pending. onDismiss2 binds the overlay to the tracker's current element and sets
 * awaitingSelection until onFinished clears it. When captured elements arrive, onDataLoaded turns
 * them into JSON and opens the captured-steps screen, or returns to the default ViewAction when
 * there are none.
 */
package abbi.io.abbisdk;

import android.view.View;

import app.promo.ScreenEvent;
import app.promo.SessionHolder;
import app.promo.ViewCallbacks;
import promo.ViewTools;
import app.promo.WalkthroughElement;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class SmartWalkThruScreen extends BaseAction implements TooltipOverlay.OverlayListener, ViewCallbacks {

    public TooltipOverlay walkThru;

    /**
     * Set while waiting for an interaction within the selection; blocks selection updates
     */
    public boolean awaitingSelection = false;

    /**
     * Becomes true on the first element change or selection prompt and is sent with every later
     * screen event.
     */
    public boolean touched = false;
    /**
     * Mirrors the last setLoading value; onHide skips completing the overlay while this is set.
     */
    public boolean paused  = false;

    public SmartWalkThruScreen(SessionHolder sdk) {
        super(sdk);

        walkThru = new ElementCaptureController(this);
    }

    /**
     * Closes this screen and replaces it with a new ViewAction.
     */
    @Override
    public void onShow3() {
        super.close();
        runTask(new ViewAction(sdk));
    }

    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);

        paused = loading;

        // While loading, the shown event is cleared and the overlay stopped; when loading ends,
        // the capture event is re-sent and the overlay restarted.
        if (loading) {
            forwardPromotion(ScreenEvent.none());
            walkThru.onStop();
        } else {
            forwardPromotion(ScreenEvent.of(touched, false, "Capturing Smart Walk-Thru",
                9, true));
            walkThru.onStart();
        }
    }

    @Override
    public void onStepChanged(WMElementDescription desc, android.view.View element) {
        touched = true;

        String description = null;
        // Text comes from the web element description when one exists, otherwise from the view
        // itself, and falls back to an empty string.
        if (desc != null && desc.hasWebElemDesc()) {
            description = desc.getText();
        } else {
            description = ViewTools.getViewText(element);
        }

        if (description == null) {
            description = "";
        }

        if (!awaitingSelection) {

            // Web elements inside a renderable view are outlined by their own frame, other
            // elements by the view's screen rectangle. The loader is removed after a delay of 50.
            showLoaderView(ElementBridge.getInstance().isRenderableView(element) && (desc != null && desc.getWebElemDesc() != null)
                ? desc.getWebElemDesc().getFrame()
                : ViewTools.getScreenRect(element));
            removeLoaderViewDelayed(50);

            forwardPromotion(ScreenEvent.of(touched, true, description, 8, true));
        }
    }

    @Override public void onShow2() {
        forwardPromotion(ScreenEvent.of(touched, true, "Capturing Smart Walk-Thru",
            8, true));
    }

    @Override
    public void onDataLoaded(ArrayList<WalkthroughElement> data, HashMap<String, byte[]> imgs) {

        BaseAction action;
        // A null or empty list sends the user back to ViewAction instead of the captured-steps
        // screen.
        if (data != null && data.size() != 0) {

            JSONArray json = new JSONArray();
            for (WalkthroughElement element: data) {
                try {
                    json.put(element.toJson());
                } catch (Exception e) {
                    // An element whose JSON conversion throws is logged and left out; the rest are
                    // still passed on.
                    SdkLog.error(e.toString());
                }
            }

            action = new CapturedStepsScreen(sdk, json, null, 6, null, imgs);
        } else {
            action = new ViewAction(sdk);
        }

        runTask(action);
    }

    @Override
    public void onHide() {
        super.onHide();

        // The bubble ends the capture and hands the recorded steps on; while loading, the overlay
        // was already stopped in setLoading.
        if (!paused) {
            walkThru.onComplete();
        }
    }

    @Override public void onHide2() {
        forwardPromotion(ScreenEvent.of(touched, false, "Capturing Smart Walk-Thru",
            11, true));
    }

    @Override public void onClick2() {
        forwardPromotion(ScreenEvent.of(touched, false, "Capturing Smart Walk-Thru",
            9, true));
    }

    @Override
    public void onFinished() {

        awaitingSelection = false;
        forwardPromotion(ScreenEvent.of(touched, false, "Capturing Smart Walk-Thru",
            9, true));
    }

    @Override
    public void onDismiss2() {
        try {

            touched = true;

            ElementHolder cursor = sdk.getTracker().getCursor();

            int xOffset = 0;
            int yOffset = 0;

            // For a renderable view holding a web element, the offsets place the element's frame
            // centre relative to the view's screen position. For example, a view at (100, 200)
            // with a frame centred at (160, 260) gives offsets (60, 60).
            if (cursor != null && cursor.getView() != null && ElementBridge.getInstance().isRenderableView(cursor.getView())) {

                int[] viewPos = new int[2];
                cursor.getView().getLocationOnScreen(viewPos);

                ElementDescription description = null;
                if (cursor.getElement() != null && cursor.getElement().getWebElemDesc() != null) {
                    description = cursor.getElement().getWebElemDesc();
                }

                // get offset of element in web view then overlay it on top of the view
                if (description != null) {
                    xOffset = ((int) description.getFrame().centerX()) - viewPos[0];
                    yOffset = ((int) description.getFrame().centerY()) - viewPos[1];
                }

            }

            // Set before the overlay is bound, so element changes from here on skip the loader and
            // text updates until onFinished clears it.
            awaitingSelection = true;
            forwardPromotion(ScreenEvent.of(touched, true, "Interact within selection to continue",
                10, true));

            // The overlay is bound only when the tracker has a cursor with a view; the prompt
            // event is sent either way.
            if (cursor != null && cursor.getView() != null) {
                walkThru.bindView(cursor.getView(), cursor.getElement(), xOffset, yOffset, false);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    @Override public void register() {
        super.register();

        // The overlay starts even when the SDK is inactive, but the tracker listeners and the
        // capture event are set up only when it is active.
        walkThru.onStart();
        if (!isSdkActive()) return;

        sdk.getTracker().registerListener(this);
        sdk.getTracker().registerCallbacks(this);

        forwardPromotion(ScreenEvent.of(touched, false, "Capturing Smart Walk-Thru", 9, true));
    }

    @Override public void unregister() {
        super.unregister();

        walkThru.onStop();
        // Detaching the listener stops the overlay from calling back into this screen after it is
        // unregistered.
        walkThru.setListener(null);
    }
}
