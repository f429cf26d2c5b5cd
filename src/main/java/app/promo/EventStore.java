package app.promo;

import java.util.List;

/**
 * Persists LoginTask events and loads them by type.
 */
public interface EventStore {
    void insert(LoginTask event);
    List<LoginTask> getByContextId(String type);
    void deleteAll();
}
