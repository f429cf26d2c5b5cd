/*
 * Keeps one shared map from key to listener list, guarded by the instance lock; register and
 * unregister change it under that lock, while broadcast only holds the lock to copy a list.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process bus: listeners register for string keys and get every broadcast of those keys, on
 * the broadcasting thread. BroadcastRegistry and BusProvider are other names of this bus.
 */
public class EventBus {

    public interface BusListener {
        void onBroadcast(String key, Bundle data);
    }

    public interface EventBusListener extends BusListener {
    }

    public interface BroadcastListener extends BusListener {
    }

    public static final EventBus instance = new EventBus();

    public final Map<String, List<BusListener>> listeners = new HashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * A listener already on a key's list is skipped, so registering it twice still delivers once
     * per broadcast.
     */
    public synchronized void register(BusListener listener, String... keys) {
        for (String key : keys) {
            List<BusListener> list = listeners.get(key);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(key, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    /**
     * Removes the listener from every key; lists left empty stay in the map.
     */
    public synchronized void unregister(BusListener listener) {
        for (List<BusListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public void broadcast(String key, Bundle data) {
        List<BusListener> targets;
        synchronized (this) {
            List<BusListener> list = listeners.get(key);
            if (list == null) {
                return;
            }
            // A snapshot is taken so that listeners run outside the lock and may register or
            // unregister during a callback without disturbing this loop.
            targets = new ArrayList<>(list);
        }
        for (BusListener listener : targets) {
            // One failing listener is logged and the rest still get the broadcast.
            try {
                listener.onBroadcast(key, data);
            } catch (Exception e) {
                SdkLog.error("bus listener failed for " + key + ": " + e.getMessage());
            }
        }
    }
}
