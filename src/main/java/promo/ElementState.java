package promo;

import abbi.io.abbisdk.Promotion;
import abbi.io.abbisdk.WMElementDescription;

import org.json.JSONObject;

/**
 * The tracked state of one UI element of the element rules: whether it exists and is visible now,
 * whether it was ever shown, and whether the user interacts or interacted with it.
 */
public class ElementState {
    public Promotion element;
    public boolean visible;
    public boolean exists;
    public boolean wasShown;
    public boolean pendingHide;
    public boolean interacting;
    public boolean wasInteracted;

    public ElementState(Promotion element, boolean visible) {
        this.element = element;
        // Starting with visible false leaves exists and wasShown false.
        setVisible(visible);
    }

    public Promotion getElement() {
        return element;
    }

    public WMElementDescription getInfo() {
        return element != null ? element.getData() : null;
    }

    /**
     * A new element definition replaces the old one; the recorded history is kept.
     */
    public void update(JSONObject json, boolean visible) {
        if (json != null) {
            // A null json keeps the current element and only updates visibility.
            element = new Promotion(json);
        }
        setVisible(visible);
    }

    /**
     * Becoming visible marks the element as existing and shown and clears pendingHide. Becoming
     * hidden leaves exists, wasShown and pendingHide as they were.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            exists = true;
            wasShown = true;
            pendingHide = false;
        }
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setPendingHide(boolean pendingHide) {
        this.pendingHide = pendingHide;
    }

    /**
     * Ends the current interaction; setUpdating(true) then records a new one.
     */
    public void reset() {
        interacting = false;
    }

    /**
     * wasInteracted only ever goes from false to true. setUpdating(false) and reset clear
     * interacting only.
     */
    public void setUpdating(boolean updating) {
        interacting = updating;
        if (updating) {
            wasInteracted = true;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns the same flag as isVisible.
     */
    public boolean isDisplayed() {
        return visible;
    }

    /** The element exists on the current screen. */
    public boolean exists() {
        return exists;
    }

    /** The element was interacted with. */
    public boolean wasInteracted() {
        return wasInteracted;
    }

    /** The element is being interacted with. */
    public boolean isInteracting() {
        return interacting;
    }

    /** The element was shown. */
    public boolean wasShown() {
        return wasShown;
    }

    /** Only input elements report interactions. */
    public boolean isInteractive() {
        return getInfo() != null && getInfo().isInput();
    }

    public boolean isWebElement() {
        return getInfo() != null && getInfo().hasWebElemDesc();
    }

    /** Elements with a web rule are reported to the bridge before it has loaded. */
    public boolean isForced() {
        return element != null && element.getFlags() != null && element.getFlags().getWebRule() != null;
    }
}
