/*
 * Models one in-app campaign read from a JSON definition and written back to JSON. The JSON
 * constructor reads each field with a default, turns a cap or in-session interval of -1 into
 * Integer.MAX_VALUE, records the trigger in a CampaignEnums config object, and parses the actions
 * and label lists, logging and skipping entries it cannot read. create chooses the subclass to
 * build from the "cls" string. Impression counts come from the SdkDataManager singleton and are
 * checked against cap. Most of the later public methods are alternate names that forward to the
 * core getters and checks or return the shared config.
 */
package promotion;

import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.Step;

import android.text.TextUtils;

import app.promo.ActionHost;
import app.promo.CtaPromotion;
import app.promo.DraggableElement;
import app.promo.MessageType;
import app.promo.PromotionAction;
import app.promo.SdkDataManager;
import app.promo.TriggerType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign {

    /**
     * Filled from "_id", or from "promotionID" when that is empty. toJson parses it as a long, so
     * only a numeric or empty value serializes fully.
     */
    protected String promotionId = BaseConstants.EMPTY_STRING;
    protected MessageType type;
    private List<PromotionAction> actions = new ArrayList<>();
    private String url;
    private int priority;
    /**
     * A value of -1 in the JSON is stored as Integer.MAX_VALUE, so isCapReached can only be true
     * once impressions reach that value.
     */
    protected int cap;
    /**
     * Stays 1 unless the frequency object has an inSession entry whose type is "impressions".
     */
    private int sessionInterval = 1;
    protected String name;
    private boolean enabled;
    private String campaignRevisionId = BaseConstants.EMPTY_STRING;
    private long promotionRevisionId;
    private String direction = BaseConstants.DIRECTION_LTR;
    private ArrayList<Long> campaignLabels = new ArrayList<>();
    protected TriggerType trigger;
    private Boolean accessibilityFocus;
    /**
     * The JSON constructor replaces this with the "frequency" object, or with null when that key
     * is absent. In that case toJson writes no frequency entry, because org.json drops a key put
     * with a null value.
     */
    private JSONObject frequency = new JSONObject();
    private String uiType;
    private boolean dismissed;
    private boolean shown;
    /**
     * Shared with parseTrigger, which writes the launch type here while the constructor runs.
     * Every config getter below returns this same object.
     */
    private CampaignEnums config = new CampaignEnums();
    private String revisionId = "-1";

    public Campaign() {}

    public Campaign(JSONObject json) {
        // Calling this() runs the field initializers first, so config, actions and campaignLabels
        // exist before parseTrigger and the parsing loops use them.
        this();
        this.promotionId = json.optString(BaseConstants.PROMOTION_ID);
        // optInt gives 0 when the key is missing; parseTrigger maps 0 to a null trigger.
        int trg = json.optInt(BaseConstants.TRIGGER);
        this.trigger = parseTrigger(trg);
        this.url = json.optString(BaseConstants.URL);
        this.priority = json.optInt(BaseConstants.PRIORITY, 1);
        this.cap = json.optInt(BaseConstants.CAP, 1);
        // For example, -1 becomes Integer.MAX_VALUE, 3 stays 3, and 0 stays 0, which makes
        // isCapReached true before any impression.
        this.cap = (cap == -1) ? Integer.MAX_VALUE : cap;
        try {
            // May set frequency to null; the null check below then skips the interval parsing.
            frequency = json.optJSONObject(BaseConstants.FREQUENCY);
            if (frequency != null) {
                JSONObject inSession = frequency.optJSONObject(BaseConstants.IN_SESSION);
                // Only an inSession block of type "impressions" sets the interval. Any other type
                // leaves it at 1, and -1 maps to Integer.MAX_VALUE as cap does.
                if (inSession != null && inSession.optString(BaseConstants.TYPE).equals(BaseConstants.IMPRESSIONS)) {
                    sessionInterval = inSession.optInt(BaseConstants.INTERVAL, 1);
                    sessionInterval = (sessionInterval == -1) ? Integer.MAX_VALUE : sessionInterval;
                }
            }
        } catch (Exception e) {
            SdkLog.error("" + e.getMessage());
        }

        this.name = json.optString(BaseConstants.NAME);
        this.enabled = json.optBoolean(BaseConstants.ENABLED);
        // An unrecognised or missing "cls" leaves type null, so every isX type check returns
        // false.
        this.type = parseType(json.optString(BaseConstants.CLS));
        // The config's id comes from "key", not "_id", so config.getPromotionId and getPromotionId
        // can differ.
        config.setPromotionId(json.optString(BaseConstants.KEY, BaseConstants.EMPTY_STRING));
        campaignRevisionId = json.optString(BaseConstants.CAMPAIGN_REVISION_ID);
        // A missing promotion_revision_id defaults to 1; a missing revision_id stays "-1".
        promotionRevisionId = json.optLong(BaseConstants.PROMOTION_REVISION_ID, 1);
        revisionId = json.optString(BaseConstants.REVISION_ID, "-1");
        uiType = json.optString(BaseConstants.UI_TYPE);

        JSONArray actionsArray = json.optJSONArray(BaseConstants.ACTIONS);

        if (actionsArray != null) {
            // Each action is parsed on its own. A malformed entry is logged and skipped, and the
            // remaining entries are still added in order.
            for (int i = 0; i < actionsArray.length(); i++) {
                try {
                    actions.add(new PromotionAction(actionsArray.getJSONObject(i)));
                } catch (Exception e) {
                    SdkLog.error("Can't add action object from JSON - " + e.getMessage());
                }
            }
        }
        if (this.name == null) {
            this.name = json.optString(BaseConstants.NAME);
        }
        // Also applies when "_id" is missing, since optString then returns an empty string.
        if (TextUtils.isEmpty(promotionId)) {
            promotionId = json.optString(BaseConstants.PROMOTION_ID_LOWERCASE);
        }

        JSONObject accessibilityObj = json.optJSONObject(BaseConstants.ACCESSIBILITY);
        // accessibilityFocus stays null without an accessibility object, so callers see three
        // states: null, true or false.
        if (accessibilityObj != null) {
            this.accessibilityFocus = accessibilityObj.optBoolean(BaseConstants.REQUEST_ACCESSIBILITY_FOCUS);
        }
        direction = json.optString(BaseConstants.DIRECTION, BaseConstants.DIRECTION_LTR);
        parseCampaignLabels(json);
    }

    /**
     * getLong throws on a non-numeric entry, and the catch ends the whole loop. For example, [5,
     * "x", 7] keeps only 5.
     */
    private void parseCampaignLabels(JSONObject object) {
        try {
            JSONArray jsonLabels = object.optJSONArray(BaseConstants.CAMPAIGN_LABELS);
            if (jsonLabels != null) {
                for (int i = 0; i < jsonLabels.length(); i++) {
                    campaignLabels.add(jsonLabels.getLong(i));
                }
            }
        } catch (Exception e) {
            SdkLog.error("Failed to handle with promotion label " + e.getMessage());
        }
    }


    /**
     * Maps a "cls" string to a MessageType and returns null for anything else, including an empty
     * string. A null argument would throw from the string switch, but both callers pass optString
     * results.
     */
    private static MessageType parseType(String str) {
        switch (str) {
            case BaseConstants.CLS_SWT_LAUNCHER:
                return MessageType.LAUNCHER;
            case BaseConstants.CLS_SURVEY:
                return MessageType.SURVEY;
            case BaseConstants.CLS_NATIVE_SURVEY:
                return MessageType.NATIVE_SURVEY;
            case BaseConstants.CLS_SWT:
                return MessageType.SWT;
            case BaseConstants.CLS_SWT_CONNECTED:
                return MessageType.CONNECTED;
            case BaseConstants.CLS_SWT_SPLIT:
                return MessageType.SPLIT;
            case BaseConstants.CLS_WALKTHROUGH:
                return MessageType.WALKTHROUGH;
            case BaseConstants.CLS_NATIVE_RATE_US:
                return MessageType.NATIVE_RATE_US;
            case BaseConstants.CLS_PROMOTION:
                return MessageType.PROMOTION;
            case BaseConstants.CLS_DATA:
                return MessageType.DATA;
            case BaseConstants.CLS_SWT_PENDING:
                return MessageType.PENDING;
            case BaseConstants.CLS_SWT_ACTION:
                return MessageType.SWT_ACTION;
            case BaseConstants.WAIT_FOR:
                return MessageType.WAIT_FOR;
            default:
                return null;
        }
    }

    /**
     * Only 1 (STATIC) and -1 (TRIGGER_API) are recognised, and each also sets the config launch
     * type. Any other value returns null and leaves config at DEFAULT.
     */
    private TriggerType parseTrigger(int trigger) {
        switch (trigger) {
            case 1:
                config.setTriggerType(CampaignEnums.LaunchType.STATIC);
                return TriggerType.STATIC;
            case -1:
                config.setTriggerType(CampaignEnums.LaunchType.TRIGGER_API);
                return TriggerType.TRIGGER_API;
            default:
                return null;

        }
    }

    /**
     * Builds the subclass that matches "cls". For example, "SWT" and "WALKTHROUGH" give an
     * ActionHost, and "LAUNCHER" gives a DraggableElement. Types without a case here, such as
     * CONNECTED, SPLIT, DATA, PENDING, SWT_ACTION and WAIT_FOR, return null, as does an unknown
     * cls. A missing version is passed as 0.
     */
    public static Campaign create(JSONObject obj) {
        Campaign campaign = null;
        int version = obj.optInt(BaseConstants.VERSION);
        MessageType type = Campaign.parseType(obj.optString(BaseConstants.CLS));
        if (type != null) {
            switch (type) {
                case PROMOTION:
                case SURVEY:
                case NATIVE_SURVEY:
                    campaign = new Step(obj, version, BaseConstants.EMPTY_STRING);
                    break;
                case LAUNCHER:
                    campaign = new DraggableElement(obj, version, BaseConstants.EMPTY_STRING);
                    break;
                case WALKTHROUGH:
                case SWT:
                    campaign = new ActionHost(obj, version);
                    break;
                case NATIVE_RATE_US:
                    campaign = new CtaPromotion(obj, version);
                    break;
            }
        }
        return campaign;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public void dismiss() {
        dismissed = true;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    /**
     * An exception stops filling at the failing put and is logged, and the partly filled object is
     * still returned. For example, promotionId "abc" makes parseLong throw after "key" is written,
     * so every later field is missing.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (type != null) {
                jsonObject.put(BaseConstants.CLS, type.getValue());
            }
            if (trigger != null) {
                jsonObject.put(BaseConstants.TRIGGER, trigger.getValue());
            }
            jsonObject.put(BaseConstants.KEY, config.getPromotionId());
            // An empty or null id is written as 0 rather than omitted.
            long promid = TextUtils.isEmpty(promotionId) ? 0L : Long.parseLong(promotionId);
            jsonObject.put(BaseConstants.PROMOTION_ID, promid);
            jsonObject.put(BaseConstants.URL, url);
            jsonObject.put(BaseConstants.PRIORITY, priority);
            jsonObject.put(BaseConstants.CAP, cap);
            jsonObject.put(BaseConstants.NAME, name);
            jsonObject.put(BaseConstants.ENABLED, enabled);
            jsonObject.put(BaseConstants.PROMOTION_REVISION_ID, promotionRevisionId);
            jsonObject.put(BaseConstants.DIRECTION, direction);
            jsonObject.put(BaseConstants.REVISION_ID, revisionId);
            jsonObject.put(BaseConstants.FREQUENCY, frequency);
            if (uiType != null) {
                jsonObject.put(BaseConstants.UI_TYPE, uiType);
            }
            JSONArray actionsJson = new JSONArray();
            for (int i = 0; i < actions.size(); i++) {
                // Each action serializes itself at its original index, so the array order matches
                // the actions list.
                actionsJson.put(i, actions.get(i).toJson());
            }
            jsonObject.put(BaseConstants.ACTIONS, actionsJson);
        } catch (Exception e) {
            SdkLog.error("" + e.getMessage());
        }
        return jsonObject;
    }

    public boolean isDismissed() {
        return dismissed;
    }
    /**
     * Reads the stored impression count on every call. For example, with cap 3, counts of 2 and 3
     * give false and true.
     */
    public boolean isCapReached() {
        int impressions = SdkDataManager.getInstance().getImpressions(promotionId);
        return impressions >= cap;
    }  

    public List<PromotionAction> getActions() {
        return actions;
    }

    public String getCampaignRevisionId() {
        return campaignRevisionId;
    }

    public int getCap() {
        return this.cap;
    }

    public MessageType getType() {
        return this.type;
    }

    public String getDirection() {
        return this.direction;
    }

    public int getSessionInterval() {
        return sessionInterval;
    }

    public Boolean getAccessibilityFocus() {
        return accessibilityFocus;
    }

    public ArrayList<Long> getCampaignLabels() {
        return campaignLabels;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public int getImpressionCount() {
        return SdkDataManager.getInstance().getImpressions(promotionId);
    }

    public CampaignEnums getConfig() {
        return config;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public long getPromotionRevisionId() {
        return promotionRevisionId;
    }

    public TriggerType getTrigger() {
        return trigger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only walkthrough or SWT campaigns are scanned, and they are cast to ActionHost to reach
     * their steps. The first step with active automation returns true; no such step, or any other
     * type, returns false.
     */
    public boolean hasEligibleChild() {
        boolean ret = false;
        if (!isWalkthroughOrSwt()) {
            return ret;
        }
        for (Step stp : ((ActionHost) this).getSteps()) {
            if (stp.isAutomationActive()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean hasLaunchableSurvey() {
        try {
            // The cast runs before the type check below, so a campaign that is not an ActionHost
            // throws here; the catch logs it and the method returns false.
            Step first = ((ActionHost) this).getFirstStep();
            if (isWalkthroughOrSwt() && first != null && first.isStepType0Or1()) {
                return true;
            }
        } catch (Exception e) {
            SdkLog.error("" + e.getMessage());
        }
        return false;
    }

    public boolean isLauncher() {
        return type == MessageType.LAUNCHER;
    }


    @Override
    public String toString() {
        return "WMPromotionObject " + "{" +
                "mPromotionId=" + promotionId +
                ", mTrigger='" + trigger + '\'' +
                ", mUrl=" + url + '\'' +
                ", mPriority=" + priority + '\'' +
                ", mCap=" + cap + '\'' +
                ", mName=" + name +
                '}';
    }

    public boolean isNativeRateUs() {
            return type == MessageType.NATIVE_RATE_US;
        }

    public boolean isSwt() {
        return type == MessageType.SWT;
    }

    public boolean isWalkthroughOrSwt() {
        return type == MessageType.WALKTHROUGH || type == MessageType.SWT;
    }

    public static Campaign fromJson(JSONObject obj) {
        return create(obj);
    }

    /**
     * getId and getCampaignId both return promotionId, the "_id" value, not the config's "key".
     */
    public String getId() {
        return getPromotionId();
    }

    public String getCampaignId() {
        return getPromotionId();
    }

    public void setId(String promotionId) {
        setPromotionId(promotionId);
    }

    public MessageType getMessageType() {
        return getType();
    }

    public void setMessageType(MessageType type) {
        setType(type);
    }

    public MessageType getContentInfo() {
        return getType();
    }

    public ArrayList<Long> getLabelIds() {
        return getCampaignLabels();
    }

    public TriggerType getTriggerType() {
        return getTrigger();
    }

    public TriggerType getImpressionInfo() {
        return getTrigger();
    }

    public long getRevisionId() {
        return getPromotionRevisionId();
    }

    public Boolean getRequestFocus() {
        return getAccessibilityFocus();
    }

    /**
     * Returns the step's view id only when this campaign is a Step; any other campaign gets null.
     */
    public String getAccessibilityTarget() {
        return (this instanceof Step) ? ((Step) this).getViewId() : null;
    }

    public int getPlayCount() {
        return getImpressionCount();
    }

    public int getPosition() {
        return getPriority();
    }

    public int getSize() {
        return getSessionInterval();
    }

    /**
     * Six getters, from here through getLaunchInfo, return the same config instance, so a change
     * made through any one of them is seen by all.
     */
    public CampaignEnums getSettings() {
        return config;
    }

    public CampaignEnums getLaunchConfig() {
        return config;
    }

    public CampaignEnums getDisplaySettings() {
        return config;
    }

    public CampaignEnums getPlayContext() {
        return config;
    }

    public CampaignEnums getState() {
        return config;
    }

    public CampaignEnums getLaunchInfo() {
        return config;
    }

    /**
     * Only a walkthrough has steps; ActionHost returns its current one.
     */
    public Step getCurrentStep() {
        return null;
    }

    public boolean isWalkthrough() {
        return isWalkthroughOrSwt();
    }

    public boolean isSmartWalkthrough() {
        return isSwt();
    }

    public boolean isInteractive() {
        return isWalkthroughOrSwt();
    }

    public boolean isMultiStep() {
        return isWalkthroughOrSwt();
    }

    public boolean hasStepIndexes() {
        return false;
    }

    public boolean canRecapture() {
        return isWalkthroughOrSwt();
    }

    public boolean isGroup() {
        // Unlike isWalkthrough, which also counts SWT, this is true only for WALKTHROUGH.
        return type == MessageType.WALKTHROUGH;
    }

    public boolean hasAutoSteps() {
        return hasEligibleChild();
    }

    public boolean isActivityPopup() {
        return isNativeRateUs();
    }

    public boolean isExcludedFromCounting() {
        return isLauncher();
    }

    public boolean isTargeted() {
        return false;
    }

    /**
     * Drafts carry no campaign revision; a published campaign has one.
     */
    public boolean isPublished() {
        return !TextUtils.isEmpty(campaignRevisionId);
    }

    public boolean isHidden() {
        // The inverse of the "enabled" flag, which is false when the key is missing, so such a
        // campaign counts as hidden.
        return !enabled;
    }

    public boolean isPersistent() {
        return config.isPersistent();
    }

    public boolean isActive() {
        // Turns false after dismiss; nothing in this class sets dismissed back to false.
        return !dismissed;
    }

    public void markShown() {
        shown = true;
    }

    public boolean isFinished() {
        // True once markShown has run; nothing in this class resets shown.
        return shown;
    }
}

/**
 * The JSON keys and "cls" values used by both the parsing constructor and toJson. Note that
 * PROMOTION_ID is "_id" and PROMOTION_ID_LOWERCASE is "promotionID", a separate fallback key.
 */
class BaseConstants {
    public static final String DIRECTION = "direction";
    public static final String FREQUENCY = "frequency";
    public static final String PRIORITY = "priority";
    public static final String URL = "url";
    static final String CLS_SWT_PENDING = "SWT_PENDING";
    static final String VERSION = "version";
    static final String WAIT_FOR = "WAIT_FOR";
    static final String CLS_SWT_SPLIT = "SWT_SPLIT";
    static final String CLS_WALKTHROUGH = "WALKTHROUGH";
    static final String CLS_SWT_CONNECTED = "SWT_CONNECTED";
    static final String CLS_NATIVE_RATE_US = "NATIVE_RATE_US";
    static final String CLS_PROMOTION = "PROMOTION_BUILDER";
    static final String CLS_DATA = "WM_DATA";
    static final String CLS_SURVEY = "SURVEY";
    static final String CLS_NATIVE_SURVEY = "NATIVE_SURVEY";
    static final String CLS_SWT_ACTION = "SWT_ACTION";
    static final String CAP = "cap";
    static final String IMPRESSIONS = "impressions";
    static final String IN_SESSION = "inSession";
    static final String TYPE = "type";
    static final String INTERVAL = "interval";
    static final String CAMPAIGN_REVISION_ID = "campaign_revision_id";
    static final String DIRECTION_LTR = "ltr";
    static final String NAME = "name";
    static final String CAMPAIGN_LABELS = "campaign_labels";
    static final String REQUEST_ACCESSIBILITY_FOCUS = "requestAccessibilityFocus";
    static final String TRIGGER = "trigger";
    static final String PROMOTION_ID_LOWERCASE = "promotionID";
    static final String ENABLED = "enabled";
    static final String CLS = "cls";
    static final String CLS_SWT = "SWT";
    static final String PROMOTION_REVISION_ID = "promotion_revision_id";
    static final String REVISION_ID = "revision_id";
    static final String UI_TYPE = "ui_type";
    static final String ACCESSIBILITY = "accessibility";
    static final String ACTIONS = "actions";
    static final String KEY = "key";
    static final String PROMOTION_ID = "_id";
    static final String CLS_SWT_LAUNCHER = "LAUNCHER";
    static final String EMPTY_STRING = "";
}
