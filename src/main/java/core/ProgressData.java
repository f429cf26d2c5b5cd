package core;

import java.util.List;

import abbi.io.abbisdk.Step;

/**
 * A snapshot of a walkthrough's progress for the progress tracker: its steps, the current one and
 * the tracker state.
 */
public class ProgressData {
    public final int totalSteps;
    public final int currentIndex;
    public final List<Step> steps;
    public final int trackState;

    /**
     * Values are kept as given: currentIndex is not checked against totalSteps or steps.size(),
     * and the list is held, not copied.
     */
    public ProgressData(int totalSteps, int currentIndex, List<Step> steps, int trackState) {
        this.totalSteps = totalSteps;
        this.currentIndex = currentIndex;
        this.steps = steps;
        this.trackState = trackState;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public int getTrackState() {
        return trackState;
    }
}
