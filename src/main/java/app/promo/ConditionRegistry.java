/*
 * Builds a fresh lookup table from condition names to selection rules, so a caller can resolve a
 * rule by name and then evaluate it. Keys are matched without regard to case. Several conditions
 * have a negated form stored as a separate entry whose name starts with "!". Each call creates a
 * new map holding new rule instances, so callers share no state through it.
 */
package app.promo;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import abbi.io.abbisdk.BaseRule;
import abbi.io.abbisdk.CampaignRule;
import abbi.io.abbisdk.CompletionRule;
import abbi.io.abbisdk.ElementStateCondition;
import abbi.io.abbisdk.Expressions;
import abbi.io.abbisdk.ListMatchCondition;
import abbi.io.abbisdk.ScheduleRule;
import abbi.io.abbisdk.SegmentRule;
import abbi.io.abbisdk.SelectionRule;

public class ConditionRegistry {

    public static Map<String, SelectionRule> getConditions() {
        // Keys compare with String.CASE_INSENSITIVE_ORDER, so a lookup of "not" or "Not" finds the
        // "NOT" entry. Putting a key that differs from an existing one only in case replaces that
        // entry.
        Map<String, SelectionRule> t = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        t.put("NOT", new BaseRule(1) {
            @Override
            public Integer evaluate(List<Expressions.ConditionArg> arg) {
                // Inverts its single argument: a true value yields 0 and anything else yields 1.
                // The list must hold at least one argument, or get(0) throws.
                return Expressions.isTrue(arg.get(0).getValue()) ? 0 : 1;
            }
        });
        t.put("ELEMENT_CURRENTLY_SHOWN", ElementStateCondition.visible());
        t.put("ELEMENT_CURRENTLY_NOT_SHOWN", ElementStateCondition.notVisible());
        t.put("ELEMENT_IS_EXISTS", ElementStateCondition.exists());
        t.put("ELEMENT_IS_NOT_EXISTS", ElementStateCondition.notExists());
        t.put("ELEMENT_WAS_INTERACTED", ElementStateCondition.wasInteracted());
        t.put("ELEMENT_WAS_NOT_INTERACTED", ElementStateCondition.wasNotInteracted());
        t.put("ELEMENT_IS_INTERACTED", ElementStateCondition.isInteracting());
        t.put("ELEMENT_WAS_SHOWN", ElementStateCondition.wasShown());
        t.put("ELEMENT_WAS_NOT_SHOWN", ElementStateCondition.wasNotShown());
        t.put("CAMPAIGN_WAS_SHOWN_IN_SESSION", SegmentRule.recorded());
        t.put("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION", SegmentRule.notRecorded());
        t.put("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION", SegmentRule.containedIn());
        t.put("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION", SegmentRule.notContainedIn());
        t.put("CAMPAIGN_WAS_INTERACTED_IN_SESSION", SegmentRule.anyPairMatched());
        t.put("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION", SegmentRule.noPairMatched());
        t.put("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION", SegmentRule.anyPairFlagged());
        t.put("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION", SegmentRule.noPairFlagged());
        t.put("GOAL_REACHED", CompletionRule.create());
        t.put("VISITED_VIEW", CampaignRule.createMatchedRule());
        // Entries prefixed with "!" are distinct keys in this map; the map itself gives the prefix
        // no meaning.
        t.put("!VISITED_VIEW", CampaignRule.createNotMatchedRule());
        t.put("VIEW", CampaignRule.createDetectedRule());
        t.put("!VIEW", CampaignRule.createNotDetectedRule());
        t.put("SCHEDULE", ScheduleRule.createTimeRangeRule());
        t.put("TIME_METRIC", ScheduleRule.createWeeklyScheduleRule());
        t.put("IN_LIST", ListMatchCondition.createInListCondition());
        t.put("!IN_LIST", ListMatchCondition.createNotInListCondition());

        return t;
    }
}
