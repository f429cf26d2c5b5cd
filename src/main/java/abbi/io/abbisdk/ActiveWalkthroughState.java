/*
 * Runs a walkthrough campaign step by step and lets an editor change its steps while it plays. The
 * constructor records the campaign, builds an EditStepsPanel when editing is possible, and starts
 * playback through CampaignManager with this object as the listener, so player callbacks come back
 * here. The callbacks share four fields: the host being played, the optional panel, the spotlight
 * overlay and the edits map that every StepRecorder and CaptureEvent receives. Each callback
 * forwards a ScreenEvent: an empty one while the panel is visible, otherwise one built from a
 * StepState. Dialogs for a missing step, a step pending capture, unsaved edits and the edit menu
 * all read the current activity at the moment they are built.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import app.promo.ActionHost;
import app.promo.UiDefaults;
import app.promo.LinkedPromotionsTask;
import app.promo.MessageType;
import app.promo.PromoManager;
import app.promo.ScreenEvent;
import app.promo.SessionHolder;
import promo.StepState;
import promotion.Campaign;
import app.promo.ViewTarget;
import app.promo.ViewUtils2;

import java.util.Arrays;
import java.util.HashMap;

public class ActiveWalkthroughState extends BaseAction implements WalkthroughPlayer.PlaybackListener, EditStepsPanel.EditListener {
    /**
     * The whole walkthrough host being played, not a single step. It may be null, and every use
     * below checks it first.
     */
    public ActionHost currentStep = null;
    /**
     * The only reference to the overlay added in onStepTransition; removeOverlay detaches it and
     * clears this field.
     */
    public SpotlightView spotlight = null;
    /**
     * The constructor replaces this with the caller's map, and the same instance is then handed to
     * every StepRecorder and CaptureEvent created here.
     */
    public HashMap<String, byte[]> edits = new HashMap<>();
    /**
     * Set only when an EditStepsPanel is built; while it is null, callbacks forward step events
     * instead of empty ones.
     */
    public PromptBanner panel;

    public ActiveWalkthroughState(SessionHolder sessionHolder) {
        super(sessionHolder);
    }

    /**
     * startFrom is used both as the step index where playback begins and as the position the panel
     * is shown at.
     */
    public ActiveWalkthroughState(SessionHolder sessionHolder, ActionHost campaign, int startFrom, boolean showPanel, HashMap<String, byte[]> edits) {
        this(sessionHolder);
        currentStep = campaign;
        this.edits = edits;
        Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();

        // The panel is built only when there is a foreground activity and the campaign reports it
        // is editable; otherwise panel stays null.
        if (currentActivity != null && campaign.isEditable() && currentStep != null) {
            boolean isEdit = sdk.getSettings().isEditMode();
            BasePanel stepPanel = new EditStepsPanel(currentActivity, currentStep, this, isEdit);
            panel = stepPanel;
            if (showPanel) {
                stepPanel.showAt(startFrom, 0);
            }
        }
        // The campaign is recorded and marked shown before playback starts.
        this.registerCampaign(campaign);

        startWalkthroughAt(campaign, startFrom);
    }

    /**
     * Does nothing when no activity is in the foreground, because the menu dialog needs a context.
     */
    public final void openEditMenu() {
        Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            showEditOptions(currentActivity);
        }
    }

    @Override
    public void onPanelClosed() {
        // Sends a step event with a null StepState once the panel is closed.
        forwardPromotion(ScreenEvent.forStep(null));
    }

    @Override
    public void onSaveAll() {
        // Edits are saved before the campaigns are dismissed, so CaptureEvent still receives the
        // current host and edits.
        saveEdits();
        dismissAllCampaigns();
        removeOverlay();
    }

    @Override
    public void onDiscardEdits() {
        dismissAllCampaigns();
        // The dialog is posted to the main looper, so it appears after the dismissal and overlay
        // removal have run.
        showUnsavedEditsDialog();
        removeOverlay();
    }

    @Override
    public void onGoToStep(Integer startFrom) {
        // Clears what is on screen, restarts playback at the chosen index, then moves the panel to
        // that same index.
        dismissAllCampaigns();
        removeOverlay();
        if (currentStep != null) {
            startWalkthroughAt(currentStep, startFrom);
        }
        if (panel != null && panel instanceof EditStepsPanel) {
            ((EditStepsPanel)panel).goToStep(startFrom);
        }
    }

    @Override
    public void onEditStep(Integer stepIndex) {
        dismissAllCampaigns();
        removeOverlay();
        if (currentStep != null) {
            // Mode 1 with equal source and target indexes, the same call the menu's "Recapture
            // step" entry makes.
            runTask(new StepRecorder(sdk, currentStep, stepIndex, stepIndex, 1, edits));
        }
    }

    /**
     * Safe to call repeatedly; a second call finds the field null and does nothing.
     */
    public final void removeOverlay() {
        if (spotlight != null) {
            ViewUtils2.removeFromParent(spotlight);
            spotlight = null;
        }
    }

    @Override
    public void onWalkThroughStarted(ActionHost host) {
    }

    @Override
    public void onStepPlayed(ActionHost host) {
        // When the panel is an EditStepsPanel and the host has a step, the panel jumps to that
        // step's uuid and the StepState is dropped. If the panel is hidden, a null-step event is
        // then forwarded.
        StepState step = new StepState(host, false, true, false);
        if (panel instanceof EditStepsPanel && host.getStep() != null) {
            ((EditStepsPanel)panel).goToStep(host.getStep().getStepUuid());
            step = null;
        }

        forwardPromotion(panel != null && panel.isShown() ? ScreenEvent.empty() : ScreenEvent.forStep(step));
    }

    @Override
    public void onStepStarted(ActionHost step) {

    }

    @Override
    public void onStepEnded(ActionHost step) {

    }

    @Override
    public void onStepDisplayed(ActionHost host, String actionStepUuid) {
        try {
            // Post actions run only for mode 0. A non-empty uuid handles that single action; an
            // empty or null one runs all post actions of the field currentStep rather than the
            // host argument.
            if (host.getMode() == 0) {
                if (!TextUtils.isEmpty(actionStepUuid)) {
                    CampaignManager.getInstance().handlePostAction(actionStepUuid, host);
                } else {
                    CampaignManager.getInstance().runPostActions(currentStep);
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed so playback callbacks continue.
            Logger.error("Failed to handle post actions: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onStepTransition(ActionHost currentStep, Step oldStep, Step newStep, ViewTarget target) {
        // The loading event is sent only while the panel is absent or hidden.
        if (panel == null || !panel.isShown())
            forwardPromotion(ScreenEvent.loading(false));

        try {
            // An overlay is built only for a step whose automation is active and paused.
            if (newStep.isAutomationActive() && newStep.isPaused()) {
                final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                if (activity == null)
                    return;

                // If no bounds are found below, the rect stays empty at all zeros.
                Rect rect = new Rect();
                if (target != null) {
                    // A target shown on screen takes its recorded bounds, rounded to integers;
                    // otherwise the live view's global visible rect is used.
                    if (target.isShownOnScreen()) {
                        if (target.getTargetInfo() != null
                                && target.getTargetInfo().getStepInfo() != null
                                && target.getTargetInfo().getStepInfo().getBoundsInfo() != null) {
                            target.getTargetInfo().getStepInfo().getBoundsInfo().getRect().round(rect);
                        }
                    } else if (target.getView() != null) {
                        target.getView().getGlobalVisibleRect(rect);
                    }
                }

                final boolean topmost = ViewUtils2.hasTopmostView();
                final ViewGroup parent;
                // With a topmost view, the overlay is added to that view and sized to the target's
                // top-level view. The rect is shifted into that view's window coordinates.
                if (topmost) {
                    if (target != null && target.getView() != null) {
                        ViewGroup topLevel = (ViewGroup) ViewUtils2.findTopmostView();
                        View child = ViewUtils2.getTopLevelView(target.getView());
                        // Translate the target bounds into the top level view's coordinates
                        int[] location = new int[2];
                        child.getLocationInWindow(location);
                        // Example: bounds with left 300 and top 500 and a top-level view at window
                        // location (0, 100) become left 300, top 400.
                        rect.left = rect.left - location[0];
                        rect.right = rect.right - location[0];
                        rect.top = rect.top - location[1];
                        rect.bottom = rect.bottom - location[1];
                        spotlight = new SpotlightView(activity, rect, child.getWidth(), child.getHeight(), null, true);
                        spotlight.setLayoutParams(new RelativeLayout.LayoutParams(child.getWidth(),child.getHeight()));
                        parent = topLevel;
                    } else {
                        // Without a target view there is no parent, so no overlay is added in this
                        // branch.
                        parent = null;
                    }
                } else {
                    // Without a topmost view, the overlay covers the activity's decor view at full
                    // size and the rect keeps screen coordinates.
                    parent = (ViewGroup) ViewUtils2.getDecorView(activity);
                    if (parent != null) {
                        spotlight = new SpotlightView(activity, rect, parent.getWidth(), parent.getHeight(), null, true);
                    }
                }

                // The overlay is attached only when both a parent and an overlay exist.
                if (parent != null && spotlight != null) {
                    parent.addView(spotlight);
                }

                if (spotlight != null) {
                    // Touches inside the target pass through and resume; everything else is consumed
                    spotlight.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Raw coordinates are in screen space and match the unshifted rect. In
                            // the topmost case, the view-local coordinates are also checked
                            // against the shifted rect. A hit removes the overlay, calls
                            // pauseWalkthrough and returns false so the touch is not consumed.
                            if (rect.contains((int) event.getRawX(), (int) event.getRawY()) || (topmost && rect.contains((int) event.getX(), (int) event.getY()))) {
                                removeOverlay();
                                CampaignManager.getInstance().pauseWalkthrough();
                                return false;
                            } else {
                                return true;
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure while building the overlay is logged; playback is not interrupted.
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onStepExited(ActionHost currentStep, Step failedStep) {
        // Hidden steps and steps for which isStepType4 is true get no dialog.
        if (!failedStep.isHidden() && !failedStep.isStepType4()) {
            // Step type 6 gets the pending-capture dialog after a 500 ms delay on the main looper;
            // every other visible step gets the step-not-found dialog at once.
            if (failedStep.getStepType() == 6) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPendingCaptureDialog();
                    }
                }, 500);
            } else {
                showStepNotFoundDialog();
            }
        }
    }

    /**
     * Shown only when there is an activity and a current host. The title is 1-based, so step index
     * 2 reads "Can't Find Step - 3".
     */
    public final void  showStepNotFoundDialog() {
        final Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();

        if (currentActivity == null) return;

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(currentActivity, UiDefaults.fallbackColor);

        if (currentStep != null) {
            builder.setTitle("Can't Find Step - " + (currentStep.getStepIndex() + 1));
            Step errorStep = currentStep.getStep();
            if (errorStep != null) {
                if (errorStep.getElement() != null) {
                    // The message is added only when the step has an element; otherwise the dialog
                    // has a title only.
                    builder.setMessage("Screen: " + errorStep.getFilterView() + "\nText: " +errorStep.getElement().getText());
                }
            }
            // The edit button is offered only in edit mode and opens the edit menu on the same
            // activity.
            if (sdk.getSettings().isEditMode()) {
                builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showEditOptions(currentActivity);
                    }
                });
            }
            // The listener is empty; AlertDialog closes itself when a button is pressed.
            builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            showDialog(builder);
        }
    }

    public final void showPendingCaptureDialog() {
        final Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();

        if (currentActivity == null) return;

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(currentActivity, UiDefaults.fallbackColor);

        builder.setTitle("This Step is Pending Capture");
        Step step = null;
        // The host and its index are read when the dialog is built. The Capture button checks the
        // field again when pressed, but records with this earlier index.
        final ActionHost campaign = currentStep;
        if (campaign != null) {
            step = campaign.getStep();
            if (step != null) {
                builder.setMessage("Capture an element for the step with text <<" + step.getText() + ">>");
            }
        }
        // Falls back to index 0 when there is no host.
        final int stepIndex = campaign != null ? campaign.getStepIndex() : 0;

        if (sdk.getSettings().isEditMode()) {
            builder.setPositiveButton("Capture", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The dialog closes first, then the step is recorded with mode 1, then
                    // campaigns are dismissed.
                    dialogInterface.dismiss();
                    if (currentStep != null)
                        runTask(new StepRecorder(sdk, currentStep, stepIndex, stepIndex, 1, edits));
                    dismissAllCampaigns();
                }
            });
        }
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        showDialog(builder);
    }

    /**
     * Save runs CaptureEvent; discard starts a PowerModePreview of the current host without
     * saving. Showing is posted to the main looper, so this can be called from any thread.
     */
    public final void showUnsavedEditsDialog() {
        final Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, UiDefaults.fallbackColor);

        builder.setTitle("You Have Unsaved Edits");
        builder.setMessage("Save your changes before you go. Unsaved changes will be lost");
        builder.setPositiveButton("save edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveEdits();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("discard edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (currentStep != null) {
                    runTask(new PowerModePreview(sdk, currentStep));
                }
                dialogInterface.dismiss();
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    public final void showEditOptions(final Context context) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiDefaults.fallbackColor);
            // Stays 0 when there is no host.
            int currentStepIndex = 0;

            if (currentStep != null) {
                currentStepIndex = currentStep.getStepIndex();
            }

            final int stepIndex = currentStepIndex;
            String[] choices = {
                    "Recapture step",
                    "Add step before",
                    "Add step after",
                    "Save all edits",
                    "Discard all edits"
            };

            // For a host that is not read-only, "Recapture step" is removed, so the list has four
            // entries starting at "Add step before".
            if (currentStep != null && !currentStep.isReadOnly()) {
                choices = Arrays.copyOfRange(choices, 1, choices.length);
            }

            builder.setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without the recapture entry the list starts at "Add step before"
                        if (currentStep == null || !currentStep.isReadOnly()) {
                            // Example: for a host that is not read-only, tapping the second entry
                            // gives which 1, shifted to 2, which runs "Add step after".
                            which += 1;
                        }
                        switch (which) {
                            case 0:
                                Logger.debug("Recapture step");
                                if (currentStep != null)
                                    runTask(new StepRecorder(sdk, currentStep, stepIndex, stepIndex, 1, edits));
                                break;
                            case 1:
                                Logger.debug("Add step before");
                                if (currentStep != null)
                                    runTask(new StepRecorder(sdk, currentStep, stepIndex, stepIndex, 2, edits));
                                break;
                            case 2:
                                Logger.debug("Add step after");
                                final int nextStep = stepIndex + 1;
                                if (currentStep != null)
                                    runTask(new StepRecorder(sdk, currentStep, stepIndex, nextStep, 3, edits));
                                break;
                            case 3:
                                Logger.debug("Save all edits");
                                saveEdits();
                                dismissAllCampaigns();
                                break;
                            case 4:
                                Logger.debug("Discard all edits");
                                dismissAllCampaigns();
                                showUnsavedEditsDialog();
                                break;
                        }
                        // After any choice, including save and discard, the dialog closes,
                        // campaigns are dismissed again and the overlay is removed.
                        dialog.dismiss();
                        dismissAllCampaigns();
                        removeOverlay();
                    }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Shown on the main looper, and only if a host is still set when the post runs. The
            // title comes from buildTitle.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (currentStep != null)
                        showDialog(builder, "Edit", buildTitle(currentStep));
                }
            });
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * For a walkthrough named Tour at index 1 of 5 steps, this returns "Tour" in quotes followed
     * by " (2/5) ". A campaign that is not a walkthrough yields just an opening quote. On an
     * exception, the partial string is returned.
     */
    public final String buildTitle(Campaign campaign) {
        StringBuilder builder = new StringBuilder();
        builder.append("\"");

        try {
            if (campaign.isWalkthrough()) {
                ActionHost actionHost = (ActionHost)campaign;
                builder.append(campaign.getName());
                builder.append("\"");
                builder.append(" (");
                builder.append(actionHost.getStepIndex() + 1);
                builder.append("/");
                builder.append(actionHost.getStepCount());
                builder.append(") ");
            }
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }

        return builder.toString();
    }

    public final void saveEdits() {
        try {
            if (currentStep != null && currentStep.getName() != null) {
                // Skipped when the host has no name. Otherwise name, id, host and the shared edits
                // map go to CaptureEvent.
                runTask(new CaptureEvent(sdk, currentStep.getName(), currentStep.getId(), currentStep, edits));
            }
        } catch (Exception e) {
            Logger.error("Failed to save edits: %s", e.getMessage());
        }
    }

    @Override
    public void onShow2() {
        super.onShow2();

        // Uses CampaignManager's current campaign, not the currentStep field. Its StepState flags
        // differ from the ones onStepPlayed and register use.
        Campaign campaign = CampaignManager.getInstance().getCurrentCampaign();
        if (campaign != null && campaign.isWalkthrough()) {
            ActionHost host = (ActionHost) campaign;
            StepState step = new StepState(host, true, false, false);
            if (panel == null || !panel.isShown()) {
                forwardPromotion(ScreenEvent.forStep(step));
            } else {
                forwardPromotion(ScreenEvent.empty());
            }
        }
    }

    @Override
    public boolean isPromotionActive() {
        // Has a side effect: a visible panel is hidden and true is returned without asking the
        // superclass.
        if (panel != null && panel.isShown()) {
            panel.hide(true);
            return true;
        } else {
            return super.isPromotionActive();
        }
    }

    @Override
    public void onHide() {
        super.onHide();

        // With a panel and no block, an empty event is forwarded and the panel is shown again.
        // Without a panel, or when blocked, the edit menu opens instead.
        if (panel != null && isNotBlocked()) {
            LinkedPromotionsTask event = ScreenEvent.empty();
            forwardPromotion(event);
            panel.show();
        } else {
            openEditMenu();
        }
    }

    @Override
    public void onBroadcast(String event, Bundle bundle) {
        super.onBroadcast(event, bundle);

        switch (event) {
            case "walkme.sdk.IS_APP_FOREGROUND": {
                // Defaults to true, so a bundle without the key leaves the panel alone. Dismissal
                // is posted to the main thread.
                final boolean foreground = bundle.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!foreground && panel != null && panel.isShown()) {
                            panel.dismiss();
                        }
                    }
                });
                break;
            }

            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED": {
                try {
                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    // Only SWT hosts that have a current step get a new panel.
                    if (activity != null && currentStep != null && currentStep.getMessageType() == MessageType.SWT && currentStep.getStep() != null) {
                        boolean isEdit = sdk.getSettings().isEditMode();
                        BasePanel stepPanel = new EditStepsPanel(activity, currentStep, this, isEdit);
                        // The new panel replaces the field and moves to the current step's uuid;
                        // the previous panel is not dismissed here.
                        panel = stepPanel;
                        stepPanel.goToStep(currentStep.getStep().getStepUuid());
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                break;
            }
        }
    }

    public final void startWalkthroughAt(ActionHost host, int startFrom) {
        // Playback starts first; this object is registered as walkthrough listener afterwards.
        CampaignManager.getInstance().startWalkthrough(host, startFrom);
        CampaignManager.getInstance().setWalkthroughListener(this);
    }

    public final void registerCampaign(final Campaign campaign) {
        // The campaign is recorded first, then marked shown.
        PromoManager.getInstance().recordCampaign(campaign);
        PromoManager.getInstance().markCampaignShown(campaign);
    }

    @Override
    public void register() {
        super.register();

        // Nothing happens without a promotion controller. Otherwise this object joins the event
        // bus, and a step event is forwarded unless the foreground activity is
        // WMPromotionsActivity.
        if (getPromotionController() != null) {
            sdk.getEventBus().addListener(this);

            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            if (currentStep != null && !(activity instanceof WMPromotionsActivity)) {
                Campaign campaign = CampaignManager.getInstance().getCurrentCampaign();
                StepState step = null;
                if (panel instanceof EditStepsPanel && currentStep.getStep() != null) {
                    ((EditStepsPanel)panel).goToStep(currentStep.getStep().getStepUuid());
                } else {
                    if (campaign != null && campaign.isWalkthrough()) {
                        ActionHost host = (ActionHost) campaign;
                        step = new StepState(host, false, true, false);
                    }
                }

                // Same rule as onStepPlayed: an empty event while the panel is visible, otherwise
                // a step event, which may hold a null StepState.
                forwardPromotion(panel != null && panel.isShown() ? ScreenEvent.empty() : ScreenEvent.forStep(step));
            }
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        // The overlay is removed so it does not stay attached after this state is unregistered.
        removeOverlay();
    }
}
