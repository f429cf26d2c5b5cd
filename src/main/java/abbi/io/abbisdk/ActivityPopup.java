/*
 * Shows a campaign as a native rate survey on the currently tracked activity and forwards CTA
 * selections to the base controller. start builds a NativeRateSurvey only when there is a current
 * activity and the campaign is enabled. It calls the listener's onStart whether or not anything
 * was shown. releaseSlides later asks that survey to mark itself played.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import promotion.Campaign;
import app.promo.ViewUtils2;

public class ActivityPopup extends CampaignController
{
    public NativeRateSurvey currentView = null;

    public ActivityPopup(Campaign promotion, CampaignController.CampaignListener list, boolean debug)
    {
        super(promotion, list, debug);
    }

    @Override
    public void onCtaSelected(long ctaId, String ctaType, String value)
    {
        dispatchCta( ctaId, ctaType);
        // After the first dispatched CTA the listener is dropped, so a later start skips its
        // onStart callback.
        this.listener = null;
    }

    @Override
    public void start()
    {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if(activity != null)
        {
            Context ctx;
            // The context of the activity's root view is preferred; the activity itself is used
            // when no root view is found.
            View rootView = ViewUtils2.findRootView(activity, true);
            if(rootView != null)
            {
                ctx = rootView.getContext();
            }
            else
            {
                ctx = activity;
            }

            if(promotion.isEnabled())
            {
                currentView = new NativeRateSurvey();
                currentView.play(ctx, activity, promotion, this);
            }
        }

        if(listener != null)
        {
            listener.onStart();
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void releaseSlides() {
        try {
            if(currentView != null)
                currentView.markPlayedIfPlayCore();
        }catch (Exception err)
        {
            SdkLogger.error("" + err.getMessage());
        }
    }

}
