/*
 * Extends a Step with drag and dismiss settings read from the step's JSON, plus a starting
 * position that callers store and read back later; each JSON read has its own guard, so a failure
 * in one leaves the other intact.
 */
package app.promo;

import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.Step;

import org.json.JSONObject;

public class DraggableElement extends Step {
	
    String docking;
    
	String dismissAction;

	private Float initialX = null;
    private Float initialY = null;
    
    public DraggableElement(JSONObject step, int index, String campaignId) {
        super(step, index, campaignId);

        try {
            // If the draggable object is absent, docking stays null; an object without a docking
            // key gives an empty string instead.
            JSONObject draggable = step.optJSONObject("draggable");
            if(draggable != null)
                this.docking = draggable.optString("docking");

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        
        try {
            JSONObject dismissible = step.optJSONObject("dismissible");
            if(dismissible != null)
                this.dismissAction = dismissible.optString("action");
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    public String getDocking() {
        return docking;
    }

    public String getDismissAction() {
        return dismissAction;
    }

    public void setInitialX(Float initialX) {
        this.initialX = initialX;
    }

    public void setInitialY(Float initialY) {
        this.initialY = initialY;
    }

    public Float getInitialX() {
        return initialX;
    }

    public Float getInitialY() {
        return initialY;
    }

    public AnimationConfig getAnimationConfig() {
        return getAnimation();
    }
}
