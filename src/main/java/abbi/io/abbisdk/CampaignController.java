/*
 * Runs one on-screen promotion: start() subscribes to back-button and stop-campaign bus events and
 * builds the slide views on the main thread, and destroy() hides them, detaches the listener and
 * broadcasts that the promotion is gone. In between, the slide views report CTA shows, hides and
 * selections back through the three callback interfaces, and these are turned into tracking calls
 * or forwarded to the CampaignListener as CTA clicks. Because destroy() sets the listener to null,
 * any CTA or completion callback that arrives afterwards is ignored.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import app.promo.CompletionListener;

import java.util.List;

public class CampaignController implements ActionHost.StepActionListener, EventBus.BusListener, CompletionListener {

    /**
     * Callbacks to the code that owns the campaign; every call site checks for null, so a
     * controller may have no listener.
     */
    public interface CampaignListener {
        void onCtaClicked(Campaign campaign, String uri, long actionId);

        void onStart();

        void onDismiss();
    }

    public Campaign promotion;
    public List<PromotionBaseView> slides;
    public CampaignListener listener;
    /**
     * When true, destroy() hands accessibility focus back to the content under each slide.
     */
    public boolean accessible;

    public CampaignController(Campaign campaign, CampaignListener listener, boolean accessible) {
        this.promotion = campaign;
        this.listener = listener;
        this.accessible = accessible;
    }

    /**
     * The listener's onStart() runs right away, before the posted slide creation, because post()
     * always queues the runnable instead of running it inline.
     */
    public void start() {
        EventBus.getInstance().register(this, "walkme.sdk.BACK_BUTTON_PRESSED", "walkme.sdk.BUS_KEY_STOP_CAMPAIGN");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the factory throws, slides stays null, and destroy() and releaseSlides()
                    // then do nothing with slides.
                    slides = PromotionFactory.createPromotionViews(promotion, CampaignController.this, CampaignController.this);
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });
        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * Slide teardown is posted to the main thread, but the listener is cleared, the bus
     * registration is dropped and the broadcast is sent at once, so these happen before the slides
     * are hidden.
     */
    public void destroy() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (slides != null) {
                    for (PromotionBaseView slide : slides) {
                        try {
                            if (accessible) {
                                // Assumes the slide is attached to a ViewGroup; if it is not, the
                                // cast fails and the catch below logs it, but the slide is still
                                // hidden.
                                View firstChild = ((ViewGroup) slide.getParent()).getChildAt(0);
                                firstChild.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                                // The focus event waits 300 so that it is sent after the slide has
                                // been hidden and removed.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Set the focus on the requested view

                                            firstChild.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                                        } catch (Exception e) {
                                            Logger.error("failed to sendAccessibilityEvent " + e.getMessage());
                                        }
                                    }
                                }, 300);
                            }
                        } catch (Exception e) {
                            Logger.error("failed to setImportantForAccessibility " + e.getMessage());
                        }
                        slide.hide();
                    }
                    // Clearing and nulling the list makes a second destroy() or releaseSlides() a
                    // no-op for slides.
                    slides.clear();
                    slides = null;
                }
            }
        });
        listener = null;
        EventBus.getInstance().unregister(this);

        Bundle bundle = new Bundle();
        bundle.putString("promotion_id", promotion.getId());
        EventBus.getInstance().broadcast("walkme.sdk.PROMOTION_DESTROYED", bundle);
    }

    @Override
    public void onCtaShown(int slideIndex, Integer actionType, int endType) {
        try {
            // Shown CTAs are tracked as step events and hidden ones as step actions, keyed by the
            // campaign and the slide index.
            CampaignManager.getInstance().trackStepEvent(promotion, slideIndex, actionType, endType);
        } catch (Exception e) {
            Logger.error("failed to send slide clicked " + e);
        }
    }

    @Override
    public void onCtaHidden(int slideIndex, Integer actionType, int endType) {
        try {
            CampaignManager.getInstance().trackStepAction(promotion, slideIndex, actionType, endType);
        } catch (Exception e) {
            Logger.error("failed to send transfer slide" + e);
        }
    }

    @Override
    public void onComplete() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onBroadcast(String event, Bundle data) {
        try {
            Logger.debug("onBroadcastEvent() called with key: %s", event);
            // A back press or stop request closes the promotion as a cancel CTA with id -1, unless
            // the campaign is persistent, in which case both events are ignored.
            if ((event.equals("walkme.sdk.BUS_KEY_STOP_CAMPAIGN") || event.equals("walkme.sdk.BACK_BUTTON_PRESSED"))
                && !promotion.isPersistent()) {
                dispatchCta(-1L, "abbi://cancel");
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onCtaSelected(long actionId, String actionUrl, String text) {
        dispatchCta(actionId, actionUrl);
    }

    @Override
    public void onCtaBound(ActionHost actionHost) {
        dispatchCta(actionHost.getCtaId(), actionHost.getCta());
    }

    /**
     * A null URL is not forwarded, and any exception thrown by the listener is caught here so that
     * it does not reach the slide views.
     */
    public void dispatchCta(long actionId, String actionUrl) {
        try {
            if (listener != null && actionUrl != null) {
                listener.onCtaClicked(promotion, actionUrl, actionId);
            }
        } catch (Exception e) {

        }
    }

    public void releaseSlides() {
        // A single try wraps the loop, so if one slide throws, the slides after it are not
        // notified.
        try {
            if (slides != null) {
                for (PromotionBaseView slide : slides) {
                    slide.onAnimatedOut();
                }
            }
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }
    }
}
