/*
 * Runs the Play in-app review flow for a campaign and reports the result as a call-to-action
 * selection. play first requests ReviewInfo, then launches the flow on the weakly held activity.
 * When the launch task completes, the played flag decides what goes to the step listener: the
 * campaign's own CTA, or a cancel CTA with id -1. Only markPlayedIfPlayCore sets played, so it
 * must be called while the review dialog activity is in front and before the launch task
 * completes.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.lang.ref.WeakReference;

import app.promo.CtaPromotion;
import promotion.Campaign;

public class NativeRateSurvey {
    /**
     * A weak reference, so a pending request does not keep a finished activity alive; the callback
     * checks it for null.
     */
    public WeakReference<Activity> activityRef;
    public ActionHost.StepActionListener listener;
    /**
     * play never resets this, so once set it stays true for later plays on the same instance.
     */
    public boolean played = false;

    /**
     * Recognises the review dialog by the tracked current activity being Play Core's dialog
     * wrapper activity.
     */
    public void markPlayedIfPlayCore() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity instanceof PlayCoreDialogWrapperActivity) {
            this.played = true;
        }
    }

    public void play(Context context, Activity currentActivity, final Campaign currentCampaign, ActionHost.StepActionListener stepActionListener) {
        try {
            activityRef = new WeakReference<>(currentActivity);
            listener = stepActionListener;

            // context only creates the manager; the activity that hosts the flow comes from
            // activityRef.
            final ReviewManager manager = ReviewManagerFactory.create(context);
            manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();

                        // If the activity has been collected by now, the listener gets no
                        // callback.
                        Activity activity = activityRef.get();
                        if (activity == null) {
                            WalkMeLog.error("failed to play native in app rate - activity is gone");
                            return;
                        }
                        manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // played is only set once the Play Core review dialog activity was seen
                                if (played) {
                                    // currentCampaign must be a CtaPromotion for these casts to
                                    // succeed.
                                    WalkMeLog.debug("native app rate survey played - send cta: " + ((CtaPromotion) currentCampaign).getCtaText());
                                    if (listener != null) {
                                        listener.onCtaSelected(
                                                ((CtaPromotion) currentCampaign).getCtaId(),
                                                ((CtaPromotion) currentCampaign).getCtaText(),
                                                currentCampaign.getCampaignId());
                                    }
                                } else {
                                    WalkMeLog.debug("native app rate survey didn't play - send cta cancel");
                                    if (listener != null) {
                                        listener.onCtaSelected(
                                                -1L,
                                                "abbi://cancel",
                                                currentCampaign.getCampaignId());
                                    }
                                }
                            }
                        });
                    } else {
                        // A failed review request is only logged; the listener gets no callback.
                        WalkMeLog.error("failed to play native in app rate " + task.getException());
                    }
                }
            });
        } catch (Exception e) {
            WalkMeLog.error("failed to play native in app rate " + e.getMessage());
        }
    }
}
