/*
 * Holds mutable launch and step state for one campaign: the API trigger key, launch type, step
 * event, order, link depth, and the ids of the campaign and step it was opened from. Many methods
 * are alternate names for one field; for example, getLaunchType, getMode and getPlacement all
 * return triggerType, and getOrder, getStepIndex and getPlayCount all return order. getStepCode
 * turns the step event into an integer and changes the stored event to SKIPPABLE when the
 * skippable flag is set. The two nested enums map launch types to string labels and step events to
 * integer codes.
 */
package promotion;

public class CampaignEnums {
    /**
     * Null until set; Campaign sets it from the JSON "key" value, and getTag returns it.
     */
    public String promotionId;
    public String title;
    public int delaySeconds = 0;
    public boolean skippable = false;
    public int order = 0;
    /**
     * Starts as DEFAULT; Campaign.parseTrigger changes it to STATIC or TRIGGER_API for trigger
     * values 1 or -1.
     */
    public LaunchType triggerType = LaunchType.DEFAULT;
    public StepEvent stepMode = StepEvent.DEFAULT;
    public String label = "";
    /**
     * Written by setExtraParamA and by setSourceCampaignId.
     */
    public String triggeringCampaignId = "";
    /**
     * Written by setDecisionTag and by setSourceStepId, and read back through getTriggeringApiId.
     */
    public String decisionTag = "";
    public int linkDepth = 0;
    public boolean persistent = false;

    public void setDelaySeconds(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    public void setStepMode(StepEvent stepMode) {
        this.stepMode = stepMode;
    }

    public void setPlayReason(StepEvent stepMode) {
        setStepMode(stepMode);
    }

    public void setTriggerType(LaunchType triggerType) {
        this.triggerType = triggerType;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setSkipped(boolean skipped) {
        setSkippable(skipped);
    }

    public boolean isSkippable() {
        return skippable;
    }

    /**
     * Has a side effect: when skippable is true, stepMode is overwritten, not just reported. For
     * example, with GROUP_STEP set and skippable true, it returns 2 and stepMode stays SKIPPABLE
     * even after setSkippable(false), until setStepMode is called again.
     */
    public int getStepCode() {
        if (isSkippable()) {
            stepMode = StepEvent.SKIPPABLE;
        }
        return stepMode.getValue();
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public LaunchType getTriggerType() {
        return triggerType;
    }

    public String getTriggerName() {
        // A null triggerType reports "auto", the same label as DEFAULT, so callers cannot tell the
        // two apart.
        return triggerType == null ? "auto" : triggerType.getLabel();
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public boolean isTriggerApi() {
        return (triggerType == LaunchType.TRIGGER_API);
    }

    public boolean isSafeStartType() {
        // True for four launch types: SAFE_START, LINKED_PROMOTION, CONNECT_TO_CAMPAIGN and
        // LAUNCHER. isChained returns the same result.
        return triggerType == LaunchType.SAFE_START || triggerType == LaunchType.LINKED_PROMOTION
                || triggerType == LaunchType.CONNECT_TO_CAMPAIGN || triggerType == LaunchType.LAUNCHER;
    }

    public LaunchType getLaunchType() {
        return triggerType;
    }

    public void setLaunchType(LaunchType launchType) {
        setTriggerType(launchType);
    }

    public LaunchType getMode() {
        return triggerType;
    }

    public LaunchType getPlacement() {
        return triggerType;
    }

    /**
     * The API trigger key ("key") the campaign is indexed under.
     */
    public String getTag() {
        return getPromotionId();
    }

    public boolean isLinked() {
        return triggerType == LaunchType.LINKED_PROMOTION;
    }

    public boolean isTriggered() {
        return isTriggerApi();
    }

    public boolean isChained() {
        return isSafeStartType();
    }

    public String getTrigger() {
        return getTriggerName();
    }

    public String getTriggeringCampaignType() {
        return getTriggerName();
    }

    public void setExtraParamA(String triggeringCampaignId) {
        this.triggeringCampaignId = triggeringCampaignId;
    }

    public String getTriggeringCampaignId() {
        return triggeringCampaignId;
    }

    public void setDecisionTag(String decisionTag) {
        this.decisionTag = decisionTag;
    }

    public String getTriggeringApiId() {
        return decisionTag;
    }

    /**
     * The place in a chain of linked campaigns (0 for a campaign not opened from another).
     */
    public int getSequenceId() {
        return linkDepth;
    }

    public int getLinkDepth() {
        return linkDepth;
    }

    public void setLinkDepth(int linkDepth) {
        this.linkDepth = linkDepth;
    }

    public void setSourceCampaignId(String sourceCampaignId) {
        setExtraParamA(sourceCampaignId);
    }

    public void setSourceStepId(String sourceStepId) {
        setDecisionTag(sourceStepId);
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isDismissable() {
        return isSkippable();
    }

    /**
     * Sets stepMode directly; getStepCode can still replace it with SKIPPABLE while skippable is
     * true.
     */
    public void recordStepEvent(StepEvent stepEvent) {
        setStepMode(stepEvent);
    }

    public int getPlayReason() {
        return getStepCode();
    }

    /**
     * How many times the step was transitioned to (see setStepIndex).
     */
    public int getPlayCount() {
        return getOrder();
    }

    public int getStepIndex() {
        return getOrder();
    }

    public void setStepIndex(int stepIndex) {
        setOrder(stepIndex);
    }

    /**
     * getTriggerName, getTrigger and getTriggeringCampaignType report these labels.
     */
    public enum LaunchType {
        DEFAULT("auto"),
        LINKED_PROMOTION("linked"),
        TRIGGER_API("trigger_API"),
        LAUNCHER("launcher"),
        STATIC("static"),
        SAFE_START("safe_start"),
        CONNECT_TO_CAMPAIGN("connected");

        public final String label;

        LaunchType(String val) {
            label = val;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The integer codes run from 0 to 5 and are what getStepCode and getPlayReason return.
     */
    public enum StepEvent {
        DEFAULT(0),
        GROUP_STEP(1),
        SKIPPABLE(2),
        RELEVANT(3),
        SELECTED_STEP(4),
        AUTOMATE_STEP(5);

        public final int value;

        StepEvent(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }
}
