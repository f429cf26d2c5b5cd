/*
 * Drives the capture of a screen element as a walkthrough step. Once shown it opens a walkthrough
 * or preview state; when an element is picked through the capture controller, or this state is
 * hidden with an element selected, captureElement builds a WalkthroughElement from the view and
 * stores a Step built from it. In pre-step capture mode the step replaces an entry in the step
 * store's map, optionally after a screenshot is taken; otherwise it goes into the step list
 * according to actionType. Either way an ActiveWalkthroughState runs next with the resulting step
 * index and the shared screenshot map.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.promo.ActionHost;
import app.promo.AppDefinition;
import app.promo.MessageType;
import app.promo.ScreenEvent;
import app.promo.SessionHolder;
import app.promo.ViewCallbacks;
import app.promo.ViewUtils2;
import app.promo.WalkthroughElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StepRecorder extends BaseAction implements TooltipOverlay.OverlayListener, ViewCallbacks {
    /**
     * The step that was showing when the capture started
     */
    public int stepIndex;
    /**
     * index in the step list where the captured step is added. If this is greater than the list size, the new step will be added after the last step
     */
    public int insertIndex;
    /**
     * 1: replace step
     * 2: add above step
     * 3: add below step
     */
    public int actionType;
    /**
     * The step store that contains this step
     */
    public ActionHost stepStore;

    //map of screenshots that were captured for each step
    public HashMap<String, byte[]> screenshots = new HashMap<>();

    /**
     * Capture overlay controller bound to this recorder; started on register and when loading
     * ends, stopped while loading and on unregister.
     */
    public TooltipOverlay listener = new ElementCaptureController(this);

    /**
     * A given screenshot map is kept as the same object, so screenshots stored here reach the
     * states that receive it; null keeps the empty map.
     */
    public StepRecorder(SessionHolder session, ActionHost host, int stepIndex, int insertIndex, int actionType, HashMap<String,byte[]> screenshots) {
        super(session);

        this.stepIndex = stepIndex;
        this.insertIndex = insertIndex;
        this.actionType = actionType;
        this.stepStore = host;
        if(screenshots!=null)
            this.screenshots = screenshots;

    }

    @Override
    public void onShow2() {
        super.onShow2();
        // With no steps yet, a preview is shown instead of the walkthrough state.
        BaseAction popup = stepStore.getStepCount() > 0 ?
                new ActiveWalkthroughState(sdk, stepStore, stepIndex, false, screenshots) :
                new PowerModePreview(sdk, stepStore, stepIndex);

        runTask(popup);
    }

    @Override
    public void onDataLoaded(ArrayList<WalkthroughElement> list, HashMap<String, byte[]> screenshots) {

    }

    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);
        forwardPromotion(ScreenEvent.forLoading(loading));
        // The overlay is paused while loading, so no element can be picked until loading finishes.
        if(loading)
            listener.onStop();
        else
            listener.onStart();
    }

    /**
     * Builds a Step from the captured element and puts it in the step store's list, returning the
     * index the next walkthrough state opens at. Action 1 replaces the step at insertIndex, 2
     * inserts at insertIndex, 3 inserts there or appends when it is past the end; any other action
     * changes nothing and shows no toast. Errors are logged and the index is still returned.
     */
    public final int recordStepInList(WalkthroughElement walkthroughElement,int insertIndex, int actionType, String message) {


        try {
            List<Step> steps = stepStore.getSteps();
            Step originalStep = steps.get(stepIndex);

            // if the original step is not type 0/1, use the first step which is type 0/1
            if (!originalStep.isStepType0Or1()) {
                // If no step is of type 0 or 1, the step at stepIndex stays the source.
                Step step2 = originalStep;
                for (Step step : steps) {
                    if (step.isStepType0Or1()) {
                        step2 = step;
                        break;
                    }
                }
                originalStep = step2;
            }

            // For a replace, the captured element first takes over the settings copyStepDetails
            // copies from the step being replaced.
            if (actionType == 1 /*replace step*/)
                copyStepDetails(walkthroughElement, originalStep);

            String toastMessage = null;
            Step newStep = new Step(originalStep,walkthroughElement, message, actionType);
            newStep.setActionState(actionType);

            switch (actionType) {
                case 1 /*replace step*/:
                    // copy the element details from the original step to the new step
                    if (originalStep.getElement() != null && newStep.getElement() != null) {
                        if (originalStep.getElement().isSwipeAction()) {
                            newStep.getElement().setSwipeDirection(originalStep.getElement().getSwipeDirection());
                            newStep.getElement().setSensitivity(originalStep.getElement().getSensitivity());
                        }
                        newStep.getElement().setAction(originalStep.getElement().getAction());
                        newStep.getElement().setSkippable(originalStep.getElement().isSkippable());
                        newStep.getElement().setDismissOnAnyTap(originalStep.getElement().isDismissOnAnyTap());

                        // The set happens only inside this check, so when either step lacks an
                        // element the list is unchanged and no toast appears.
                        steps.set(insertIndex, newStep);
                        toastMessage = "Step Modified";
                    }
                    break;
                case 2 /*step above*/:
                    // Added steps start with automation turned off.
                    newStep.setAutomationEnabled(false);
                    // A negative index is clamped so the step becomes the first.
                    if(insertIndex<0) insertIndex=0;
                    steps.add(insertIndex, newStep);
                    toastMessage = "Step Added";
                    break;
                case 3 /*step below*/:
                    newStep.setAutomationEnabled(false);
                    // An index past the end appends instead of throwing; with 4 steps and index 6
                    // the step goes to position 4.
                    if(insertIndex > steps.size()) {
                        steps.add(newStep);
                    } else {
                        steps.add(insertIndex, newStep);
                    }
                    // The returned index is one less than the index passed in; for an insert at 2,
                    // 1 is returned.
                    insertIndex-=1;

                    toastMessage = "Step Added";
                    break;
            }
            showToast(toastMessage);
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }

        return insertIndex;
    }

    /**
     * Copies some of the step details from the original step
     */
    public final void copyStepDetails(WalkthroughElement walkthroughElement, Step originalStep) {
        // Does nothing when the element, the step or the step's element is null.
        if (walkthroughElement != null && originalStep!=null && originalStep.getElement()!=null) {
            // Swipe direction and sensitivity are copied only for swipe steps.
            if (originalStep.getElement().isSwipeAction()) {
                walkthroughElement.setSwipeDirection(originalStep.getElement().getSwipeDirection());
                walkthroughElement.setSensitivity(originalStep.getElement().getSensitivity());
            }
            // 'pending' is not copied
            if (originalStep.getElement().getAction() != null && !originalStep.getElement().getAction().equals("pending"))
                walkthroughElement.setAction(originalStep.getElement().getAction());
            // These two flags are copied whenever the null checks pass.
            walkthroughElement.setSkippable(originalStep.getElement().isSkippable());
            walkthroughElement.setDismissOnAnyTap(originalStep.getElement().isDismissOnAnyTap());
        }
    }

    /**
     * Shows a toast with the given message
     * @param message the message to show
     */
    public final void showToast(String message) {
        // A null message means no change was made, so no toast is shown.
        if(message==null)
            return;

        Activity activity = ActivityTracker.getInstance().getCurrentActivity();

        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        // Centred and raised by a sixth of the usable screen height; on a screen 1920 pixels high
        // the y offset is -320.
        toast.setGravity(Gravity.CENTER, 0, -(ViewUtils2.getUsableScreenSize().y/6));
        toast.show();
    }

    @Override
    public void onShow3() {

    }

    @Override
    public void onClick2() {

    }

    @Override
    public void onDismiss2() {

    }

    @Override
    public void onHide2() {
        forwardPromotion(ScreenEvent.forStatus(true, "Capturing Element", true));
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onStepChanged(WMElementDescription elementDescription, View view) {
        final RectF rect;
        // A web element's own frame is used when known, otherwise the native view's screen
        // rectangle.
        if(elementDescription!=null && elementDescription.getWebElemDesc()!=null)
            rect = elementDescription.getWebElemDesc().getFrame();
        else
            rect = ViewUtils2.getScreenRect(view);

        // The loader marks the picked element briefly, then the capture goes on.
        showLoaderView(rect);
        removeLoaderViewDelayed(100);

        captureElement(elementDescription,view);
    }

    /**
     * For action 1 only, replaces the map entry of the step being captured with a Step built from
     * the element; other actions leave the map untouched and show no toast. Returns true only when
     * the replaced step was pending, which then becomes a promotion of step type 1 if interactive
     * or 0 otherwise; false also when no step exists at stepIndex or an error occurs.
     */
    public final boolean captureStepToMap(WalkthroughElement walkthroughElement, Integer stepIndex, int actionType, String message) {
        String toastMessage = null;
        boolean captured = false;
        try {
            HashMap<Integer, Step> steps = stepStore.getStepMap();
            // The lookup uses the field stepIndex and the put below uses the parameter;
            // captureElement passes the field for both.
            Step originalStep = steps.get(this.stepIndex);

            if (originalStep == null)
                return false;

            if (actionType == 1 /*replace step*/)
                copyStepDetails(walkthroughElement, originalStep);

            Step newStep = new Step(originalStep,walkthroughElement, message, actionType);
            newStep.setActionState(actionType);

            switch (actionType) {
                case 1 /*replace step*/:
                    // copy the element details from the original step to the new step
                    if (originalStep.getElement()!=null && newStep.getElement() != null) {
                        if (originalStep.getElement().isSwipeAction()) {
                            newStep.getElement().setSwipeDirection(originalStep.getElement().getSwipeDirection());
                            newStep.getElement().setSensitivity(originalStep.getElement().getSensitivity());
                        }
                        newStep.getElement().setAction(originalStep.getElement().getAction());
                        newStep.getElement().setSkippable(originalStep.getElement().isSkippable());
                        newStep.getElement().setDismissOnAnyTap(originalStep.getElement().isDismissOnAnyTap());

                        steps.put(stepIndex, newStep);
                        toastMessage = "Step Modified";
                        // A pending step is turned into a promotion and reported as captured
                        // rather than modified.
                        if (newStep.getMessageType() == MessageType.PENDING) {
                            newStep.setMessageType(MessageType.PROMOTION);
                            newStep.setStepType(newStep.isInteractive() ? 1 : 0);
                            toastMessage = "Step captured";
                            captured = true;
                        }
                    }
                    break;
            }
            showToast(toastMessage);
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }

        return captured;
    }

    @Override
    public void onHide() {
        super.onHide();

        // When another view is on top, control passes to a ViewAction instead of capturing here.
        if (ViewUtils2.hasTopmostView()) {
            runTask(new ViewAction(sdk));
        } else {
            // Otherwise the element already selected in the capture controller is captured, if it
            // has both a description and a view.
            ElementHolder holder = sdk.getCaptureController().getSelectedElement();
            if (holder != null && holder.getDescription() != null && holder.getView() != null)
                captureElement(holder.getDescription(), holder.getView());
        }
    }

    public final void captureElement(WMElementDescription description, View view) {
        BaseAction popup = null;
        WalkthroughElement element = null;
        try {
        final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if(activity==null)
            return;

        // Web content needs a web element description; without one the capture stops with no step
        // stored.
        if (ElementBridge.getInstance().isRenderableView(view)) {
            if (description == null)
                return;
            ElementDescription elementDescription = description.getWebElemDesc();
            if (elementDescription == null)
                return;
            element = new WalkthroughElement(view, activity, elementDescription, elementDescription.getType(), elementDescription.getLabel());
        } else {
            element = new WalkthroughElement(view, activity);
        }

        String message = ViewUtils2.getViewText(view);
        // A view without text gives an empty message instead of null.
        if (TextUtils.isEmpty(message))
            message = "";

            // the pre-step capture
            if(stepStore.isPreStepCapture()) {
                final AppDefinition appDef = ActivityTracker.getInstance().getAppConfig();
                // With app config present and any screenshot mode but off, storing the step waits
                // until the screenshot arrives.
                if(appDef != null && !appDef.getScreenshotMode().equals("off")) {
                    final WalkthroughElement capturedElement = element;
                    final String capturedMessage = message;
                    // the step is stored once the screenshot has been taken
                    ScreenshotCapture.capture(ViewUtils2.getScreenRect(view), new ScreenshotCapture.Callback() {
                        @Override
                        public void onCaptured(byte[] screenshot) {
                            // Screenshots are keyed by the step index as a string, in the map
                            // shared with the walkthrough states.
                            screenshots.put(String.valueOf(stepIndex), screenshot);
                            boolean added = captureStepToMap(capturedElement, stepIndex, actionType, capturedMessage);
                            runTask(new ActiveWalkthroughState(sdk, stepStore, stepIndex, added, screenshots));
                        }
                    });
                    // Returns here so the walkthrough state runs once, from the callback, and not
                    // also below.
                    return;
                }

                boolean added = captureStepToMap(element,stepIndex,actionType,message);
                popup = new ActiveWalkthroughState(sdk, stepStore, stepIndex,added, screenshots);
            }
            else {
                // The returned index, not stepIndex, decides which step the next state opens at.
                int offset = recordStepInList(element,insertIndex, actionType, message);


                popup = new ActiveWalkthroughState(sdk, stepStore, offset, false, screenshots);
            }

            runTask(popup);
        } catch(Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }
    }

    @Override
    public void register() {
        super.register();

        // The overlay starts in every case, but this recorder is set as the capture controller's
        // callbacks and overlay listener only while the SDK is active.
        listener.onStart();

        if(isSdkActive()) {
            sdk.getCaptureController().setViewCallbacks(this);
            sdk.getCaptureController().setOverlayListener(this);
            forwardPromotion(ScreenEvent.forStatus(false, "Capture step", true));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        // Stopping and detaching the overlay listener ends element picking when this state leaves.
        listener.onStop();
        listener.setListener(null);
    }
}
