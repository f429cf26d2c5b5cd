package app.promo;

import android.text.TextUtils;

import abbi.io.abbisdk.WMElementDescription;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.Step;
import promotion.Campaign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A walkthrough (WALKTHROUGH or SWT) campaign: an ordered list of steps and a pointer to the current
 * one. When the campaign names a start step id, steps are addressed by their step id (step_uuid);
 * otherwise by their position in the list.
 */
public class ActionHost extends Campaign {

    /**
     * Steps are kept in JSON order. Duplicate step ids stay in the list, but only the last one
     * stays in the map.
     */
    public List<Step> steps = new ArrayList<>();
    public HashMap<Integer, Step> stepMap = new HashMap<>();
    /**
     * This defaults to 0, meaning the first position in position mode or step id 0 in id mode.
     */
    public int currentStep;
    public Integer startStepId;
    public JSONObject startCriteria;
    public JSONObject payload = new JSONObject();
    public boolean preStepCapture;
    public int mode;
    public int safeAreaOffset;
    public AnimationConfig animation;
    public WMElementDescription elementDescription;
    public HighlightOverlay highlightOverlay;

    public ActionHost(JSONObject json, int version) {
        super(json);
        JSONArray stepsJson = json.optJSONArray("steps");
        if (stepsJson != null) {
            for (int i = 0; i < stepsJson.length(); i++) {
                // A step that fails to parse is skipped, and every later step moves up one
                // position.
                try {
                    Step step = new Step(stepsJson.getJSONObject(i), version, "");
                    // Steps look their campaign up by their own promotion id (split, wait and
                    // scroll steps), so a step without one takes the campaign's.
                    if (TextUtils.isEmpty(step.getPromotionId())) {
                        step.setPromotionId(getPromotionId());
                    }
                    steps.add(step);
                    stepMap.put(step.getStepId(), step);
                } catch (Exception e) {
                    SdkLog.error("Can't add step object from JSON - " + e.getMessage());
                }
            }
        }
        // -1 marks a missing key, so a start_step_id of -1 also selects position mode.
        int startId = json.optInt("start_step_id", -1);
        this.startStepId = startId == -1 ? null : startId;
        this.startCriteria = json.optJSONObject("start_criteria");
        JSONObject payloadJson = json.optJSONObject("payload");
        // The payload is never null. It stays an empty object when the key is missing.
        if (payloadJson != null) {
            this.payload = payloadJson;
        }
        this.preStepCapture = json.optBoolean("pre_step_capture");
        this.mode = json.optInt("mode");
        this.safeAreaOffset = json.optInt("safe_area_offset");
        JSONObject animationJson = json.optJSONObject("animation");
        // The animation is null when the campaign has none.
        this.animation = animationJson != null ? new AnimationConfig(animationJson) : null;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public int getStepCount() {
        return steps.size();
    }

    public Step getStepAt(int index) {
        // An out-of-range index gives null instead of throwing.
        return index >= 0 && index < steps.size() ? steps.get(index) : null;
    }

    public Step getStepAtIndex(int index) {
        return getStepAt(index);
    }

    public Step getStepById(int stepId) {
        return stepMap.get(stepId);
    }

    public Step getIndexedStep(int stepId) {
        return getStepById(stepId);
    }

    public Step getStep(Integer stepUuid) {
        // A null id gives null without a map lookup.
        return stepUuid == null ? null : stepMap.get(stepUuid);
    }

    public Step getStep() {
        return getCurrentStep();
    }

    public Campaign getCurrentCampaign() {
        return getCurrentStep();
    }

    public HashMap<Integer, Step> getStepMap() {
        return stepMap;
    }

    public HashMap<Integer, Step> getFlow() {
        return stepMap;
    }

    public boolean usesStepIds() {
        return startStepId != null;
    }

    public boolean isIndexed() {
        return usesStepIds();
    }

    public Integer getStartStepId() {
        return startStepId;
    }

    /**
     * The start step id in id mode, 0 (the first position) otherwise.
     */
    public int getStartStepIndex() {
        return startStepId != null ? startStepId : 0;
    }

    public JSONObject getStartCriteria() {
        return startCriteria;
    }

    public Step getFirstStep() {
        return usesStepIds() ? getStepById(startStepId) : getStepAt(0);
    }

    /**
     * Holds a step id in id mode and a list position otherwise.
     */
    public void setCurrentStep(int current) {
        // The value is not checked. One that matches no step makes getCurrentStep return null.
        this.currentStep = current;
    }

    public Step getCurrentStep() {
        return usesStepIds() ? getStepById(currentStep) : getStepAt(currentStep);
    }

    /**
     * The list position of the current step, in either mode.
     */
    public int getCurrentStepIndex() {
        // In id mode this is -1 when the current id matches no step in the list.
        return usesStepIds() ? steps.indexOf(getCurrentStep()) : currentStep;
    }

    public int getStepIndex() {
        return getCurrentStepIndex();
    }

    public String getStepLabel() {
        // The label is 1-based: position 0 gives "1", and a missing step (-1) gives "0".
        return String.valueOf(getCurrentStepIndex() + 1);
    }

    public boolean hasStepIndexes() {
        // This is true whenever at least one step parsed, in either mode.
        return !steps.isEmpty();
    }

    /**
     * The number of steps whose action state marks them as edited in power mode.
     */
    public int getBadgeCount() {
        int count = 0;
        for (Step step : steps) {
            if (step.hasActionState()) {
                count++;
            }
        }
        return count;
    }

    public boolean isTargeted() {
        Step step = getCurrentStep();
        // The current step counts as targeted only when it has an element.
        return step != null && step.getElement() != null;
    }

    public ViewTarget getTarget() {
        Step step = getCurrentStep();
        // Returns null when there is no current step or it has no action.
        return step != null && step.getAction() != null ? step.getAction().getTarget() : null;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public boolean isPreStepCapture() {
        return preStepCapture;
    }

    public int getMode() {
        return mode;
    }

    public int getStatus() {
        // This returns mode, the same value as getMode.
        return mode;
    }

    /**
     * The campaign's animation, used by steps that have none of their own.
     */
    public AnimationConfig getAnimation() {
        return animation;
    }

    public AnimationConfig getDefaultAnimation() {
        return getAnimation();
    }

    public AnimationConfig getDefaultStyle() {
        return getAnimation();
    }

    public int getSafeAreaOffset() {
        return safeAreaOffset;
    }

    // Web targets are tracked by the element bridge, which reports their bounds.
    public boolean usesElementBridge() {
        return elementDescription != null && elementDescription.hasWebElemDesc();
    }

    public WMElementDescription getTargetElement() {
        return getElementDescription();
    }

    // The current step's target, which a tooltip points at when no highlight holds a view.
    public ViewTarget getAnchorHost() {
        return getTarget();
    }

    // A current step whose element is captured (no longer pending) can only be recaptured.
    public boolean isReadOnly() {
        Step step = getCurrentStep();
        return step != null && step.getElement() != null && !"pending".equals(step.getElement().getAction());
    }

    // Only smart walkthroughs are captured, so only they can be edited in power mode.
    public boolean isEditable() {
        return isSwt();
    }

    public WMElementDescription getElementDescription() {
        return elementDescription;
    }

    public void setElementDescription(WMElementDescription elementDescription) {
        this.elementDescription = elementDescription;
    }

    public HighlightOverlay getHighlightOverlay() {
        return highlightOverlay;
    }

    public void setHighlightOverlay(HighlightOverlay highlightOverlay) {
        this.highlightOverlay = highlightOverlay;
    }
}
