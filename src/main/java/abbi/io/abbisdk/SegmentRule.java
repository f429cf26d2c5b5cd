/*
 * Builds BaseRule instances that turn ConditionArg values into 1 (pass) or 0 (fail), each from a
 * static factory returning an anonymous subclass. Every factory first returns 1 when
 * FlowStateHolder reports overlay state. Four pair rules read an event name and a bracketed comma
 * list, then query ComponentRegistry with "eventName,componentId" keys for matched or flagged
 * status. The other four send their first argument to AbbiSdkCore promo checks. combine always
 * returns 0 and isAlwaysApplicable always returns true, because no factory overrides either.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import app.promo.ComponentRegistry;
import app.promo.FlowStateHolder;

import java.util.List;

public class SegmentRule extends BaseRule {
    /**
     * Both ints go unchanged to BaseRule, and each factory picks its own argument count and async
     * order.
     */
    public SegmentRule(int numberOfArguments, int asyncOrder) {
        super(numberOfArguments, asyncOrder);
    }

    @Override
    public boolean isAlwaysApplicable() {
        return true;
    }

    /**
     * Pair rules match an event name against a bracketed, comma separated
     * list of component ids, checking each "eventName,componentId" pair.
     */

    public static SegmentRule noPairMatched() {
        // Passes only when no pair is matched. An empty event name or list passes. Example: "tap"
        // with "[a,b]" checks "tap,a" then "tap,b" and fails on the first match. An empty id fails
        // at once, so "[]" (which splits to one empty string) returns 0. At least two args are
        // required, since get is called unguarded.
        return new SegmentRule(2, 2) {
            @Override
            public Integer evaluate(List<Expressions.ConditionArg> args) {
                // Always passes in overlay state
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }

                String eventName = args.get(0).getValue();
                String asString = args.get(1).getValue();
                if (TextUtils.isEmpty(asString) || TextUtils.isEmpty(eventName)) {
                    return 1;
                }

                // Without '[', start is -1, so the slice begins at index 0. Without ']', substring
                // throws StringIndexOutOfBoundsException, which propagates out of evaluate.
                int start = asString.indexOf('[');
                int end = asString.lastIndexOf(']');
                String flattened = asString.substring(start+1, end);
                // Ids are not trimmed, so "[a, b]" yields " b" and the key "tap, b". split also
                // drops trailing empty strings, so "[a,]" yields only "a".
                String[] split = flattened.split(",");
                for (String componentId : split) {
                    if (TextUtils.isEmpty(componentId)) return 0;

                    String key = String.format("%s,%s", eventName, componentId);
                    boolean matched = ComponentRegistry.getInstance().isMatched(key);
                    if (matched) return 0;
                }

                return 1;
            }
        };
    }

    public static SegmentRule noPairFlagged() {
        // Same as noPairMatched, but it queries isFlagged, with async order 0 instead of 2.
        return new SegmentRule(2, 0) {
            @Override
            public Integer evaluate(List<Expressions.ConditionArg> args) {
                // Always passes in overlay state
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }

                String eventName = args.get(0).getValue();
                String asString = args.get(1).getValue();
                if (TextUtils.isEmpty(asString) || TextUtils.isEmpty(eventName)) {
                    return 1;
                }

                int start = asString.indexOf('[');
                int end = asString.lastIndexOf(']');
                String flattened = asString.substring(start+1, end);
                String[] split = flattened.split(",");
                for (String componentId : split) {
                    if (TextUtils.isEmpty(componentId)) return 0;

                    String key = String.format("%s,%s", eventName, componentId);
                    boolean matched = ComponentRegistry.getInstance().isFlagged(key);
                    if (matched) return 0;
                }

                return 1;
            }
        };
    }

    public static SegmentRule anyPairMatched() {
        // The inverse of the no-pair rules: empty inputs fail, empty ids are skipped rather than
        // failing, and the first matched key passes. For example, "[,a]" with "tap,a" matched
        // returns 1.
        return new SegmentRule(2, 2) {
            @Override
            public Integer evaluate(List<Expressions.ConditionArg> args) {
                // Always passes in overlay state
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }

                String eventName = args.get(0).getValue();
                String asString = args.get(1).getValue();
                if (TextUtils.isEmpty(asString) || TextUtils.isEmpty(eventName)) {
                    return 0;
                }

                int start = asString.indexOf('[');
                int end = asString.lastIndexOf(']');
                String flattened = asString.substring(start+1, end);
                String[] split = flattened.split(",");
                for (String componentId : split) {
                    if (TextUtils.isEmpty(componentId)) continue;

                    String key = String.format("%s,%s", eventName, componentId);
                    boolean matched = ComponentRegistry.getInstance().isMatched(key);
                    if (matched) return 1;
                }

                return 0;
            }
        };
    }

    public static SegmentRule anyPairFlagged() {
        // Same as anyPairMatched, but it queries isFlagged, with async order 1.
        return new SegmentRule(2, 1) {
            @Override
            public Integer evaluate(List<Expressions.ConditionArg> args) {
                // Always passes in overlay state
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }

                String eventName = args.get(0).getValue();
                String asString = args.get(1).getValue();
                if (TextUtils.isEmpty(asString) || TextUtils.isEmpty(eventName)) {
                    return 0;
                }

                int start = asString.indexOf('[');
                int end = asString.lastIndexOf(']');
                String flattened = asString.substring(start+1, end);
                String[] split = flattened.split(",");
                for (String componentId : split) {
                    if (TextUtils.isEmpty(componentId)) continue;

                    String key = String.format("%s,%s", eventName, componentId);
                    boolean flagged = ComponentRegistry.getInstance().isFlagged(key);
                    if (flagged) return 1;
                }

                return 0;
            }
        };
    }

    public static SegmentRule recorded() {
        // Passes when the promo whose id is the first arg, parsed as a long, is active. A
        // non-numeric value throws NumberFormatException from parseLong. An empty list or a null
        // arg or value returns 0.
        return new SegmentRule(1, 1) {
            @Override
            public Integer evaluate(List<Expressions.ConditionArg> args) {
                // Always passes in overlay state
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }

                if (args.size() > 0 && args.get(0) != null && args.get(0).getValue() != null) {
                    return AbbiSdkCore.getInstance().isPromoActive(Long.parseLong(args.get(0).getValue())) ? 1 : 0;

                }

                return 0;
            }
        };
    }

    public static SegmentRule notRecorded() {
        // Because a missing argument also returns 0 here, recorded and notRecorded both fail in
        // that case; they are complements only when a value is present.
        return new SegmentRule(1, 0) {
            @Override
            public Integer evaluate(List<Expressions.ConditionArg> args) {
                // Always passes in overlay state
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }

                if (args.size() > 0 && args.get(0) != null && args.get(0).getValue() != null) {
                    return !AbbiSdkCore.getInstance().isPromoActive(Long.parseLong(args.get(0).getValue())) ? 1 : 0;
                }

                return 0;
            }
        };
    }

    public static SegmentRule containedIn() {
        // The first arg goes to isPromoExpired as a raw string, with no numeric parsing. A missing
        // value returns 0.
        return new SegmentRule(1, 2) {
            @Override
            public Integer evaluate(List<Expressions.ConditionArg> args) {
                // Always passes in overlay state
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }

                if (args.size() > 0 && args.get(0) != null && args.get(0).getValue() != null) {
                    return AbbiSdkCore.getInstance().isPromoExpired(args.get(0).getValue()) ? 1 : 0;
                }

                return 0;
            }
        };
    }

    public static SegmentRule notContainedIn() {
        // Negates containedIn only when a value is present; with no value it also fails.
        return new SegmentRule(1, 2) {
            @Override
            public Integer evaluate(List<Expressions.ConditionArg> args) {
                // Always passes in overlay state
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    return 1;
                }

                if (args.size() > 0 && args.get(0) != null && args.get(0).getValue() != null) {
                    return !AbbiSdkCore.getInstance().isPromoExpired(args.get(0).getValue()) ? 1 : 0;
                }

                return 0;
            }
        };
    }

    @Override
    public Integer combine(List<Integer> results) {
        return 0;
    }
}
