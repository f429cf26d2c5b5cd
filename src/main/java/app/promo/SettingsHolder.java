/*
 * Wraps a Promotion as a list row: its id fills both id and screenName, its name fills path, and
 * its JSON text goes into element; with a null promotion those fields stay null.
 */
package app.promo;

import abbi.io.abbisdk.Promotion;

public class SettingsHolder extends ScreenRecord {

    public Promotion promotion;

    public SettingsHolder(Promotion promotion) {
        this.promotion = promotion;
        if (promotion != null) {
            this.id = promotion.getId();
            this.path = promotion.getName();
            this.screenName = promotion.getId();
            this.timestamp = promotion.getModificationTs();
            this.element = promotion.toJson().toString();
        }
    }

    public Promotion getSettings() {
        return promotion;
    }
}
