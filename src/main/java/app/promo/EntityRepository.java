package app.promo;

import java.util.List;

/**
 * Room data access for the `Promotion` table, implemented by PromotionDao.
 */
public interface EntityRepository {
    List<PromoItem> findById(String promotionId);
    void insert(PromoItem promoItem);
    void update(PromoItem promoItem);
    void clean(List<String> ids);
    String findContextId(String key);
}
