package promo;

import app.promo.PromoManager;

/**
 * Another name of PromoManager (the campaign list side of the campaign managers); getInstance
 * returns the one PromoManager.
 */
public class CampaignManager extends PromoManager {
}
