package abbi.io.abbisdk;

/**
 * Another name of the core that tracks the current screen; the core is {@link AbbiSdkCore}.
 */
public class ScreenTracker extends AbbiSdkCore {
}
