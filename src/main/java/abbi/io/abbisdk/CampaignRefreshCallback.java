package abbi.io.abbisdk;

import promotion.Campaign;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;

import app.promo.CampaignCache;

/**
 * Handles the result of refreshing the previewed campaign.
 * <p>
 * When the callback is executed:
 * <ul>
 *     <li>Removes the loading fragment</li>
 *     <li>Handles possible API errors</li>
 *     <li>Replaces the current campaign instance with a fresh one</li>
 *     <li>Re-applies the campaign to the PowerMode preview</li>
 * </ul>
 */
public class CampaignRefreshCallback implements PromotionService.PromotionsCallback {

    /**
     * Reference to the outer PowerModePreview presenter.
     */
    private final PowerModePreview preview;

    /**
     * Whether the AutoSteps mode dialog is shown for campaigns with auto steps.
     */
    private final boolean autoSteps;

    /**
     * Creates a new campaign refresh callback.
     *
     * @param preview  The PowerModePreview instance responsible for applying campaigns.
     * @param autoSteps Whether to open the AutoSteps mode dialog.
     */
    public CampaignRefreshCallback(PowerModePreview preview, boolean autoSteps) {
        this.preview = preview;
        this.autoSteps = autoSteps;
    }

    /**
     * Called when the campaign list request fails.
     *
     * @param error Error returned by the service call.
     */
    @Override
    public void onError(Error error) {

        preview.removeLoaderFragment();

        try {
            // A 403 response gets no toast and no re-apply.
            if (error == null || !"403".equals(error.getMessage())) {
                Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Context context = SdkCore.getOrCreateApplication();
                            Toast.makeText(context, "Failed to refresh campaign", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Even after a failed refresh, the existing campaign instance is applied
                        // again so the preview keeps running.
                        if (preview.currentCampaign != null) {
                            if (preview.currentCampaign.hasAutoSteps()) {
                                // The AutoSteps dialog re-applies the campaign itself once a mode
                                // is chosen, so applyCampaign is skipped here.
                                if(autoSteps) {
                                    preview.showAutoStepsDialog(true);
                                    return;
                                }
                            }
                            preview.applyCampaign(preview.currentCampaign, true);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.error("failed to handle with onCampaignsErrorResponse " + e.getMessage());
        }
    }

    /**
     * Called when a campaign list is successfully loaded.
     *
     * @param campaigns Refreshed list of campaigns.
     */
    @Override
    public void onPromotionsLoaded(ArrayList<Campaign> campaigns) {
        preview.removeLoaderFragment();
        // The list is searched for the current campaign's id, and the first match replaces it both
        // in the cache and in the preview. With no match, the old instance is kept.
        for (Campaign campaign : campaigns) {
            if (preview.currentCampaign != null && (campaign.getId().equals(preview.currentCampaign.getId()))) {
                // replace campaign in cache with refreshed instance
                CampaignCache.getInstance().replaceCampaign(campaign);
                preview.currentCampaign = campaign;
                break;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (preview.currentCampaign != null) {
                    if (preview.currentCampaign.hasAutoSteps()) {
                        if(autoSteps) {
                            preview.showAutoStepsDialog(true);
                            return;
                        }
                    }
                    preview.applyCampaign(preview.currentCampaign, true);
                }
            }
        });
    }
}
