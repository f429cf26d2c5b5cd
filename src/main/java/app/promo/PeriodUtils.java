package app.promo;

import java.util.Random;

import abbi.io.abbisdk.ActivityTracker;

/**
 * The waiting periods of campaigns: the period after a "maybe" answer, and the period that must
 * pass between two impressions, counted in sessions or in time.
 */
public class PeriodUtils {
    public static final long MINUTE_MS = 60 * 1000L;
    public static final long HOUR_MS = 60 * MINUTE_MS;
    public static final long DAY_MS = 24 * HOUR_MS;

    /**
     * @return the length of one period of the given type ("minute", "hour", "day" or "week",
     * singular or plural), or 0 when the type counts sessions
     */
    public static long unitMillis(String type) {
        if (type == null) {
            return 0;
        }
        // Prefix matching lets "minute" and "minutes" both match. "session", an empty type or any
        // other text falls through to 0.
        if (type.startsWith("minute")) {
            return MINUTE_MS;
        }
        if (type.startsWith("hour")) {
            return HOUR_MS;
        }
        if (type.startsWith("day")) {
            return DAY_MS;
        }
        if (type.startsWith("week")) {
            return 7 * DAY_MS;
        }
        return 0;
    }

    /**
     * The time until which a campaign answered with "maybe" waits: the app's maybe frequency from
     * now, or 1 to 7 days for the "random" type.
     */
    public static long computeExpiry() {
        long now = System.currentTimeMillis();
        AppDefinition appDefinition = ActivityTracker.getInstance().getAppConfig();
        if (appDefinition == null) {
            // Without an app definition the expiry is now, so the deadline counts as passed at
            // once.
            return now;
        }
        String type = appDefinition.getMaybeFrequencyType();
        if ("random".equals(type)) {
            // nextInt(7) gives 0 to 6, so the wait is 1 to 7 whole days.
            return now + (1 + new Random().nextInt(7)) * DAY_MS;
        }
        // For example, interval 2 with "hours" gives now + 7,200,000 ms. An unknown type gives a
        // unit of 0, so the expiry is now.
        return now + appDefinition.getMaybeFrequencyInterval() * unitMillis(type);
    }

    /**
     * Whether the time stored with the campaign's "maybe" status has come.
     */
    public static boolean isDeadlinePassed(String promoId) {
        StateRecord record = SdkDataManager.getInstance().getPromotions().get(promoId);
        // No record, or no stored time, counts as passed.
        return record == null || record.getTime() == null || record.getTime() <= System.currentTimeMillis();
    }

    /**
     * Whether the given number of periods passed since the campaign was last shown: sessions for a
     * session or empty type, else the time since its last display.
     */
    public static boolean isPeriodPassed(String promoId, int interval, String type) {
        SdkDataManager storage = SdkDataManager.getInstance();
        long unit = unitMillis(type);
        if (unit == 0) {
            Integer sessions = storage.getSessionCounters().get(promoId);
            // A campaign with no session counter counts as passed. An interval of 0 or less always
            // passes.
            return sessions == null || sessions >= interval;
        }
        StateRecord record = storage.getPromotions().get(promoId);
        // interval * unit is computed in long. For example, 3 "days" is 259,200,000 ms.
        return record == null || record.getTime() == null || System.currentTimeMillis() - record.getTime() >= interval * unit;
    }
}
