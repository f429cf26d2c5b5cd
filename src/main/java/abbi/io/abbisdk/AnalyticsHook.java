package abbi.io.abbisdk;

/**
 * Another name of the holder of the host's listeners; the holder is {@link SdkCredentials}.
 */
public class AnalyticsHook extends SdkCredentials {
}
