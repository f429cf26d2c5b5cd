package app.promo;

import abbi.io.abbisdk.Promotion;

/**
 * Wraps a Promotion so it can be handled as a ScreenRecord.
 */
public class Rule extends ScreenRecord {

    public Promotion promotion;

    public Rule(Promotion promotion) {
        this.promotion = promotion;
    }

    public Promotion getSettings() {
        return promotion;
    }
}
