package abbi.io.abbisdk;

/**
 * Another name of the core that tracks views and reports events; the core is {@link AbbiSdkCore}.
 */
public class AnalyticsTracker extends AbbiSdkCore {
}
