package abbi.io.abbisdk;

/**
 * Another name of the core that sends events and resends the stored ones; the core is
 * {@link AbbiSdkCore}.
 */
public class EventDispatcher extends AbbiSdkCore {
}
