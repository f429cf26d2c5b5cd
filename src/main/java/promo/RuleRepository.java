package promo;

import app.promo.CampaignCache;

/**
 * Another name of CampaignCache (power mode's campaign list and labels); getInstance returns the
 * one CampaignCache.
 */
public class RuleRepository extends CampaignCache {
}
