/*
 * Holds one component placed on a canvas (tooltip, mask, back cover or promotion) by its element
 * id, and converts it to and from JSON under the keys elementid, type, canvasid, hideOnTap and
 * isVisible. The JSON constructor reads with opt getters so that missing keys fall back to
 * defaults, and parseType maps the type string onto a ComponentType.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ActionRef {
    public long elementId;
    public ComponentType type;
    public int canvasId;
    public boolean hideOnTap = false;
    public boolean isVisible = true;
    public ActionRef(long elementId, ComponentType type, int canvasId, boolean hideOnTap)
    {
        this.elementId = elementId;
        this.type = type;
        this.canvasId = canvasId;
        this.hideOnTap= hideOnTap;
    }

    /**
     * Missing keys give ids of 0, an empty type string (which parseType turns into a promotion),
     * hideOnTap false and isVisible true.
     */
    public ActionRef(JSONObject canvasComponent) {
        this.elementId = canvasComponent.optLong("elementid");
        this.type = parseType(canvasComponent.optString("type"));
        this.canvasId = canvasComponent.optInt("canvasid");
        this.hideOnTap = canvasComponent.optBoolean("hideOnTap");
        this.isVisible = canvasComponent.optBoolean("isVisible", true);
    }

    public int getCanvasId() {
        return canvasId;
    }

    public enum ComponentType{
        COMPONENT_TYPE_TOOLTIP("tooltip"),
        COMPONENT_TYPE_MASK("mask"),
        COMPONENT_TYPE_BACKCOVER("backcover"),
        COMPONENT_TYPE_PROMOTION("promotion");

        public final String value;
        ComponentType(String value)
        {
            this.value = value;
        }
        public static ComponentType[] getAll(){
            return new ComponentType[] {COMPONENT_TYPE_TOOLTIP, COMPONENT_TYPE_MASK, COMPONENT_TYPE_BACKCOVER, COMPONENT_TYPE_PROMOTION};
        }
        public String getValue(){
            return value;
        }
    }

    /**
     * Any string not listed falls through to COMPONENT_TYPE_PROMOTION, so "banner" becomes a
     * promotion. The empty string that optString returns for a missing key lands there too.
     */
    public final ComponentType parseType(String type) {
        switch (type){
            case "mask" : return ComponentType.COMPONENT_TYPE_MASK;
            case "tooltip" : return ComponentType.COMPONENT_TYPE_TOOLTIP;
            case "backcover" : return ComponentType.COMPONENT_TYPE_BACKCOVER;
            case "promotion" : return ComponentType.COMPONENT_TYPE_PROMOTION;
        }
        return ComponentType.COMPONENT_TYPE_PROMOTION;
    }

    public ComponentType getType() {
        return type;
    }

    public ComponentType getComponentType() {
        return getType();
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isHideOnTap() {
        return hideOnTap;
    }

    /**
     * isVisible is not written, so reading the result back through the JSON constructor gives
     * true. If a put throws, the error is logged and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("elementid", this.elementId);
            obj.put("type", this.type.getValue());
            obj.put("canvasid", this.canvasId);
            obj.put("hideOnTap", this.hideOnTap);
        }catch (Exception ex){
            SdkLogger.error("Exception: " + ex.getMessage());
        }
        return obj;
    }
}
