/*
 * Models one element-targeted step. The JSON constructor reads the settings with defaults for
 * missing keys, the copy constructor duplicates another step field by field, and toJson writes
 * them back under the same keys. Swipe sensitivity is stored inverted relative to its JSON value.
 * toJson writes input triggers only for input steps and swipe settings only for swipe steps.
 * getTarget looks the element up in whichever activity is current at call time.
 */
package app.promo;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.Promotion;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.ViewFinder;
import abbi.io.abbisdk.WMElementDescription;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ElementStep extends Promotion {
    String label;
    String type;
    String action;
    boolean inputAutoFocus;
    String cta;
    String capturePosition;
    int ctaId;
    boolean hybrid;
    boolean skippable;
    boolean ignoreScreen;
    boolean dismissOnAnyTap;
    int swipeSensitivity;
    String swipeDirection;
    /**
     * All three next-step triggers default to true and change only when a non-empty
     * next_step_trigger object is present.
     */
    public boolean keyboardClosedNext = true;
    public boolean focusLostNext = true;
    public boolean keyboardEnterNext = true;
    public String uuid;


    public ElementStep(JSONObject element, String campaignId) {
        super(element);
        // These defaults are set before the try, so they hold even if parsing throws partway;
        // fields after the failing read keep their Java defaults.
        swipeDirection = "any_side";
        dismissOnAnyTap = false;

        try {
            label = element.optString("label");
            type = element.optString("type");
            action = element.optString("action");
            cta = element.optString("cta");
            // An absent or empty cta becomes FULL_STEP_DATA_URI, and the copy constructor applies
            // the same check.
            if(TextUtils.isEmpty(cta))
                cta = Constants.FULL_STEP_DATA_URI;

            capturePosition = element.optString("capture_position");
            ctaId = element.optInt("cta_id");
            hybrid = element.optBoolean("is_hybrid");
            inputAutoFocus = element.optBoolean("input_auto_focus", true);
            skippable = element.optBoolean("skippable", false);
            dismissOnAnyTap = element.optBoolean("dismiss_on_any_tap", false);
            ignoreScreen = element.optBoolean("ignore_screen", false);
            // The stored value is inverted: JSON 50 or a missing key gives 50, and JSON 80 gives
            // 20. toJson subtracts from 100 again to restore the original.
            swipeSensitivity = 100 - element.optInt("swipe_sensitivity", 50);
            swipeDirection = element.optString("swipe_direction", "any_side");
            uuid = element.optString("uuid");
            JSONObject disableObj = element.optJSONObject("next_step_trigger");

            // An empty trigger object counts as a missing one, so all three flags stay true;
            // inside a non-empty object, each missing key still defaults to true.
            if (disableObj != null && disableObj.length() != 0) {
                keyboardClosedNext = disableObj.optBoolean("keyboard_closed", true);
                focusLostNext = disableObj.optBoolean("focus_lost", true);
                keyboardEnterNext = disableObj.optBoolean("keyboard_enter_clicked", true);

            }
        }catch (Exception e) {
            SdkLog.error("Couldn't parse element object: " + e.toString());
        }

        // Outside the try, so the id is set to campaignId even when parsing fails.
        setId(campaignId);
    }

    /**
     * Copies through the getters, so a subclass that overrides them changes what is copied;
     * swipeSensitivity is copied already inverted, with no second subtraction.
     */
    public ElementStep(ElementStep step) {
        super(step);

        label = step.getLabel();
        type = step.getType();
        action = step.getAction();
        cta = step.getCta();
        if(TextUtils.isEmpty(cta))
            cta = Constants.FULL_STEP_DATA_URI;

        capturePosition = step.getCapturePosition();
        ctaId = step.getCtaId();
        hybrid = step.isHybrid();
        inputAutoFocus = step.isInputAutoFocus();
        skippable = step.isSkippable();
        dismissOnAnyTap = step.isDismissOnAnyTap();
        uuid = step.getUuid();
        ignoreScreen = step.isIgnoreScreen();
        keyboardClosedNext = step.isKeyboardClosedNext();
        focusLostNext = step.isFocusLostNext();
        keyboardEnterNext = step.isKeyboardEnterNext();
        swipeDirection = step.getSwipeDirection();
        swipeSensitivity = step.getSwipeSensitivity();
    }

    public void setSwipeSensitivity(int swipeSensitivity) {
        this.swipeSensitivity = swipeSensitivity;
    }

    public void setDismissOnAnyTap(boolean dismissOnAnyTap) {
        this.dismissOnAnyTap = dismissOnAnyTap;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setCapturePosition(String capturePosition) {
        this.capturePosition = capturePosition;
    }

    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public boolean isSwipeAction() {
        return isSwipeStep();
    }

    /**
     * Alias of getSwipeSensitivity, so it returns the inverted stored value, not the JSON value.
     */
    public int getSensitivity() {
        return getSwipeSensitivity();
    }

    public void setSensitivity(int swipeSensitivity) {
        setSwipeSensitivity(swipeSensitivity);
    }

    public String getText() {
        return getLabel();
    }

    public int getSwipeSensitivity() {
        return swipeSensitivity;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getCapturePosition() {
        return capturePosition;
    }

    public String getCta() {
        return cta;
    }

    public int getCtaId() {
        return ctaId;
    }

    /**
     * The element's description; a web element is checked through the element bridge.
     */
    public WMElementDescription getServerCheck() {
        return getData();
    }

    public boolean isHybrid() {
        return hybrid;
    }

    public boolean isInputAutoFocus() {
        return inputAutoFocus;
    }

    /**
     * Both action checks are exact, case-sensitive comparisons, and a null action is neither kind.
     */
    public boolean isInputStep() {
        return action != null && action.equals(Constants.STEP_INPUT);
    }

    public boolean isSwipeStep() {
        return action != null && action.equals(Constants.STEP_SWIPE);
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isIgnoreScreen() {
        return ignoreScreen;
    }

    public boolean isKeyboardEnterNext() {
        return keyboardEnterNext;
    }

    public boolean isFocusLostNext() {
        return focusLostNext;
    }

    public boolean isKeyboardClosedNext() {
        return keyboardClosedNext;
    }

    public String getSwipeDirection() {
        return swipeDirection;
    }

    public boolean isDismissOnAnyTap() {
        return dismissOnAnyTap;
    }

    public String getUuid() {
        return uuid;
    }

    public String getClickType() {
        return getAction();
    }

    // The element as found in the current activity, or null when it is not there.
    public ViewTarget getTarget() {
        return ViewFinder.locateElement(new WeakReference<>(ActivityTracker.getInstance().getCurrentActivity()), this, false, true);
    }

    public ViewTarget getAnchor() {
        return getTarget();
    }


    @Override
    public JSONObject toJson() {
        // json starts empty so that an object is still returned if super.toJson throws; keys put
        // before a later failure stay in the result.
        JSONObject json = new JSONObject();

        try {
            json = super.toJson();
            // data is written as a JSON string, not a nested object, and org.json drops the key
            // when the value is null.
            json.put("data", this.getData() != null ? this.getData().toJson().toString() : null);
            json.put("label", this.getLabel());
            json.put("type", this.getType());
            json.put("action", this.getAction());
            if(isSwipeStep()) {
                json.put("swipe_direction", swipeDirection);
                // Converted back to the JSON scale and written as a string: a stored 20 writes
                // "80".
                json.put("swipe_sensitivity", Integer.toString(100 - swipeSensitivity));
            }
            if(isInputStep()) {
                JSONObject disableObj = new JSONObject();
                disableObj.put("keyboard_closed", keyboardClosedNext);
                disableObj.put("focus_lost", focusLostNext);
                disableObj.put("keyboard_enter_clicked", keyboardEnterNext);
                json.put("next_step_trigger", disableObj);
            }
            // uuid is left out only when it is null; a step parsed without a uuid key still writes
            // an empty uuid, because optString returned "".
            if(this.uuid != null){
                json.put("uuid", this.uuid);
            }
            json.put("cta", this.getCta());
            json.put("capture_position", this.getCapturePosition());
            json.put("cta_id", this.getCtaId());
            // elementid carries getId(), which the JSON constructor set from campaignId.
            json.put("elementid", this.getId());
            json.put("is_hybrid", this.isHybrid());
            json.put("input_auto_focus", this.isInputAutoFocus());
            json.put("skippable", this.isSkippable());
            json.put("dismiss_on_any_tap", this.isDismissOnAnyTap());
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return json;
    }
}
