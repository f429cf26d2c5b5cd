/*
 * Receives the result of a campaign fetch for a view action in a given mode. On success it stores
 * the list in the shared campaign cache and posts a loaded runnable to the main thread. On error
 * it posts an error runnable unless the message is exactly "403". Both runnables read the view
 * action and mode kept here.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.os.Handler;
import android.os.Looper;

import app.promo.CampaignCache;

import java.util.ArrayList;

public class CampaignsCallback implements PromotionService.PromotionsCallback {
    public final ViewAction viewAction;
    public final int mode;

    public CampaignsCallback(ViewAction viewAction, int mode) {
        this.viewAction = viewAction;
        this.mode = mode;
    }

    @Override
    public void onPromotionsLoaded(ArrayList<Campaign> campaigns) {
        // The list is cached first and the runnable is posted afterwards.
        CampaignCache.getInstance().setCampaignList(campaigns);
        new Handler(Looper.getMainLooper()).post(new CampaignsLoadedRunnable(this));
    }

    @Override
    public void onError(Error error) {
        try {
            if(error != null && error.getMessage() != null) {
                // 403 is swallowed without a message; any other text, a non-numeric one too,
                // falls through to the error runnable.
                if ("403".equals(error.getMessage()))
                    return;
            }

            new Handler(Looper.getMainLooper()).post(new CampaignsErrorRunnable(this));
        } catch (Exception e) {
            SdkLog.error("failed to handle with onCampaignsErrorResponse " + e.getMessage());
        }
    }
}
