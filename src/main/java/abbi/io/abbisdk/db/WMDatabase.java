/*
 * Declares a Room database type with three abstract data-access accessors, which its concrete
 * subclass implements.
 */
package abbi.io.abbisdk.db;

import androidx.room.RoomDatabase;

import app.promo.EntityRepository;
import app.promo.EventStore;
import app.promo.ItemStore;

public abstract class WMDatabase extends RoomDatabase {
    public abstract EntityRepository getPromotionDao();
    public abstract ItemStore getUserDataDao();
    public abstract EventStore getTranslationDao();
}
