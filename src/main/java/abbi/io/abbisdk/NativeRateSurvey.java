package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import java.lang.ref.WeakReference;

import app.promo.CtaPromotion;
import promotion.Campaign;

/**
 * Shows the Play in-app review flow and reports its outcome as a CTA or a cancel.
 */
public class NativeRateSurvey {
    public WeakReference<Activity> activityRef;
    public StepPlayer.StepActionListener listener;
    public boolean played = false;

    /**
     * Must be called while the review dialog is showing, since that is the only way played becomes
     * true.
     */
    public void markPlayedIfPlayCore() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity instanceof PlayCoreDialogWrapperActivity) {
            this.played = true;
        }
    }

    public void play(Context context, Activity currentActivity, final Campaign currentCampaign, StepPlayer.StepActionListener stepActionListener) {
        try {
            // Held weakly so a pending review request does not keep the activity alive.
            activityRef = new WeakReference<>(currentActivity);
            listener = stepActionListener;

            final y5.c_2 manager = y5.d_2.a(context);
            manager.b().b(new b5.e_2<y5.b_2>() {
                @Override
                public void onComplete(b5.j_2<y5.b_2> task) {
                    if (task.p()) {
                        y5.b_2 reviewInfo = task.l();

                        // The activity may already be gone by now, in which case get() yields
                        // null.
                        manager.a(activityRef.get(), reviewInfo).b(new b5.e_2<Void>() {
                            @Override
                            public void onComplete(b5.j_2<Void> task) {
                                // played is only set once the Play Core review dialog activity was seen
                                if (played) {
                                    // The cast assumes this campaign is always a CtaPromotion; any
                                    // other type throws here.
                                    WalkMeLog.debug("native app rate survey played - send cta: " + ((CtaPromotion) currentCampaign).getCtaText());
                                    if (listener != null) {
                                        listener.sendCta(
                                                ((CtaPromotion) currentCampaign).getCtaId(),
                                                ((CtaPromotion) currentCampaign).getCtaText(),
                                                currentCampaign.getCampaignId());
                                    }
                                } else {
                                    WalkMeLog.debug("native app rate survey didn't play - send cta cancel");
                                    if (listener != null) {
                                        // A CTA id of -1 together with the cancel URL reports that
                                        // the review was not shown.
                                        listener.sendCta(
                                                -1L,
                                                "abbi://cancel",
                                                currentCampaign.getCampaignId());
                                    }
                                }
                            }
                        });
                    } else {
                        WalkMeLog.error("failed to play native in app rate " + task.k());
                    }
                }
            });
        } catch (Exception e) {
            WalkMeLog.error("failed to play native in app rate " + e.getMessage());
        }
    }
}
