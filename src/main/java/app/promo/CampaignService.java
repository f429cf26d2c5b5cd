package app.promo;

/**
 * Another name of the pool of campaign WebViews; the pool is {@link WebViewPool}.
 */
public class CampaignService extends WebViewPool {
}
