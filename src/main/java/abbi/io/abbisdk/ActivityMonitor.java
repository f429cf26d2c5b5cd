package abbi.io.abbisdk;

/**
 * The name some callers reach the activity tracker through: {@link ActivityTracker}.
 */
public class ActivityMonitor extends ActivityTracker {
}
