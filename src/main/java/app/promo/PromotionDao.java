package app.promo;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Room generates the bodies of these abstract methods; each query runs against the promotion
 * table.
 */
@Dao()
public abstract class PromotionDao implements EntityRepository {
    @Query("SELECT * FROM promotion WHERE promotion_id = :promotionId LIMIT 1")
    public abstract List<PromoItem> loadEntities(String promotionId);

    @Insert()
    public abstract void saveEntity(PromoItem promoItem);

    /**
     * Deletes every row whose promotion_id is not in ids, so an empty list may clear the table.
     */
    @Query("DELETE FROM promotion WHERE promotion_id NOT IN (:ids)")
    public abstract void removeKeys(List<String> ids);

    @Query("SELECT context_id FROM promotion WHERE `promotion_id` = :key LIMIT 1")
    public abstract String lookupValue(String key);

    @Update()
    public abstract void updateEntity(PromoItem promoItem);
}
