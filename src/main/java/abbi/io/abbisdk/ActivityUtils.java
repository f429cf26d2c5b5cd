package abbi.io.abbisdk;

/**
 * The name some callers reach the activity helpers through: {@link ActivityProvider}.
 */
public class ActivityUtils extends ActivityProvider {
}
