/*
 * Decides which campaign to show and drives its display, as a process-wide singleton. Bus
 * broadcasts and a self-reposting decide loop both run on eventDispatcher. Each decide2 pass works
 * through a fixed priority order: a triggered id, the data-fetch gate, static campaigns, a queued
 * walkthrough, a running walkthrough, a pending re-decision, a scheduled campaign, and finally the
 * shown-campaigns list. Non-walkthrough campaigns are drawn by showPromotion, which keeps one
 * launcher slot and one promotion slot. Walkthroughs run through a WalkthroughPlayer whose
 * callbacks come back into this class. The fields currentCampaign, the pending* fields,
 * drawingPromotion and walkthroughPlayer are shared by the dispatcher, main-thread handlers and
 * executor tasks.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import app.promo.ActionHost;
import app.promo.AppDefinition;
import app.promo.CampaignCache;
import app.promo.CampaignService;
import app.promo.DraggableElement;
import app.promo.FlowStateHolder;
import app.promo.HighlightOverlay;
import app.promo.MessageType;
import app.promo.PromoManager;
import app.promo.PromotionAction;
import app.promo.SdkDataManager;
import app.promo.TaskExecutors;
import app.promo.TranslationManager;
import app.promo.ViewTarget;
import app.promo.WorkerThread;

import promotion.Campaign;
import promotion.CampaignEnums.LaunchType;
import promotion.CampaignEnums.StepEvent;

import event.CampaignEvent;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CampaignManager implements BusProvider.BroadcastListener, WalkthroughPlayer.PlaybackListener, CampaignController.CampaignListener {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly constructed manager.
     */
    public static volatile CampaignManager instance;
    public static final Object instanceLock = new Object();

    /**
     * Id handed to triggerCampaign at the start of the next decide2 pass, and cleared there
     * whatever the result, so each trigger is tried once.
     */
    public String pendingTriggerId;
    /**
     * Set by setPendingCampaign and cleared by decide2 once showScheduledCampaign starts it, or by
     * showScheduledCampaign itself when the lookup throws.
     */
    public String pendingCampaignId;
    /**
     * Launch type for the pending campaign; showScheduledCampaign does nothing while it is null.
     */
    public LaunchType triggerType;
    /**
     * Id of the last campaign shown by the evaluation loop in showStaticCampaigns; while a
     * launcher runs it is re-evaluated to decide whether to tear the launcher down.
     */
    public String lastStaticCampaignId = "";
    /**
     * Non-null while a walkthrough is playing; decide2 makes no new decisions while it is set.
     * Cleared by dismissCurrent and by runPostActions when the finished campaign owns it.
     */
    public WalkthroughPlayer walkthroughPlayer;
    /**
     * Last non-launcher campaign passed to showCampaign or started as a walkthrough; used to
     * reshow after returning to the foreground and cleared by dismissCurrent or by a CTA on a
     * non-draggable campaign.
     */
    public Campaign currentCampaign;
    public String extraParamA = "";
    /**
     * Non-null while the decide loop is active; RescheduleRunnable reposts only while this is set,
     * so clearing it ends the loop after the current pass.
     */
    public Runnable repostRunnable = null;
    /**
     * Id of the launcher recorded by markCampaignShown; a match there suppresses a second
     * impression, and decide2 re-evaluates it when decidePending is set.
     */
    public String activeCampaignId = null;
    /**
     * Walkthrough queued by startWalkthrough when a promotion runner was on screen; decide2 starts
     * it on a later pass once promotionRunner is null.
     */
    public ActionHost pendingPromotion;
    public String decisionTag;
    /**
     * Step to start the next walkthrough at; null or negative makes startWalkthrough begin
     * normally.
     */
    public Integer pendingStepIndex = null;

    /**
     * Starts true so decide2 stops right after trigger handling until the data-fetched broadcast
     * clears it; nothing sets it back to true.
     */
    public final AtomicBoolean dataFetchPending = new AtomicBoolean(true);
    /**
     * Controller for the single non-launcher campaign on screen; showPromotion destroys the old
     * one before assigning a new one.
     */
    public CampaignController promotionRunner;
    /**
     * Separate slot so a launcher can stay up while other promotions come and go in
     * promotionRunner.
     */
    public CampaignController launcherRunner;
    /**
     * Set by presentStaticCampaigns just before it shows a campaign; while true
     * presentStaticCampaigns presents nothing more. Cleared by dismissCurrent, a real screen
     * change, or a CTA click.
     */
    public boolean drawingPromotion = false;
    /**
     * Set on a configuration change with no walkthrough; the next decide2 pass re-evaluates the
     * launcher instead of running the normal flow. While true, showPromotion skips impression and
     * seen bookkeeping.
     */
    public boolean decidePending = false;


    /**
     * Worker that runs broadcast handling and the decide loop, instead of the thread that sent the
     * broadcast.
     */
    public final WorkerThread eventDispatcher;

    public CampaignManager() {
        registerBusListeners();
        eventDispatcher = new WorkerThread("PPD");
    }

    /**
     * Lazily creates the singleton; the second null check inside the lock stops two racing threads
     * from each building a manager.
     */
    public static CampaignManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new CampaignManager();
                }
            }
        }
        return instance;
    }

    public final boolean hasPendingCampaignId() {
        return !TextUtils.isEmpty(pendingCampaignId);
    }

    /**
     * Synchronized so two callers cannot both see null and start two loops. The first decide2 runs
     * as soon as the dispatcher takes the runnable, then about every second.
     */
    synchronized public void scheduleRepost() {
        if (repostRunnable == null) {
            repostRunnable = new RescheduleRunnable();
            eventDispatcher.post(repostRunnable);
        }
    }

    /**
     * Clearing the field stops a RescheduleRunnable that is already running from reposting itself;
     * cancelAll is then called on the dispatcher for work already queued.
     */
    public void stopRepost() {
        repostRunnable = null;
        eventDispatcher.cancelAll();
    }

    public void cancelRepost() {
        stopRepost();
    }

    /**
     * For a walkthrough with a live player, finds the current and previous steps' positions in the
     * campaign's step list (indexOf gives -1 when a step is absent). Otherwise both indices stay
     * null. All arguments are passed through to the slide-changed event.
     */
    public void trackStepEvent(Campaign campaign, int fromStep, int toStep, int postion) {
        Integer indexTo = null;
        Integer indexFrom = null;
        if (campaign.isWalkthrough()) {
            ActionHost mWalkthrough = (ActionHost) campaign;
            if (walkthroughPlayer != null) {
                indexTo = mWalkthrough.getSteps().indexOf(walkthroughPlayer.getCurrentStep());
                indexFrom = mWalkthrough.getSteps().indexOf(walkthroughPlayer.getPrevStep());
            }
        }

        AnalyticsEvents.sendSlideChanged(campaign, indexTo, indexFrom, fromStep, toStep, postion);
    }

    /**
     * Same index lookup as trackStepEvent, but reports a slide impression with the last slide
     * number.
     */
    public void trackStepAction(Campaign campaign, int fromStep, int toStep, int lastSlide) {
        Integer indexTo = null;
        Integer indexFrom = null;
        if (campaign.isWalkthrough()) {
            ActionHost mWalkthrough = (ActionHost) campaign;
            if (walkthroughPlayer != null) {
                indexTo = mWalkthrough.getSteps().indexOf(walkthroughPlayer.getCurrentStep());
                indexFrom = mWalkthrough.getSteps().indexOf(walkthroughPlayer.getPrevStep());
            }
        }

        AnalyticsEvents.sendSlideImpression(campaign, indexTo, indexFrom, fromStep, toStep, lastSlide);
    }

    /**
     * Subscribes to the five bus keys that onBroadcast switches on; any other key reaching it only
     * logs.
     */
    public final void registerBusListeners() {
        BusProvider.getInstance().register(this,
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.SCREEN_CHANGED",
                "walkme.sdk.PROMOTION_CALL_DISMISS",
                "walkme.sdk.IS_APP_FOREGROUND");
    }

    @Override
    public void onBroadcast(final String key, final Bundle extras) {
        eventDispatcher.post(new Runnable() {
            @Override
            public void run() {
                SdkLog.debug("onBroadcastEvent() run() = called with key: %s", key);
                switch (key) {
                    case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                        SdkLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");
                        // With a walkthrough, its runner is destroyed and the current step
                        // replayed so it is redrawn for the new configuration. Without one,
                        // decidePending makes the next decide2 pass re-evaluate the launcher.
                        if (walkthroughPlayer != null) {
                            try {
                                stopPromotionRunner();
                                walkthroughPlayer.replayStep();

                            } catch (Exception e) {
                                SdkLog.error("Walkthrough player config " + e.getMessage());
                            }
                        } else {
                            CampaignManager.this.decidePending = true;
                            CampaignManager.this.stopPromotionRunner();
                        }
                        break;
                    case "walkme.sdk.DATA_FETCHED":
                        // Opens the data gate in decide2.
                        CampaignManager.this.dataFetchPending.set(false);
                        break;

                    case "walkme.sdk.SCREEN_CHANGED":
                        SdkLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_SCREEN_CHANGED");
                        Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
                        // A null activity counts as a real screen change; an activity that is only
                        // being recreated for a configuration change keeps its promotion, because
                        // that case goes through the configuration branch. The launcher is stopped
                        // on every screen change.
                        if (CampaignManager.this.promotionRunner != null && (currentActivity == null || !currentActivity.isChangingConfigurations())) {
                            CampaignManager.this.promotionRunner.releaseSlides();
                            CampaignManager.this.stopPromotionRunner();
                            CampaignManager.this.drawingPromotion = false;
                        }
                        if (CampaignManager.this.launcherRunner != null) {
                            CampaignManager.this.stopLauncherRunner();
                        }
                        break;

                    case "walkme.sdk.PROMOTION_CALL_DISMISS":
                        CampaignManager.this.dismissCurrent();
                        break;

                    case "walkme.sdk.IS_APP_FOREGROUND":
                        // A missing extra counts as foreground; a background event does nothing.
                        boolean inForeground = extras.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                        if (inForeground) {
                            if (CampaignManager.this.walkthroughPlayer != null) {
                                CampaignManager.this.stopPromotionRunner();
                                try {
                                   CampaignManager.this.walkthroughPlayer.replayStep();
                                } catch (Exception e) {
                                    SdkLog.error("Walkthrough player foreground " + e.getMessage());
                                }

                            } else {
                                // Reshows only a non-walkthrough campaign; showPromotion counts
                                // this as a new display unless decidePending is set.
                                if (CampaignManager.this.currentCampaign != null && !CampaignManager.this.currentCampaign.isWalkthrough())
                                    CampaignManager.this.showPromotion(CampaignManager.this.currentCampaign);
                            }
                        }
                        break;
                    default:
                        SdkLog.debug("onBroadcastEvent() called with event: Events.DEFAULT");

                }
            }
        });

    }

    /**
     * Returns true only when a new player was created and started. With a promotion runner up, it
     * dismisses everything, queues the walkthrough in pendingPromotion and returns false. With a
     * player already present, it returns false and changes nothing. Example: withStepIndex 2 calls
     * startWalkThroughAt(promotion, 2); null or -1 calls startWalkThrough.
     */
    public boolean startWalkthrough(final ActionHost promotion, Integer withStepIndex) {
        try {
            if (promotionRunner != null) {
                dismissCurrent();
                pendingPromotion = promotion;
                return false;
            }

            if (walkthroughPlayer == null) {
                walkthroughPlayer = new WalkthroughPlayer(this);
                if (withStepIndex != null && withStepIndex >= 0) {
                    walkthroughPlayer.startWalkThroughAt(promotion, withStepIndex);
                } else {
                    walkthroughPlayer.startWalkThrough(promotion);
                }
                currentCampaign = promotion;
                return true;
            }
        } catch (Exception ex) {
            SdkLog.error(" failed to start at step : " +
                    withStepIndex + " with error: " + ex.getMessage());
            return false;
        }
        return false;
    }

    /**
     * The listener is dropped without notice when no walkthrough is running.
     */
    public void setWalkthroughListener(WalkthroughPlayer.PlaybackListener listener) {
        if (walkthroughPlayer != null) {
            walkthroughPlayer.addListener(listener);
        }
    }

    /**
     * Calls advance on the running player, if any; no effect when no walkthrough is active.
     */
    public void pauseWalkthrough() {
        if (walkthroughPlayer != null) {
            walkthroughPlayer.advance();
        }

    }

    /**
     * Order matters: dismissCurrent tears down the promotion and player before the service
     * destroys campaigns, then the launcher goes. Failures are only logged.
     */
    public void destroyAllCampaigns() {
        try {
            dismissCurrent();
            CampaignService.getInstance().destroyAll();
            activeCampaignId = null;
            stopLauncherRunner();
        } catch (Exception e) {
            SdkLog.error("failed to destroyAllCampaigns " + e.getMessage());
        }

    }

    /**
     * Only the close CTA with a launcher up clears the stored value and PromoManager's current
     * campaign, forgets activeCampaignId and destroys the launcher; other CTAs leave the launcher
     * showing. A null cta throws and is logged.
     */
    public final void dismissLauncherOnClose(String cta, Campaign campaign) {
        try {
            if (launcherRunner != null && cta.equals("abbi://close")) {
                PromoManager.getInstance().clearValue(campaign.getId());
                PromoManager.getInstance().clearCurrent();
                activeCampaignId = null;
                stopLauncherRunner();
            }
        } catch (Exception e) {
            SdkLog.error("Can't check If Need To Dismiss Launcher, error is: " + e.getMessage());
        }
    }

    @Override
    public void onCtaClicked(final Campaign campaign,
                             final String cta,
                             final long delay) {


        // A draggable element keeps currentCampaign and drawingPromotion; any other campaign
        // clears them at once, before ClickActionHandler calls back.
        if (!(campaign instanceof DraggableElement)) {
            drawingPromotion = false;
            currentCampaign = null;
        }
        // ClickActionHandler picks one of the four callbacks below, according to the CTA.
        ClickActionHandler.handleClick(delay, cta, campaign, new ClickActionHandler.ClickCallback() {
            @Override
            public void onClickHandled(String actionUrl) {
                try {
                    // The step click is sent before dismissCurrent, which would otherwise have
                    // nulled walkthroughPlayer.
                    if (campaign.isWalkthrough() && walkthroughPlayer != null) {
                        ActionHost mWalkThrough = (ActionHost) campaign;
                        AnalyticsEvents.sendStepClick(mWalkThrough,
                                walkthroughPlayer.getCurrentStep(),
                                walkthroughPlayer.getPrevStep(), 0);
                    }
                } catch (Exception e) {
                    SdkLog.error("Failed to send Step Clk " + e.getMessage());
                }
                //Clicked on CTA - destroy the current campaign

                if (launcherRunner != null && campaign.isLauncher()) {
                    dismissLauncherOnClose(actionUrl, campaign);

                } else {
                    dismissCurrent();
                }

                AnalyticsEvents.sendPromoClickWithCta(campaign, delay, actionUrl);
                // For non-persistent campaigns, the never and maybe CTAs reset the stored
                // timestamp for the campaign id.
                if (!campaign.getState().isPersistent()) {

                    if (actionUrl.equals("abbi://never") || actionUrl.equals("abbi://maybe")) {
                        PromoManager.getInstance().resetTimestamp(campaign.getId());
                    }

                }
                // The listener is checked here and again inside notifyCampaignListener on its own
                // thread.
                if (SdkCredentials.getLoginListener() != null) {
                    CampaignManager.this.notifyCampaignListener(campaign.getId());
                }
            }

            @Override
            public void onPromotionLinked(String actionUrl) {
                // Unlike onClickHandled, only the promotion runner is destroyed here; the
                // walkthrough player and the launcher stay as they are.
                try {
                    if (campaign.isWalkthrough() && walkthroughPlayer != null) {
                        ActionHost mWalkThrough = (ActionHost) campaign;
                        AnalyticsEvents.sendStepClick(mWalkThrough,
                                walkthroughPlayer.getCurrentStep(),
                                walkthroughPlayer.getPrevStep(), 0);
                    }
                } catch (Exception e) {
                    SdkLog.error("Failed to send Step Clk " + e.getMessage());
                }

                AnalyticsEvents.sendPromoClickWithCta(campaign, delay, actionUrl);
                stopPromotionRunner();
                if (SdkCredentials.getLoginListener() != null) {
                    CampaignManager.this.notifyCampaignListener(campaign.getId());
                }
            }

            @Override
            public void onStep(long delay, String ctaName) {
                // Here delay is the callback's own argument, which shadows the outer one. The
                // analytics flag is 1 when the current step's state is dismissable; analytics
                // errors are ignored so the runner teardown and advance still happen.
                if (campaign.isWalkthrough()) {

                    try {
                        if (walkthroughPlayer != null) {
                            ActionHost promotion = (ActionHost) campaign;
                            Step step = walkthroughPlayer.getCurrentStep();
                            if (step != null) {
                                boolean isAction = step.getState().isDismissable();
                                AnalyticsEvents.sendStepClickDetails(promotion,
                                        step, walkthroughPlayer.getPrevStep(),
                                        isAction ? 1 : 0, delay, ctaName);
                            }
                        }
                    } catch (Exception e) {
                        //non fatal
                    }
                    stopPromotionRunner();
                    if (walkthroughPlayer != null) {
                        walkthroughPlayer.advance();
                    }
                }
            }

            @Override
            public void onStepPrevious(long delay, String ctaName) {
                // Mirrors onStep, but always reports the action flag as 0 and moves the player
                // back one step.
                if (campaign.isWalkthrough()) {
                    try {
                        if (walkthroughPlayer != null) {
                            AnalyticsEvents.sendStepClickDetails((ActionHost) campaign,
                                    walkthroughPlayer.getCurrentStep(),
                                    walkthroughPlayer.getPrevStep(), 0, delay, ctaName);
                        }
                    } catch (Exception e) {
                        //non fatal
                    }
                    stopPromotionRunner();
                    if (walkthroughPlayer != null) {
                        walkthroughPlayer.stepBack();
                    }
                }
            }
        });
    }

    public void runPostActions(final Campaign campaign) {
        // After 500 ms, every action of type post_action whose action is SAFE_START and whose CTA
        // is non-null goes to handlePostAction, in list order. The campaign's walkthrough player
        // is then dropped, so decide2 stops blocking on it.
        TaskExecutors.executeDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (campaign != null) {

                        for (int i = 0; i < campaign.getActions().size(); i++) {
                            PromotionAction mAction = campaign.getActions().get(i);
                            if (mAction.getType() != null &&
                                    mAction.getType().equals("post_action")) {
                                String id = campaign.getId();
                                String action = mAction.getAction();
                                if (action != null) {
                                    if (action.equals("SAFE_START")) {
                                        String postCta = mAction.getCta();
                                        SdkLog.info("Campaign %s has post action CTA %s", id, postCta);
                                        if (postCta != null) {
                                            handlePostAction(postCta, campaign);
                                        }
                                    }
                                }
                            }
                        }

                        try {
                            // Compares ids so a different walkthrough started during the 500 ms
                            // delay is not cleared.
                            if (walkthroughPlayer != null && campaign.isWalkthrough() && campaign.getId().equals(walkthroughPlayer.getPromotionId())) {
                                walkthroughPlayer = null;
                            }
                        } catch (Exception e) {
                            //non fatal
                            SdkLog.error("Walkthrough player finish " + e.getMessage());
                        }

                    }

                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
            }
        }, 500);
    }

    /**
     * Fires onCampaignDismissed only when a promo value is stored for the id; a missing value sends
     * nothing.
     */
    public final void notifyCampaignListener(final String campaingId) {
        // Runs on a parallel executor, so the caller returns at once. The timestamp is sent as its
        // string form, and the message type name is null when the campaign or its type is missing.
        // Counters and properties are copied into new maps, so the event keeps a snapshot.
        TaskExecutors.executeParallel(new Runnable() {

            @Override
            public void run() {
                try {
                    SdkFacade.CampaignListener loginListener = SdkCredentials.getLoginListener();
                    if (loginListener != null) {
                        JSONObject userData = UserData.getInstance().toJson();
                        Object campaignValue = PromoManager.getInstance().getPromoValue(campaingId);
                        if (campaignValue != null) {
                            Campaign mCampaign = PromoManager.getInstance().getCampaign(campaingId);

                            CampaignEvent campaignEvent = new CampaignEvent(userData,
                                    PromoManager.getInstance().getPromoValue(campaingId),
                                    String.valueOf(PromoManager.getInstance().getPromoTimestamp(campaingId)),
                                    campaingId,
                                    mCampaign != null && mCampaign.getMessageType() != null
                                            ? mCampaign.getMessageType().displayName()
                                            : null,
                                    new HashMap<>(UserData.getInstance().getSessionData().getCounters()),
                                    new HashMap<>(UserData.getInstance().getSessionData().getProperties()),
                                    PromotionEvaluator.getInstance().getFilterExpression(campaingId));

                            loginListener.onCampaignDismissed(campaignEvent);
                        }
                    }
                } catch (Exception e) {
                    SdkLog.error("failed to call to CampaignListener " + e.getMessage());

                }
            }
        });
    }

    public void handlePostAction(String cta, Campaign mCampaign) {
        // A promotion CTA dismisses the current campaign, then links the next one only when the
        // campaign has a message type; with none, it dismisses and links nothing. A safe-start CTA
        // always uses the SWT type name, whatever the campaign's own type. Any other CTA is
        // ignored.
        if (ClickActionHandler.isPromotion(cta)) {
            // dismiss current promo
            dismissCurrent();
            MessageType messageType = mCampaign.getMessageType();
            String campaignType = null;
            if (messageType != null) {
                campaignType = messageType.displayName();
                ClickActionHandler.handleLinkedPromotion(cta,
                        LaunchType.CONNECT_TO_CAMPAIGN,
                        mCampaign.getId(),
                        campaignType);
            }

        } else if (ClickActionHandler.isSafeStart(cta)) {
            // dismiss current promo
            dismissCurrent();
            String eventType = MessageType.SWT.displayName();
            ClickActionHandler.handlePendingPromotion(cta,
                    LaunchType.CONNECT_TO_CAMPAIGN,
                    mCampaign.getId(),
                    eventType);
        }
    }

    /**
     * Nothing happens at walkthrough start; impressions and display counts are handled in
     * onStepStarted and onWalkThroughStarted.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onStepPlayed(ActionHost promotion) {
        SdkLog.infoWithSource(SdkLog.LogCategory.SWT, "Trying to play promotion: " +
                promotion.getId() + ", step: " + promotion.getStepLabel());

    }

    /**
     * markCampaignShown sends at most one impression per active launcher or unfinished
     * walkthrough. Outside overlay state, the shown event fires, and the display is counted only
     * while the session is live.
     */
    @Override
    public void onStepStarted(ActionHost promotion) {
        markCampaignShown(promotion);
        if (!FlowStateHolder.getInstance().isOverlayState()) {
            sendCampaignEvent(promotion);
            AppDefinition mSession = UserData.getInstance().getCurrentSession();
            if (mSession != null && !mSession.isSessionEnded()) {
                AnalyticsEvents.incrementDisplayCount(promotion);
            }
        }
    }

    @Override
    public void onWalkThroughStarted(ActionHost promotion) {
        AppDefinition mSession = UserData.getInstance().getCurrentSession();
        // Counts the display here only when the session has ended; onStepStarted counts it
        // for a live session, so each display is counted once.
        if (mSession != null && !FlowStateHolder.getInstance().isOverlayState()
                && mSession.isSessionEnded()) {
            AnalyticsEvents.incrementDisplayCount(promotion);
        }

    }

    @Override
    public void onStepEnded(ActionHost promotion) {
        // Ending a step dismisses the runner and the player too, except in overlay state.
        if (!FlowStateHolder.getInstance().isOverlayState()) {
            dismissCurrent();
        }
    }

    @Override
    public void onStepExited(ActionHost promotion, Step currentStep) {
    }

    public void clearPendingPromotion() {
        pendingPromotion = null;
    }

    /**
     * Called when the runner reports a dismissal: the runner is dropped, and if a walkthrough is
     * still active with a visible activity, its current step is drawn again.
     */
    @Override
    public void onDismiss() {
        stopPromotionRunner();


        if (walkthroughPlayer != null && ActivityTracker.getInstance().getCurrentActivity() != null) {
            walkthroughPlayer.replayStep();
        }
    }

    @Override
    public void onStepDisplayed(ActionHost promotion, String campaignAction) {
        try {
            if (!FlowStateHolder.getInstance().isOverlayState()) {
                notifyCampaignListener(promotion.getId());
                if (!TextUtils.isEmpty(campaignAction)) {
                    handlePostAction(campaignAction, promotion);
                } else {
                    runPostActions(promotion);
                }
            }
        } catch (Exception e) {
            SdkLog.errorWithSource(SdkLog.LogCategory.SWT, "Failed to handle post actions: " + e.getLocalizedMessage());
        }
        AnalyticsEvents.sendPromoClick(promotion, "abbi://ok");

    }

    @Override
    public void onStepTransition(final ActionHost promotion, Step currentStep, final Step nextStep, final ViewTarget wmid) {
        if (wmid != null) {
            if (nextStep.isAutomationActive()) {
                nextStep.getState().recordStepEvent(StepEvent.AUTOMATE_STEP);
                schedulePlayStep(promotion, nextStep, wmid);
            } else {
                if (wmid.isShownOnScreen()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playStepOf(promotion, wmid);
                        }
                    }, 300);
                } else if (wmid.getView() != null) {
                    playStepAtView(promotion, wmid);
                } else {
                    SdkLog.errorWithSource(SdkLog.LogCategory.SWT, "onMoveFromStepToStepWithElement(): failed to play step !!!");
                }
            }

            // Incremented even when drawing failed or was only scheduled; a step state at index 3
            // becomes 4.
            nextStep.getState().setStepIndex(nextStep.getState().getStepIndex() + 1);

            AnalyticsEvents.sendStepImpression(promotion, nextStep, currentStep);
        } else if (nextStep.getStepType() == 2) {
            AnalyticsEvents.sendStepImpression(promotion, nextStep, currentStep);
            showPromotion(promotion);
        }
    }

    /**
     * A paused step is not scheduled at all; otherwise StepRunnable runs on the main thread after
     * the step's own delay.
     */
    public final void schedulePlayStep(final ActionHost promotion, final Step nextStep, final ViewTarget wmid) {
        if (!nextStep.isPaused()) {
            Handler delayHandler = new Handler(Looper.getMainLooper());
            StepRunnable hostRun = new StepRunnable(this, wmid, nextStep, promotion);
            delayHandler.postDelayed(hostRun, nextStep.getDelay());
        }
    }

    /**
     * Highlights only the rectangle of the target view given by the web element frame. Without a
     * description, frame, activity or view, the campaign is still shown, just without an overlay.
     * If anything throws, the error is logged and nothing is shown.
     */
    public final void playStepOf(ActionHost promotion, ViewTarget wmid) {
        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            WMElementDescription desc = wmid.getTargetInfo().getDescription();
            if (desc != null) {
                promotion.setElementDescription(desc);
                ElementDescription elementDescription = desc.getWebElemDesc();
                if (elementDescription != null) {
                    if (activity != null && wmid.getView() != null) {
                        HighlightOverlay highlightOverlay = new HighlightOverlay(activity,
                                wmid.getView(), elementDescription.getFrame());
                        promotion.setHighlightOverlay(highlightOverlay);
                    }
                }
            }
            showPromotion(promotion);
        } catch (Exception exp) {
            SdkLog.error(exp.toString());
        }
    }

    /**
     * Highlights the whole target view; the description is set on the promotion even when it is
     * null.
     */
    public final void playStepAtView(ActionHost promotion, ViewTarget wmid) {
        try {
            View view = wmid.getView();
            WMElementDescription desc = wmid.getTargetInfo().getDescription();
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            if (activity != null && view != null) {
                HighlightOverlay highlightOverlay = new HighlightOverlay(activity, view);
                promotion.setHighlightOverlay(highlightOverlay);
            }
            promotion.setElementDescription(desc);
            showPromotion(promotion);
        } catch (Exception exp) {
            SdkLog.error(exp.toString());
        }
    }

    /**
     * Loads the campaign's language, then records SELECTED_STEP on the step at pendingStepIndex,
     * using an indexed or a positional lookup. It returns true whether or not startWalkthrough
     * started anything. The index comes from the field, so it also applies to walkthroughs started
     * from presentStaticCampaigns.
     */
    public final boolean startPromotionStep(ActionHost promotion) {
        String languageCode = SdkDataManager.getInstance().getContextId(promotion.getId());
        if (languageCode != null) {
            TranslationManager.getInstance().loadLanguage(languageCode);
        }

        if (pendingStepIndex != null && pendingStepIndex >= 0) {
            Campaign step = promotion.isIndexed() ? promotion.getIndexedStep(pendingStepIndex)
                    : promotion.getStepAtIndex(pendingStepIndex);
            if (step != null) {
                step.getState().recordStepEvent(StepEvent.SELECTED_STEP);
            }
        }

        startWalkthrough(promotion, pendingStepIndex);
        return true;
    }

    public void setPendingCampaign(String id,
                                   LaunchType triggerType,
                                   String extraParamA,
                                   String decisionTag,
                                   Integer pendingIndex) {

        // Only stores the request; the next decide2 pass acts on it through showScheduledCampaign.
        this.pendingCampaignId = id;
        this.triggerType = triggerType;
        this.extraParamA = extraParamA;
        this.decisionTag = decisionTag;
        this.pendingStepIndex = pendingIndex;

        // An API trigger first reports the campaign now showing, if it is not a walkthrough, as
        // cancelled; the -1 stands in the delay argument.
        if (triggerType == LaunchType.TRIGGER_API) {
            Campaign campaign = currentCampaign;
            if (currentCampaign != null && !campaign.isWalkthrough()) {
                AnalyticsEvents.sendPromoClickWithCta(campaign, -1, "abbi://cancel");
            }
        }
        // Clearing promotionRunner here lets decide2 reach the scheduled-campaign step.
        dismissCurrent();
    }

    /**
     * Runs on every decide loop tick, and each branch that returns ends this pass.
     */
    public final void decide2() {
        if (!TextUtils.isEmpty(pendingTriggerId)) {
            // True means the triggered campaign was shown, which ends this pass; false falls
            // through to the normal flow.
            boolean restricted = triggerCampaign(pendingTriggerId);
            pendingTriggerId = null;
            if (restricted) {
                return;
            }
        }

        if (dataFetchPending.get()) {
            SdkLog.verbose("decide() stopped. data wasn't fetched yet.");
            return;
        }

        // Runs on every pass once data has been fetched, before the queued and running walkthrough
        // checks.
        showStaticCampaigns();

        // A queued walkthrough wins once no promotion is on screen. Because startPromotionStep
        // returns true, it is cleared after a single attempt.
        if (pendingPromotion != null && promotionRunner == null) {
            if (this.startPromotionStep(pendingPromotion)) {
                pendingPromotion = null;
            }
            return;
        }

        if (this.walkthroughPlayer != null) {
            try {
                SdkLog.verbose("decide() stopped. WalkThrough: " + this.walkthroughPlayer.getPromotionId() + " is running.");
            } catch (Exception e) {
                SdkLog.error("" + e.getMessage());
            }
            return;
        }

        // After a configuration change, the launcher is reshown only if its id still passes
        // evaluation, otherwise torn down. Pending campaigns are then retriggered and the flag
        // cleared.
        if (this.decidePending) {
            if (!TextUtils.isEmpty(activeCampaignId) && PromotionEvaluator.getInstance().evaluatePromotion(activeCampaignId)) {
                PromoManager.getInstance().showCurrentCampaign();
            } else {
                activeCampaignId = null;
                stopLauncherRunner();
            }
            PromoManager.getInstance().triggerPending();
            decidePending = false;
            return;
        }

        // Fields are cleared only on success, so a scheduled campaign that cannot start yet is
        // retried each tick; for example, a null triggerType returns false every time.
        if (this.promotionRunner == null && hasPendingCampaignId()) {
            boolean started = this.showScheduledCampaign();
            if (started) {
                pendingCampaignId = null;
                pendingStepIndex = null;
                return;
            }
        }

        if (promotionRunner == null) {
            this.presentStaticCampaigns();
        }
    }

    /**
     * Looks the id up in PromoManager, or in overlay state by name in CampaignCache, which
     * replaces that result. The extra parameter and decision tag are copied onto the campaign
     * state before it is shown. An exception clears the pending fields so the next tick does not
     * retry.
     */
    public final boolean showScheduledCampaign() {
        Campaign campaign = null;
        try {
            if (!TextUtils.isEmpty(pendingCampaignId)) {
                campaign = PromoManager.getInstance().getCampaign(pendingCampaignId);
                if (FlowStateHolder.getInstance().isOverlayState()) {
                    campaign = CampaignCache.getInstance().findCampaignByName(pendingCampaignId);
                }

                if (campaign != null && triggerType != null) {
                    campaign.getState().setExtraParamA(extraParamA);
                    campaign.getState().setDecisionTag(decisionTag);
                    return CampaignManager.this.showCampaign(campaign, triggerType);
                }
            }
        } catch (Exception e) {
            SdkLog.error("Error: " + e.getMessage());
            pendingCampaignId = null;
            drawingPromotion = false;
            pendingStepIndex = null;
        }

        return false;
    }

    /**
     * Returns showCampaign's result; an unknown id logs and returns false, and the caller clears
     * pendingTriggerId.
     */
    public final boolean triggerCampaign(String triggerId) {
        try {
            if (!TextUtils.isEmpty(triggerId)) {
                Campaign campaign = PromoManager.getInstance().getCampaign(triggerId);
                if (campaign != null) {
                    SdkLog.info("Campaign " + triggerId + " was triggered");
                    return CampaignManager.this.showCampaign(campaign, LaunchType.TRIGGER_API);
                } else {
                    SdkLog.error("DEMO_SDK | Error | Can't show campaign with id " +
                            triggerId + " because campaign does not exist");
                }
            }
        } catch (Exception e) {
            pendingTriggerId = null;
            SdkLog.error("Error: " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Accessibility is on only when the app config allows it and the user state is enabled.
     * Launchers replace launcherRunner; activity popups and all other campaigns replace
     * promotionRunner, after the old runner in that slot is destroyed. Walkthrough displays are
     * counted in onStepStarted, so here only other campaigns are marked and counted, and only when
     * decidePending is false.
     */
    public final void showPromotion(final Campaign campaign) {
        try {
            AppDefinition appDefinition = ActivityTracker.getInstance().getAppConfig();

            boolean enableAccessibility = appDefinition != null &&
                    appDefinition.isAccessibilityEnabled() &&
                    UserData.getInstance().getAccessibilityState().equals("enabled");

            if (campaign.isLauncher()) {
                stopLauncherRunner();
                launcherRunner = new CampaignController(campaign, this, enableAccessibility);
                launcherRunner.start();
            } else if (campaign.isActivityPopup()) {
                stopPromotionRunner();
                promotionRunner = new ActivityPopup(campaign, this, enableAccessibility);
                promotionRunner.start();
            } else {
                stopPromotionRunner();
                promotionRunner = new CampaignController(campaign, this, enableAccessibility);
                promotionRunner.start();
            }

            Bundle bundle = new Bundle();
            bundle.putString("walkme.sdk.PROMOTION_ID", campaign.getId());
            BusProvider.getInstance().broadcast("walkme.sdk.KEY_SHOUTOUT_STARTED", bundle);

            if (!campaign.isWalkthrough() && !decidePending) {
                markCampaignShown(campaign);
                AnalyticsEvents.incrementDisplayCount(campaign);
            }

            if (!decidePending) {
                PromoUtils.recordPromoSeen(campaign);
            }


        } catch (Exception e) {
            SdkLog.error("failed to show promotion " + e.getMessage());
        }
    }

    /**
     * Acts only when no launcher is up. Once the SDK is ready, PromoManager's current campaign is
     * reshown with its stored launch type. Before that, the first id that evaluates true is
     * removed from the list; if its campaign exists it is shown as STATIC and the loop stops. An
     * id that passes but has no campaign is removed and skipped.
     */
    public final void showStaticCampaigns() {
        try {
            List<String> ids = PromoManager.getInstance().getCampaignIds();
            // With no ids, it returns early outside overlay state; in overlay state it carries on
            // with an empty list.
            if (ids.isEmpty()) {

                if (!FlowStateHolder.getInstance().isOverlayState()) {
                    return;
                }
            }

            if (launcherRunner == null) {
                if (PromoUtils.isSdkReady()) {
                    Campaign currentCampaign = PromoManager.getInstance().getCurrentCampaign();
                    if (currentCampaign != null) {
                        showCampaign(currentCampaign, currentCampaign.getState().getLaunchType());
                    }
                } else {

                    for (String id : ids) {
                        boolean shouldShow = PromotionEvaluator.getInstance().evaluatePromotion(id);
                        if (shouldShow) {
                            PromoManager.getInstance().removeCampaignFromList(id);
                            // check if promo exists
                            Campaign campaign = PromoManager.getInstance().getCampaign(id);
                            if (campaign != null) {
                                lastStaticCampaignId = campaign.getId();
                                showCampaign(campaign, LaunchType.STATIC);
                                break;
                            }
                        }
                    }
                }
            } else if (!PromoUtils.isSdkReady()) {

                if (!PromotionEvaluator.getInstance().evaluatePromotion(lastStaticCampaignId)) {
                    activeCampaignId = null;
                    stopLauncherRunner();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Non-walkthroughs always return true. A walkthrough returns startPromotionStep's result,
     * retried from step 0 when it is false and the campaign is persistent. A launcher becomes
     * PromoManager's current campaign, while other campaigns become pending there and also
     * currentCampaign here.
     */
    public boolean showCampaign(Campaign campaign, LaunchType launchType) {
        String languageCode = SdkDataManager.getInstance().getContextId(campaign.getId());
        if (languageCode != null) {
            TranslationManager.getInstance().loadLanguage(languageCode);
        }
        campaign.getState().setLaunchType(launchType);

        if (campaign.isWalkthrough()) {
            ActionHost walkThrough = (ActionHost) campaign;
            boolean started = startPromotionStep(walkThrough);
            if (!started && campaign.getState().isPersistent()) {
                started = startWalkthrough(walkThrough, 0);
            }
            return started;

        } else {
            if (campaign.isLauncher()) {
                PromoManager.getInstance().setCurrentCampaign(campaign);
            } else {
                PromoManager.getInstance().setPendingCampaign(campaign);
                currentCampaign = campaign;
            }

            // The shown event is sent before showPromotion builds the runner, and never in overlay
            // state.
            if (!FlowStateHolder.getInstance().isOverlayState()) {
                sendCampaignEvent(campaign);
            }

            showPromotion(campaign);
            return true;
        }
    }

    /**
     * Only the first id that passes capping and evaluation is handled, and it is removed from the
     * list before any further check. The method then returns whatever happens next. Example: for a
     * list a, b where a fails capping and b passes, b is removed and shown while a stays listed.
     */
    public final void presentStaticCampaigns() {
        try {
            List<String> shownCampaigns = PromoManager.getInstance().getShownCampaigns();
            if (shownCampaigns.isEmpty()) {
                return;
            }

            for (String id : shownCampaigns) {
                // Capping state is read again for each id.
                PromotionManager.ImpressionState currentCap = PromotionManager.getInstance().getState();
                boolean isValidForCap = PromoUtils.isValidCapping(id, currentCap);
                if (!isValidForCap) {
                    SdkLog.debug("tried to present campaign " + id + " but capping is not valid");
                    continue;
                }

                boolean shouldShow = PromotionEvaluator.getInstance().evaluatePromotion(id);
                if (!shouldShow) {
                    SdkLog.debugWithSource(SdkLog.LogCategory.SEGMENTATION, "tried to present campaign " + id + " but the evaluation is false");
                    continue;
                }
                PromoManager.getInstance().removeCampaignFromList(id);
                boolean isSimulating = ActivityTracker.getInstance().isSimulating();
                // The id is already removed at this point, so when something else is on screen, or
                // simulation or drawing is in progress, the campaign is dropped, not postponed.
                if (this.promotionRunner != null
                        || isSimulating
                        || drawingPromotion) {
                    SdkLog.debug("decide() stopped. %s is set to true.",
                            "ABPromotionFragment.isRunning() || mIsKeyboardVisible = " +
                                    isSimulating + " || mIsInProcessOfDrawingPromotion = " + drawingPromotion);
                    return;
                }
                Campaign campaign = PromoManager.getInstance().getCampaign(id);
                // The timestamp is reset even when the campaign lookup then returns null.
                PromoManager.getInstance().resetTimestamp(id);

                if (campaign == null) {
                    return;
                }
                if (campaign.isWalkthrough()) {
                    ActionHost walkthrough = (ActionHost) campaign;
                    // A walkthrough starts only if it has steps and findRelevantStep finds one;
                    // either way this pass ends.
                    if (walkthrough.getStepCount() > 0) {
                        Integer step = WalkthroughPlayer.findRelevantStep(walkthrough, false);
                        if (step != null) {
                            startPromotionStep(walkthrough);
                        }
                    }
                    return;

                } else {
                    // Set before showCampaign so no further static campaign is presented until a
                    // dismissal or screen change clears it.
                    drawingPromotion = true;
                    showCampaign(campaign, LaunchType.STATIC);
                    return;
                }
            }
        } catch (Exception e) {
            SdkLog.error("tryPresentingStaticCampaigns() error: " + e.getMessage());
        }
    }

    /**
     * A walkthrough or launcher is skipped when its id equals activeCampaignId or it is finished;
     * otherwise it is marked shown, and only a launcher becomes activeCampaignId. Every other
     * campaign type always sends an impression. Exceptions are swallowed.
     */
    public final void markCampaignShown(Campaign campaign) {
        try {

            if (campaign.isWalkthrough() || campaign.isLauncher()) {
                if (campaign.getId().equals(activeCampaignId)) {
                    return;
                }


                if (!campaign.isFinished()) {
                    campaign.markShown();
                    if (campaign.isLauncher()) {
                        activeCampaignId = campaign.getId();
                    }

                } else {
                    return;
                }
            }
            AnalyticsEvents.sendPromoImpression(campaign);
        } catch (Exception e) {
        }
    }

    /**
     * Leaves the launcher alone; it tears down the promotion runner, the current campaign, the
     * drawing flag and the walkthrough player, resetting the player first.
     */
    public void dismissCurrent() {
        stopPromotionRunner();
        currentCampaign = null;
        drawingPromotion = false;

        if (this.walkthroughPlayer != null) {
            walkthroughPlayer.resetState();
            walkthroughPlayer = null;
        }
    }

    /**
     * Nulls the slot after destroy, so repeated calls are harmless and showPromotion can create a
     * fresh launcher.
     */
    public final void stopLauncherRunner() {
        if (launcherRunner != null) {
            launcherRunner.destroy();
            launcherRunner = null;
        }
    }

    /**
     * Same pattern as stopLauncherRunner for the promotion slot.
     */
    public final void stopPromotionRunner() {
        if (promotionRunner != null) {
            promotionRunner.destroy();
            promotionRunner = null;
        }
    }


    public Campaign getCurrentCampaign() {
        return currentCampaign;
    }

    public boolean hasRunningPromotion() {
        return promotionRunner != null;
    }

    public boolean hasLauncherRunning() {
        return launcherRunner != null;
    }

    /**
     * Runs one decide pass, then reposts itself one second later for as long as repostRunnable is
     * set.
     */
    private class RescheduleRunnable implements Runnable {

        @Override
        public void run() {
            decide2();

            if (repostRunnable != null) {
                eventDispatcher.postDelayed(repostRunnable, 1_000);
            }
        }
    }

    /**
     * Called when a campaign starts showing; it fires onCampaignShown, with null value and
     * timestamp.
     */
    public final void sendCampaignEvent(Campaign promotion) {
        // Runs synchronously on the caller's thread, unlike notifyCampaignListener. Nothing is
        // sent without a listener, and an exception from the listener reaches the caller.
        SdkFacade.CampaignListener loginListener = SdkCredentials.getLoginListener();
        if (loginListener != null) {
            JSONObject userData = UserData.getInstance().toJson();
            CampaignEvent campaignEvent = new CampaignEvent(userData,
                    null,
                    null,
                    promotion.getId(),
                    promotion.getMessageType() != null ? promotion.getMessageType().displayName() : null,
                    new HashMap<>(UserData.getInstance().getSessionData().getCounters()),
                    new HashMap<>(UserData.getInstance().getSessionData().getProperties()),
                    PromotionEvaluator.getInstance().getFilterExpression(promotion.getId()));

            loginListener.onCampaignShown(campaignEvent);
        }
    }

}
