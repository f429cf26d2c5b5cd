package abbi.io.abbisdk;

/**
 * Another name of the SDK's one bus; the bus itself is {@link EventBus}.
 */
public class BroadcastRegistry extends EventBus {
}
