package app.promo;

import android.graphics.Point;

/**
 * One step cell of the step-flow grid: the step's type and text, its grid anchor and step id, its
 * progress number, and the visited, dismissed and skippable marks the step map toggles.
 */
public class PromoStep extends AlignmentValue {

    /**
     * Fields are public, so callers can change them without going through the setters.
     */
    public int stepId;
    public String title;
    public boolean first;
    public boolean active;
    public Point anchor;
    /**
     * An Integer, so a step can have no offset. getOffset then returns null.
     */
    public Integer offset;
    public int styleType;
    public boolean completed;
    public String message;
    public boolean logicActive;
    public boolean required;
    public int progress;
    public boolean visited;
    public boolean dismissed;
    public boolean skippable;

    /**
     * progress, visited, dismissed and skippable are not taken here. They start at 0 and false
     * until their setters run.
     */
    public PromoStep(int stepId, String title, boolean first, boolean active, Point anchor, Integer offset,
                     int styleType, boolean completed, String message, boolean logicActive, boolean required) {
        this.stepId = stepId;
        this.title = title;
        this.first = first;
        this.active = active;
        this.anchor = anchor;
        this.offset = offset;
        this.styleType = styleType;
        this.completed = completed;
        this.message = message;
        this.logicActive = logicActive;
        this.required = required;
    }

    public int getStepId() {
        return stepId;
    }

    public void setStepId(int stepId) {
        this.stepId = stepId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Every cell but the first is reached from the one before it.
     */
    public boolean hasNext() {
        // Looks only at first, not at any other cell. A first cell gives false.
        return !first;
    }

    public boolean isActive() {
        return active;
    }

    public Point getAnchor() {
        return anchor;
    }

    public Integer getOffset() {
        return offset;
    }

    public int getStyleType() {
        return styleType;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRequired() {
        return required;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    /**
     * The cell's colour: the highlight colour for a step of a variant, the primary colour
     * otherwise.
     */
    public String colorForStyle() {
        // Any non-zero styleType picks the highlight colour. Only 0 gives the primary colour.
        return styleType != 0 ? UiDefaults.highlightColor : UiDefaults.primaryColor;
    }
}
