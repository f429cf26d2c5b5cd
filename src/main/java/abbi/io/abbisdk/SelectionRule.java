/*
 * Base for rules that pick one ConditionArg from a list, each with a priority and an optional
 * mode. A negative priority disables a rule. appliesTo is true only when the two-argument
 * constructor supplied a mode and matchesMode accepts the flag.
 */
package abbi.io.abbisdk;

import java.util.List;

public abstract class SelectionRule {
    /**
     * Set only by the two-argument constructor; without it appliesTo is false for either flag.
     */
    public boolean modeSet;
    public int priority;
    public int mode;

    public SelectionRule(int priority) {
        this.priority = priority;
    }

    public SelectionRule(int priority, int mode) {
        this(priority);
        this.modeSet = true;
        this.mode = mode;
    }

    public abstract ExpressionEngine.ConditionArg select(List<ExpressionEngine.ConditionArg> list);
    public int getPriority() { return priority; }

    // Mode 2 matches always, mode 1 only when the flag is set, mode 0 only when it is clear
    public final boolean matchesMode(boolean inSummary) {
        // A mode other than 0, 1 or 2 never matches.
        return mode == 2 ||
                (mode == 1 && inSummary) ||
                (mode == 0 && !inSummary);
    }

    public boolean isOptional() { return false; }
    public boolean isExclusive() { return false; }

    public boolean appliesTo(boolean inSummary) {
        return modeSet && matchesMode(inSummary);
    }

    public boolean isDisabled() {
        return priority < 0;
    }
}
