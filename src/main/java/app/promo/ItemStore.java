package app.promo;

import java.util.List;

/**
 * Room data access for the `WMUserData` table, implemented by UserDataRoomDao.
 */
public interface ItemStore {
    TextItem find(String key, String tableId);
    List<TextItem> findBySdkKey(String tableId);
    void insert(TextItem item);
    void save(TextItem item);
    void update(TextItem item);
}
