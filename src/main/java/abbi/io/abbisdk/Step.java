/*
 * Models one step of a walkthrough campaign, built either from a JSON definition or by copying
 * another step with freshly captured element data, and written back out by toJson. The JSON
 * constructor fills the element map first. For version 1 and up it then routes the payload through
 * parseComponents and parseCanvas; older payloads go through parseLegacyModel, which builds a
 * backcover or mask component plus one promotion component from flat style and widgets. Components
 * point at canvases by canvas id, and getPromotionStyle, getPromotionWidgets, getText and
 * findTextWidget walk the component list to find the first promotion or tooltip canvas. Automation
 * settings only count while AnalyticsHook reports auto-refresh enabled, and navigation is either
 * one nextStepId or, for step type 5, a map of keyed targets.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import promotion.CampaignEnums;
import android.text.TextUtils;

import app.promo.AnimationConfig;
import app.promo.AutomationConfig;
import app.promo.ElementFactory;
import app.promo.ElementStep;
import app.promo.ScreenData;
import app.promo.StyleParser;
import app.promo.ViewUtils2;
import app.promo.WalkthroughElement;
import app.promo.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Step extends Campaign {

    /**
     * Components reference canvases by canvas id; list order matters because the lookups below
     * return the first promotion or tooltip match.
     */
    public List<ActionRef> components = new ArrayList<>();
    /**
     * Keyed by the integer form of each "canvas" JSON key; every component's canvas id is looked
     * up here.
     */
    public HashMap<Integer, ScreenData> canvasObjects = new HashMap<>();
    /**
     * Holds the raw lock_rotation string, compared against "LANDSCAPE" and "PORTRAIT" by
     * isLandscape and isPortrait.
     */
    public String lockRotation;
    /**
     * Stays null unless the JSON constructor receives a non-empty source key.
     */
    public String sourceKey;
    /**
     * The capture passed to the copying constructor; exported as capture_data and cleared by
     * reset.
     */
    public WalkthroughElement captureData;

    public boolean isHighlight;
    public String validation;
    /**
     * Set to true by parseComponents when a tooltip component is present; when stepType is missing
     * from JSON it chooses between type 1 and type 0.
     */
    public boolean hasTooltip;
    /**
     * Keyed by numeric element key; only the entry at elementId is selected by getElement and
     * exported by toJson.
     */
    public HashMap<Long, ElementStep> elements;
    public String viewId;
    public String filterView;
    public String filterId;
    public String groupId;
    /**
     * Key into elements. The copying constructor leaves this at its default 0 and stores its
     * element under 0L, so getElement finds it.
     */
    public long elementId;
    public JSONArray stepActions;
    public JSONObject actionData;
    /**
     * Once this is 2 or 3, setActionState ignores further changes; only reset puts it back to 0.
     */
    public int actionState;
    public String connectedCampaign;
    /**
     * Filled lazily by getCampaignInfo from connectedCampaign.
     */
    public CampaignLookup.CampaignInfo campaignInfoCache;
    public String connectedCls;
    public String stepDisplayText;
    /**
     * -1 when the JSON has no stepType and the step has no elements.
     */
    public int stepType;
    public AutomationConfig automation;
    public String backcoverCta;
    /**
     * -1 means no start point; hasStartPoint and toJson treat only values above -1 as set.
     */
    public Integer startPointSegmentId = -1;
    public String startPointRepresentativeString;
    public Integer stepUuid;
    /**
     * Null when next_step_id is missing or -1; never read from JSON for type 5 steps.
     */
    public Integer nextStepId;
    public String segmentDisplayName;
    public AnimationConfig animation;
    /**
     * Filled only for type 5 steps; a value may be null when its JSON entry was -1 or not an int.
     */
    public HashMap<String, Integer> nextStepMap;

    public int getStepType(){
        return stepType;
    }
    public Integer getStepUuid() {
        return stepUuid;
    }

    public JSONArray getStepActions() {
        return stepActions;
    }

    // Widgets and canvases are scoped by the promotion they belong to.
    public String getScreenId() {
        return getId();
    }

    // The walkthrough addresses its steps by step_uuid.
    public Integer getStepId() {
        return getStepUuid();
    }

    public ElementStep getAction() {
        return getElement();
    }

    public int getContentType() {
        return getStepType();
    }

    // The campaign a connected step hands over to, run as the step's post action.
    public String getGeneralError() {
        return getConnectedCampaign();
    }

    public HashMap<String, Integer> getNextStepRule() {
        return getNextStepMap();
    }

    public CampaignEnums getPlayInfo() {
        return getConfig();
    }

    public String getViewKey() {
        return getFilterView();
    }

    // A step limited to no screen may start on any screen.
    public boolean isRelevantByDefault() {
        return TextUtils.isEmpty(getFilterView());
    }

    // A step whose element was captured on a dialog only plays while a dialog is on top.
    public boolean requiresTopmostView() {
        // Each link is null-checked, so a step with no selected element or no element data returns
        // false.
        return getElement() != null && getElement().getData() != null && getElement().getData().isOnDialog();
    }

    public boolean isAutoStep() {
        return isAutomationActive();
    }

    public boolean isAutoPaused() {
        return isPaused();
    }

    public void setAutoPause(boolean paused) {
        setAutomationPaused(paused);
    }

    public boolean isDelayed() {
        // getDelay returns 0 when there is no automation config, so a step without one is never
        // delayed.
        return getDelay() > 0;
    }

    public String getScreenName() {
        return getFilterView();
    }

    public ElementStep getTarget() {
        return getElement();
    }

    public boolean isSkipped() {
        // Without a selected element this is false, whatever the step type.
        return getElement() != null && getElement().isSkippable();
    }

    public int getStatusCode() {
        return getStepType();
    }

    public HashMap<Integer, ScreenData> getScreens() {
        return getCanvasObjects();
    }

    // Type 3 steps wait for their condition until they time out.
    public boolean isWaitForTimeout() {
        return isStepType3();
    }

    public Integer getIndex() {
        return getStepUuid();
    }

    // Copy constructor
    public Step(Step w, WalkthroughElement capture, String screenId,int type) {
        super();

        // Identity fields come from w, but filterView is taken from the tracker's current view, so
        // the copy is scoped to the screen shown now rather than to w's screen.
        this.promotionId = w.getId();
        this.name = w.getName();
        this.filterView = AnalyticsTracker.getInstance().getCurrentView();
        this.viewId = w.getViewId();
        // Each canvas is wrapped in a new ScreenData, so the widget init and screen-name edit
        // below act on the copy's own canvas objects.
        this.canvasObjects = copyCanvas(w.getCanvasObjects());
        // Type 1 copies skip widget init and the screen-name update, and instead carry over w's
        // start-point fields further down.
        if (type != 1) {
            initWidgets(this.canvasObjects);
        }
        // The same list object as w's is assigned here, so adding or removing components on either
        // step changes both.
        this.components = w.getComponents();
        this.groupId = w.getGroupId();
        this.validation = w.getValidation();
        this.getConfig().setTitle(w.getConfig().getTitle());
        this.hasTooltip = w.hasTooltipFlag();
        this.isHighlight = w.isHighlight();
        this.captureData = capture;
        this.actionState = w.getActionStateValue();
        this.elements = new HashMap<>();
        // The new element starts from w's element and then takes the capture's position, action
        // and element description; capture must be non-null whenever w has an element.
        if (w.getElement() != null) {
            ElementStep newE = new ElementStep(w.getElement());
            newE.setCapturePosition(capture.getPosition());
            newE.setAction(capture.getAction());
            newE.setData(new WMElementDescription(capture.getElement()));
            // Key 0 matches the default elementId of 0, which is how getElement selects this
            // entry.
            this.elements.put(0L, newE);
        }

        // update the text widget with the current screen name
        Widget text = findTextWidget();
        if (text != null && type != 1) {
            text.setScreenName(screenId);
        }
        if (type == 1) {
            this.startPointSegmentId = w.startPointSegmentId;
            this.startPointRepresentativeString = w.startPointRepresentativeString;
        }
        this.stepType = w.getStepType();

        // Automation is rebuilt from w's effective values rather than shared. Because
        // isAutomationActive also needs the global auto-refresh flag, a source with automation
        // while that flag is off gives a copy whose automation stays null.
        if (w.isAutomationActive()) {
            try {
                JSONObject automationJson = new JSONObject();
                automationJson.put("enabled", true);
                automationJson.put("delay", w.getDelay());
                // isPaused and hasTapEffect return false when automation is inactive, but this
                // block only runs when it is active, so they reflect w's own config.
                automationJson.put("paused", w.isPaused());
                automationJson.put("tap_effect", w.hasTapEffect());
                automation = new AutomationConfig(automationJson);
            } catch (Exception e) {
                Logger.error(e.getMessage() + "");
            }
        }
        this.stepUuid = w.getStepUuid();
        this.nextStepId = w.getNextStepId();
        // The map is copied so edits to the copy's branches don't reach w; a null map stays null.
        this.nextStepMap = w.getNextStepMap() != null ? new HashMap<>(w.getNextStepMap()) : null;
        this.lockRotation = w.lockRotation;
    }

    /**
     * Reading data promotion object from JSONObject
     * @param json JSONObject
     */
    public Step(JSONObject json, int version, String sourceKey) {
        super(json);
        // populate HashMap with elements
        this.elements = new HashMap<>();
        JSONObject elementsJson = json.optJSONObject("elements");
        if (!(elementsJson == null) && elementsJson.length() != 0) {
            Iterator<String> elementKeys = elementsJson.keys();
            while (elementKeys.hasNext()) {
                String key = elementKeys.next();
                try {
                    // Keys must parse as longs; a key such as "abc" throws, is logged, and only
                    // that element is skipped while the rest still load.
                    Long keyLong = (long) Long.valueOf(key);
                    ElementStep element = new ElementStep(elementsJson.getJSONObject(key), key);
                    this.elements.put(keyLong,element);

                } catch (Exception ex) {
                    Logger.error("Can't add element object from JSON - " + ex.getMessage());
                }
            }
        }
        this.elementId = json.optLong("elementid");
        this.filterView = json.optString("filter_view");
        this.viewId = json.optString("view_id");
        this.groupId = json.optString("group_id");
        this.validation = json.optString("validation");
        this.isHighlight = json.optBoolean("is_highlight", false);
        // Fields read with a null default stay null when absent, which toJson relies on to omit
        // them; fields read with plain optString become empty strings instead.
        this.filterId = json.optString("filter_id", null);
        // -1 marks a missing stepType and is resolved further down, after the components are
        // parsed.
        this.stepType = json.optInt("stepType", -1);
        this.stepActions = json.optJSONArray("step_actions");
        this.actionData = json.optJSONObject("action_data");
        this.connectedCampaign = json.optString("connected_campaign", null);
        this.stepDisplayText = json.optString("stepDisplayText", null);
        this.connectedCls = json.optString("connectedCls", null);
        this.startPointSegmentId = json.optInt("startPointSegmentId", -1);
        this.startPointRepresentativeString = json.optString("startPointRepresentativeString", null);
        // Uses "text" when that key holds a non-empty string, else "segmentDisplayName"; for
        // example {"text":"Hi"} gives "Hi", while {"text":"","segmentDisplayName":"A"} gives "A".
        this.segmentDisplayName = json.optString((TextUtils.isEmpty(json.optString("text")) ? "segmentDisplayName" : "text"));
        JSONObject automationJson = json.optJSONObject("automation");
        automation = automationJson != null ? new AutomationConfig(automationJson) : null;

        // set source of model`s parsing
        if (!TextUtils.isEmpty(sourceKey)) {
            this.sourceKey = sourceKey;
        }

        // if new model
        if (version >= 1.0) {
            parseComponents(json);
            parseCanvas(json);
        } else {
            parseLegacyModel(json);
        }
        this.lockRotation = json.optString("lock_rotation");
        // This must run after parseComponents because hasTooltip is only set there. A step with
        // elements and a tooltip component becomes type 1, with elements but no tooltip type 0,
        // and with no elements stays -1. Legacy payloads never set hasTooltip, so with elements
        // they become type 0.
        if (this.stepType == -1) {
            if (elements.size() > 0) {
                this.stepType = this.hasTooltip ? 1 : 0;
            }
        }
        this.stepUuid = json.optInt("step_uuid");
        // Type 5 steps branch through next_step_map and leave nextStepId null; every other type
        // reads a single next_step_id.
        if (this.stepType == 5) {
            this.nextStepMap = new HashMap<>();
            parseNextStepMap(json);
        } else {
            int nextStepIdValue = json.optInt("next_step_id", -1);
            this.nextStepId = nextStepIdValue == -1 ? null : nextStepIdValue;
        }
        // A failing animation section is logged and leaves animation null; the rest of the step is
        // already parsed.
        try {
            JSONObject animationJson = json.optJSONObject("animation");
            animation = animationJson != null ? new AnimationConfig(animationJson) : null;
        } catch (Exception e) {
            Logger.error(e.getMessage() + "");
        }
    }

    public String getValidation() {
        return validation;
    }


    /**
     * Export object to JSON format.
     * @return JSONObject
     */
    @Override
    public JSONObject toJson() {
        // Starts as an empty object so that a failure inside super.toJson still returns something;
        // an exception later returns whatever was put before it.
        JSONObject result = new JSONObject();

        try {
            result = super.toJson();
            if (!TextUtils.isEmpty(viewId)) {
                // A non-empty viewId must be numeric; otherwise this throws and export stops here,
                // returning only the base fields.
                result.put("view_id", Integer.valueOf(viewId));
            }
            if (elements != null) {
                ElementStep e = (elements.get(elementId));
                if (e != null) {
                    result.put("elementid", e.getId());
                }
            }
            result.put("type", 0);
            result.put("showEdit", false);

            // Scans every canvas and keeps the last one, in map iteration order, whose style has
            // both width and height; its dimensions are exported at top level.
            if (canvasObjects != null && canvasObjects.entrySet().iterator().hasNext()) {
                ScreenData base = null;
                Iterator<Map.Entry<Integer, ScreenData>> it = canvasObjects.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, ScreenData> s = it.next();
                    if (s.getValue().getStyle() != null && !TextUtils.isEmpty(s.getValue().getStyle().optString("width")) && !TextUtils.isEmpty(s.getValue().getStyle().optString("height"))) {
                        base = s.getValue();
                    }
                }
                if (base != null) {
                    result.put("width", base.getStyle().optString("width"));
                    result.put("height", base.getStyle().optString("height"));
                }

            }

            // promotion_id, type and showEdit are written as fixed values, whatever the step
            // holds.
            result.put("promotion_id", 0);
            result.put("stepType", stepType);
            result.put("is_highlight", isHighlight);
            if (filterView != null) {
                result.put("filter_view", filterView);
            }
            if (filterId != null) {
                result.put("filter_id", filterId);
            }
            if (segmentDisplayName != null) {
                result.put("segmentDisplayName", segmentDisplayName);
            }
            // Only the element at elementId is exported, under its own id, so other entries of
            // elements are dropped on a round trip.
            if (elements != null) {
                ElementStep e = elements.get(elementId);
                if (e != null) {
                    JSONObject elementsJson = new JSONObject();
                    elementsJson.put(e.getId(), e.toJson());
                    result.put("elements", elementsJson);
                }
            }
            if (stepActions != null) {
                result.put("step_actions", stepActions);
            }
            if (actionData != null) {
                result.put("action_data", actionData);
            }
            // export components
            if (components != null && !components.isEmpty()) {
                JSONObject componentsJson = new JSONObject();
                for (int i = 0; i < components.size(); i++) {
                    ActionRef component = components.get(i);
                    componentsJson.put(String.valueOf(i), component.toJson());
                }
                result.put("components", componentsJson);
            }
            // export canvas
            if (canvasObjects != null) {
                JSONObject canvasJson = new JSONObject();
                for (HashMap.Entry<Integer, ScreenData> entry : canvasObjects.entrySet()) {
                    ScreenData screenData = entry.getValue();
                    canvasJson.put(String.valueOf(entry.getKey()), screenData.toJson());
                }
                result.put("canvas", canvasJson);
            }
            if (captureData != null) {
                result.put("capture_data", captureData.toJson());
            }
            if (automation != null) {
                result.put("automation", automation.toJson());
            }
            result.put("step_uuid", stepUuid);
            // nextStepId takes priority; the map is written only when there is no single next
            // step, mirroring how the constructor fills one or the other by step type.
            if (nextStepId != null) {
                result.put("next_step_id", nextStepId);
            } else if (nextStepMap != null) {
                JSONObject nextStepMapJson = new JSONObject();
                for (HashMap.Entry<String, Integer> entry : nextStepMap.entrySet()) {
                    nextStepMapJson.put(entry.getKey(), entry.getValue());
                }
                result.put("next_step_map", nextStepMapJson);
            }
            if (connectedCampaign != null) {
                result.put("connected_campaign", connectedCampaign);
            }
            if (stepDisplayText != null) {
                result.put("stepDisplayText", stepDisplayText);
            }
            if (connectedCls != null) {
                result.put("connectedCls", connectedCls);
            }
            // -1 is the no-start-point value, so it is left out of the output.
            if (startPointSegmentId > -1) {
                result.put("startPointSegmentId", startPointSegmentId);
            }
            if (startPointRepresentativeString != null) {
                result.put("startPointRepresentativeString", startPointRepresentativeString);
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage() + "");
        }
        return result;
    }

    // get the view id
    public String getViewId() {
        return viewId;
    }

    public boolean hasStartPoint() {
        return startPointSegmentId != null && startPointSegmentId > -1;
    }

    /**
     * Needs a config, its enabled flag and the global auto-refresh flag; turning that flag off
     * disables automation for any step without touching its config.
     */
    public boolean isAutomationActive() {
        return automation != null && automation.isEnabled() && AnalyticsHook.isAutoRefreshEnabled();
    }

    public boolean isPaused() {
        // Inactive automation reports not paused even when the stored config says paused.
        if (!isAutomationActive()) return false;
        return automation != null && automation.isPaused();
    }

    /**
     * An automated step that is paused waits for the user's input.
     */
    public boolean isAwaitingInput() {
        return isPaused();
    }

    public boolean hasTapEffect() {
        // A tap effect stored in the config is ignored while automation is inactive.
        if (!isAutomationActive()) return false;
        return automation != null && automation.hasTapEffect();
    }

    public boolean isStepType4() {
        return stepType == 4;
    }

    public boolean isStepType0Or1() {
        return stepType == 0 || stepType == 1;
    }

    public boolean isStepType6() {
        return stepType == 6;
    }

    public boolean isStepType2() {
        return stepType == 2;
    }

    public boolean isStepType5() {
        return stepType == 5;
    }

    public boolean isHighlight() {
        return isHighlight;
    }

    public boolean hasTooltipFlag() {
        return hasTooltip;
    }

    public boolean isStepType3() {
        return stepType == 3;
    }

    public boolean isLandscape() {
        // An absent lock_rotation gives an empty string, so both orientation checks return false
        // then.
        return lockRotation.equals("LANDSCAPE");
    }

    public boolean isPortrait() {
        return lockRotation.equals("PORTRAIT");
    }

    public boolean hasActionState() {
        return this.actionState != 0;
    }

    /**
     * Keys are kept and each value is wrapped in a new ScreenData; obj must be non-null.
     */
    public final HashMap<Integer, ScreenData> copyCanvas(HashMap<Integer, ScreenData> obj) {
        HashMap<Integer, ScreenData> newObjs = new HashMap<>();
        for (HashMap.Entry<Integer, ScreenData> entry : obj.entrySet()) {
            newObjs.put(entry.getKey(), new ScreenData(entry.getValue()));
        }
        return newObjs;
    }

    /**
     * Sets actionState directly instead of calling setActionState, so this is the only way out of
     * states 2 and 3.
     */
    public void reset() {
        this.captureData = null;
        actionState = 0;
    }

    // states 2 and 3 are final and are not overwritten
    public void setActionState(int newState) {
        if (this.actionState == 2 || this.actionState == 3) {
            return;
        }
        this.actionState = newState;
    }

    public final void parseCanvas(JSONObject json) {
        // The map is replaced even when the JSON has no canvas section, leaving an empty map
        // rather than the previous canvases.
        this.canvasObjects = new HashMap<>();
        JSONObject canvas = json.optJSONObject("canvas");
        if (canvas == null || canvas.length() == 0) {
            return;
        }

        ArrayList<String> sortBase = new ArrayList<>();
        Iterator<String> sIt = canvas.keys();
        while (sIt.hasNext()) {
            String key = sIt.next();
            if (key != null) {
                sortBase.add(key);
            }
        }

        // Keys are sorted with ViewUtils2's comparator before the canvases are built.
        Collections.sort(sortBase, ViewUtils2.numericStringComparator());

        for (String key : sortBase) {
            try {
                // Each key must parse as an Integer; a failing key is logged and skipped. Canvases
                // are scoped by getScreenId, which is the promotion id.
                ScreenData newScreenData = new ScreenData(canvas.getJSONObject(key), getScreenId(), key);
                this.canvasObjects.put(Integer.valueOf(key), newScreenData);
            } catch (Exception ex) {
                Logger.error("Can't add canvas object from JSON - " + ex.getMessage());
            }
        }
    }

    /**
     * Calls init on every widget of every canvas; canvases whose widget list is null are skipped.
     */
    public final void initWidgets(HashMap<Integer, ScreenData> objects) {
        for (HashMap.Entry<Integer, ScreenData> entry : objects.entrySet()) {
            if (entry.getValue().getWidgets() != null) {
                for (int i = 0; i < entry.getValue().getWidgets().size(); i++) {
                    entry.getValue().getWidgets().get(i).init();
                }
            }
        }
    }

    public void setAutomationPaused(boolean paused) {
        try {
            if (automation != null) {
                automation.setPaused(paused);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage() + "");
        }
    }

    public void setAutomationEnabled(boolean enabled) {
        try {
            // A step without automation gets a config built from an empty JSON object, so enabling
            // works on any step; other values come from that config's handling of empty input.
            if (automation == null) {
                automation = new AutomationConfig(new JSONObject());
            }
            automation.setEnabled(enabled);
        } catch (Exception e) {
            Logger.error(e.getMessage() + "");
        }
    }

    public void setStepType(int stepType) {
        this.stepType = stepType;
    }

    /**
     * Replaces the component list but never clears hasTooltip; it only sets it to true. Components
     * are added in the JSON object's key iteration order, without the sorting parseCanvas applies.
     */
    public final void parseComponents(JSONObject json) {
        this.components = new ArrayList<>();
        JSONObject componentsJson = json.optJSONObject("components");
        if (componentsJson == null || componentsJson.length() == 0) {
            return;
        }
        Iterator<String> cKeys = componentsJson.keys();
        while (cKeys.hasNext()) {
            String key = cKeys.next();
            try {
                ActionRef component = new ActionRef(componentsJson.getJSONObject(key));
                if (component.getType() == ActionRef.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                    this.hasTooltip = true;
                }
                this.components.add(component);
            } catch (Exception ex) {
                Logger.error("Can't add component object from JSON - " + ex.getMessage());
            }
        }
    }

    public HashMap<Integer, ScreenData> getCanvasObjects() {
        return canvasObjects;
    }

    public List<ActionRef> getComponents() {
        return components;
    }

    public int getActionStateValue() {
        return this.actionState;
    }

    public String getFilterId() {
        return filterId;
    }

    public String getFilterView() {
        return filterView;
    }

    public String getGroupId() {
        return groupId;
    }

    public Integer getNextStepId() {
        return nextStepId;
    }

    public String getSegmentDisplayName() {
        return segmentDisplayName;
    }

    public HashMap<String, Integer> getNextStepMap() {
        return nextStepMap;
    }

    public JSONObject getStyleJson() {
        return getPromotionStyle();
    }

    /**
     * Picks the first visible promotion or tooltip component and returns its canvas style, or null
     * when none qualifies or its canvas id has no canvas. For example, components [backcover on
     * canvas 0, visible promotion on canvas 1] return canvas 1's style.
     */
    public JSONObject getPromotionStyle() {
        int promotionCanvasId = -1;
        for (ActionRef component : components) {
            if ((component.getType() == ActionRef.ComponentType.COMPONENT_TYPE_PROMOTION
                    || component.getType() == ActionRef.ComponentType.COMPONENT_TYPE_TOOLTIP)
                    && component.isVisible()) {
                promotionCanvasId = component.getCanvasId();
                break;
            }
        }
        ScreenData promotionCanvas = canvasObjects.get(promotionCanvasId);
        return (promotionCanvasId != -1 && promotionCanvas != null) ? promotionCanvas.getStyle() : null;
    }

    public List<Widget> getPromotionWidgets() {
        // Unlike getPromotionStyle, visibility is not checked, and a promotion or tooltip
        // component whose canvas is missing is passed over for the next one.
        for (ActionRef component : components) {
            ScreenData canvas = canvasObjects.get(component.getCanvasId());
            if (canvas != null && (component.getType() == ActionRef.ComponentType.COMPONENT_TYPE_PROMOTION
                    || component.getType() == ActionRef.ComponentType.COMPONENT_TYPE_TOOLTIP)) {
                return canvas.getWidgets();
            }
        }
        return null;
    }

    public String getText() {
        String msg = "";
        try {
            // segmentDisplayName wins; otherwise the first non-empty text widget on a promotion or
            // tooltip canvas is used, and an empty string when none exists or a lookup throws.
            if (!TextUtils.isEmpty(getSegmentDisplayName())) return getSegmentDisplayName();
            for (ActionRef ref : getComponents()) {
                if (ref.getType() == ActionRef.ComponentType.COMPONENT_TYPE_TOOLTIP || ref.getType() == ActionRef.ComponentType.COMPONENT_TYPE_PROMOTION) {
                    int tooltipCanvasId = ref.getCanvasId();
                    ScreenData tooltipCanvas = getCanvasObjects().get(tooltipCanvasId);
                    if (tooltipCanvas != null) {
                        List<Widget> widgets = tooltipCanvas.getWidgets();
                        if (widgets != null) {
                            for (Widget widget : widgets) {
                                if (widget.getType().equals("text") && !TextUtils.isEmpty(widget.getText())) {
                                    return widget.getText();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage() + "");
        }
        return msg;
    }

    /**
     * Runs the same search as getText but returns the widget itself, so the copying constructor
     * can set its screen name; null when no text widget has text.
     */
    public final Widget findTextWidget() {
        for (ActionRef ref : getComponents()) {
            if (ref.getType() == ActionRef.ComponentType.COMPONENT_TYPE_TOOLTIP || ref.getType() == ActionRef.ComponentType.COMPONENT_TYPE_PROMOTION) {
                int tooltipCanvasId = ref.getCanvasId();
                ScreenData tooltipCanvas = getCanvasObjects().get(tooltipCanvasId);
                if (tooltipCanvas != null) {
                    List<Widget> components = tooltipCanvas.getWidgets();
                    if (components != null) {
                        for (Widget component : components) {
                            if (component.getType().equals("text") && !TextUtils.isEmpty(component.getText())) {
                                return component;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public ElementStep getElement() {
        // elements must be non-null; an empty map or one without the elementId key gives null.
        if (!elements.isEmpty()) {
            return elements.get(elementId);
        } else {
            return null;
        }
    }

    public JSONObject getActionData() {
        return actionData;
    }

    public String getBackcoverCta() {
        return backcoverCta;
    }

    public int getDelay() {
        return automation != null ? automation.getDelay() : 0;
    }

    public String getConnectedCampaign() {
        return connectedCampaign;
    }

    public CampaignLookup.CampaignInfo getCampaignInfo() {
        // When resolveTarget returns null the cache stays empty and the lookup is tried again on
        // the next call.
        if (campaignInfoCache == null && connectedCampaign != null) {
            campaignInfoCache = CampaignLookup.resolveTarget(connectedCampaign);
        }
        return campaignInfoCache;
    }

    public AnimationConfig getAnimation() {
        return animation;
    }

    /**
     * Converts the flat style and widgets of pre-version-1 payloads into the component and canvas
     * model. Any exception is logged and leaves whatever components and canvases were added before
     * it.
     */
    public final void parseLegacyModel(JSONObject json) {
        try {
            this.components = new ArrayList<>();
            this.canvasObjects = new HashMap<>();
            JSONObject style = json.optJSONObject("style");

            List<Widget> newWidgets = new ArrayList<>();
            JSONObject widgets = json.optJSONObject("widgets");
            if (widgets != null && widgets.length() != 0) {
                ArrayList<String> sortBase = new ArrayList<>();
                Iterator<String> sIt = widgets.keys();
                while (sIt.hasNext()) {
                    String key = sIt.next();
                    if (key != null) {
                        sortBase.add(key);
                    }
                }

                // Widgets are built in sorted key order, so the first one in that order decides
                // the backcover kind below.
                Collections.sort(sortBase, ViewUtils2.numericStringComparator());

                for (String key : sortBase) {
                    try {
                        Widget w = ElementFactory.createElement(widgets.getJSONObject(key), getScreenId());
                        newWidgets.add(w);
                    } catch (Exception ex) {
                        Logger.error("Can't add widget object from JSON - " + ex.getMessage());
                    }
                }
            }
            Widget trueBackcover = newWidgets.isEmpty() ? null : newWidgets.get(0);

            ElementStyle parser = StyleParser.parse(style);
            ScreenData backcoverCanvas = null;
            // When the style has a backcover, a first widget of type "mask" gives a mask component
            // tied to elementId with that widget's data; otherwise a plain backcover with empty
            // data is used. Either way it occupies canvas 0.
            if (parser.hasBackcover()) {
                long tmpL = trueBackcover != null && trueBackcover.getType().equals("mask") ? this.elementId : 0;
                ActionRef.ComponentType type = trueBackcover != null && trueBackcover.getType().equals("mask") ? ActionRef.ComponentType.COMPONENT_TYPE_MASK : ActionRef.ComponentType.COMPONENT_TYPE_BACKCOVER;
                JSONObject backData = trueBackcover != null && trueBackcover.getType().equals("mask") ? trueBackcover.getData() : new JSONObject();
                backcoverCanvas = new ScreenData(backData, null, 0);
                ActionRef backcover = new ActionRef(tmpL, type, 0, false);
                components.add(backcover);
                this.canvasObjects.put(0, backcoverCanvas);
            }
            // The promotion takes canvas 1 when a backcover holds canvas 0, otherwise canvas 0;
            // all widgets, including a mask widget, go onto the promotion canvas.
            int id = backcoverCanvas == null ? 0 : 1;
            ActionRef popup = new ActionRef(elementId, ActionRef.ComponentType.COMPONENT_TYPE_PROMOTION, id, false);
            ScreenData popupCanvas = new ScreenData(style, newWidgets, 0);
            components.add(popup);
            this.canvasObjects.put(id, popupCanvas);
            this.backcoverCta = json.optString("backcover_cta");
        } catch (Exception ex) {
            Logger.error("Parse to new model failed with exception: " + ex.getMessage());
        }
    }

    public final void parseNextStepMap(JSONObject json) {
        try {
            JSONObject nextStepMapJson = json.optJSONObject("next_step_map");
            if (nextStepMapJson != null) {
                if (nextStepMap == null) {
                    nextStepMap = new HashMap<>();
                }
                Iterator<String> nextStepMapKeys = nextStepMapJson.keys();
                while (nextStepMapKeys.hasNext()) {
                    String key = nextStepMapKeys.next();
                    // A value that is -1 or not an int is stored as null; for example
                    // {"yes":4,"no":"x"} gives yes to 4 and no to null.
                    int val = nextStepMapJson.optInt(key, -1);
                    nextStepMap.put(key, val != -1 ? Integer.valueOf(val) : null);
                }
            }
        } catch (Exception e) {
            Logger.error("failed tp parse Next Step Map " + e.getMessage());
        }
    }

}
