package app.promo;

import java.util.List;

/**
 * Persists LoginTask events and loads them by type.
 */
public interface EventStore {
    void saveEvent(LoginTask event);
    List<LoginTask> loadEvents(String type);
    void clearEvents();
}
