package app.promo;

import java.util.List;

/**
 * Persists LoginTask translation rows and loads them by context id.
 */
public interface EventStore {
    void insert(LoginTask event);
    List<LoginTask> getByContextId(String type);
    void deleteAll();
}
