/*
 * Previews one campaign for a power-mode user and offers editing, step navigation, language
 * switching and simulate mode around it. A refresh runs from refreshCampaigns through
 * PromotionService to CampaignRefreshCallback, which swaps in the fresh campaign and then calls
 * applyCampaign or showAutoStepsDialog. applyCampaign builds the step panel for SWT campaigns,
 * registers the campaign and starts it through CampaignManager with this object as walkthrough
 * listener. Playback callbacks keep the step panel on the current step and open the can't-find or
 * pending-capture dialogs, which lead into the same edit flow as the menu. The public fields
 * currentCampaign, currentStepIndex, previewOverlay and the language fields are state shared with
 * CampaignRefreshCallback and LanguageListCallback, which read and overwrite them.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import promotion.Campaign;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.promo.ActionHost;
import app.promo.AppDefinition;
import app.promo.TaskExecutors;
import app.promo.CampaignCache;
import app.promo.UiDefaults;
import app.promo.CustomLabel;
import app.promo.HttpCallback;
import app.promo.MessageType;
import app.promo.PromoManager;
import app.promo.ScreenEvent;
import app.promo.SdkDataManager;
import app.promo.SessionHolder;
import app.promo.Step;
import app.promo.TranslationManager;
import app.promo.ViewTarget;
import app.promo.ViewUtils2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * PowerModePreview — Presenter for Power Mode preview, simulation, and step editing.
 *
 * <p>Plays the previewed campaign, shows the preview menu and toolbar, and handles
 * step editing, language switching and simulate mode.
 */
public class PowerModePreview extends BaseAction implements
        WalkthroughPlayer.PlaybackListener,
        PreviewStepPanel.PreviewListener {

    /**
     * Id of the language picked in the language dialog, set by LanguageListCallback;
     * fetchLanguageAndRefresh prefers it over defaultLanguageId and sends it to getAppLanguages.
     */
    public String languageId;
    /**
     * Session tag read from AppSession in register; fetchLanguageAndRefresh uses it with
     * getTranslations only while languageId is empty.
     */
    public String defaultLanguageId;
    /**
     * App config loaded in register. While it is null, menus leave out "Change Language",
     * fetchLanguageAndRefresh goes straight to a refresh, and shouldUseOverlay and hasEditAccess
     * return false.
     */
    public AppDefinition previewSettings;

    /**
     * The currently active campaign being previewed.
     */
    public Campaign currentCampaign = null;

    /**
     * Highlight view used to mark the element of the active step.
     */
    public SpotlightView highlightView = null;

    /**
     * Labels of the last preview menu built by showPreviewMenu. The click handler maps the chosen
     * label back to an action by its text, so a label changed here must also change in that
     * switch.
     */
    public String[] menuOptions;

    /** Language names mapped to language ids, as returned by the server */
    public HashMap<String, String> languageMap;

    /**
     * Display name of the active language; the language dialog colours the entry equal to it. Set
     * from AppSession in register and to the picked entry by LanguageListCallback.
     */
    public String selectedLanguage;

    /**
     * Zero-based step to start from on the next applyCampaign, or null to use the campaign's own
     * start. Go to Step stores the picker value minus one, so picking 3 stores 2;
     * onRefreshCampaign clears it when a different campaign is playing.
     */
    public Integer currentStepIndex = null;

    /** Whether auto steps pause instead of playing automatically */
    public boolean autoPauseEnabled = false;

    /** Preview toolbar overlay */
    public PromptBanner previewOverlay;

    /**
     * Presenter with no campaign; loadCampaigns runs one of these after opening the campaign list.
     */
    public PowerModePreview(SessionHolder holder) {
        super(holder);
    }

    /**
     * Constructs a presenter for the given campaign and refreshes it from the server.
     *
     * @param holder session holder
     * @param host   the campaign selected from the preview list
     */
    public PowerModePreview(SessionHolder holder, ActionHost host) {
        this(holder);

        // Stored before refreshing so CampaignRefreshCallback can match the fetched list against
        // this campaign's id.
        this.currentCampaign = host;

        // Shows the loading screen while the campaign list is fetched.
        forwardPromotion(ScreenEvent.loading());

        // Passing true makes CampaignRefreshCallback offer the AutoSteps mode dialog when the
        // refreshed campaign has auto steps.
        refreshCampaigns(true);
    }

    /**
     * Constructs a preview that starts the campaign at a specific step index.
     * <p>
     * Performs the following steps:
     * <ol>
     *     <li>Creates the step panel if the campaign is a smart walk-thru</li>
     *     <li>Registers the campaign</li>
     *     <li>Starts the walkthrough from the given step index</li>
     * </ol>
     *
     * @param host      campaign for preview
     * @param stepIndex step to start from
     */
    public PowerModePreview(SessionHolder holder, ActionHost host, int stepIndex) {
        this(holder);

        // Assigned before the panel is built because shouldUseOverlay reads currentCampaign to
        // decide the panel's edit mode.
        this.currentCampaign = host;
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();

        // Without a current activity no panel is created and previewOverlay stays null; the
        // campaign is still registered and started below.
        if (host.isSmartWalkthrough() && this.currentCampaign != null && activity != null) {
            this.previewOverlay = new PreviewStepPanel(activity, this.currentCampaign, this, this.shouldUseOverlay());
        }

        // The campaign is recorded and marked shown before playback starts at the requested step.
        registerCampaign(host);
        startCampaignAtStep(host, stepIndex);
    }

    public final void createNotificationChannel(Activity activity) {
        // Notification channels exist only from API 26; below that this method does nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel id here must match the id given to NotificationCompat.Builder in
            // restartAppForSimulate for the simulate notification to use this channel.
            NotificationChannel channel = new NotificationChannel("WalkMeSDK", "NWSimulate", 4);
            channel.setDescription("Northwind start simulate mode");
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService("notification");
            // getSystemService may return null, in which case the channel is skipped without an
            // error.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Shows the step action dialog (Recapture, Add before/after) for the current step.
     *
     * @param context the context to use for building the dialog
     */
    public final void showStepActionDialog(final Context context) {
        // With no campaign the method returns without any UI.
        if (currentCampaign == null)
            return;

        // Read once here so every option in the dialog acts on the step that was current when it
        // opened; the cast assumes the previewed campaign is an ActionHost.
        final int stepIndex = ((ActionHost) currentCampaign).getCurrentStepIndex();

        // Smart walk-thrus skip the dialog and go straight to recapturing the current step.
        if (currentCampaign.isSmartWalkthrough()) {
            captureStepAt(stepIndex);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, UiDefaults.fallbackColor);
            String[] fullList = {"Recapture step", "Add step before", "Add step after"};
            // Without recapture rights the first entry is dropped, leaving "Add step before" and
            // "Add step after" at positions 0 and 1.
            String[] options = currentCampaign.canRecapture()
                    ? fullList
                    : Arrays.copyOfRange(fullList, 1, 3);

            builder.setItems(options,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Defaults used when no case matches: mode 0 and the captured step
                                // index as target.
                                int insertionMode = 0;
                                int operation = stepIndex;

                                if (currentCampaign != null) {
                                    // Without the recapture option the indices start at "Add step before"
                                    int selectedOption = currentCampaign.canRecapture()
                                            ? which
                                            : which + 1;
                                    // Maps the option to a recorder mode and target index. With
                                    // current step 4: recapture gives mode 1 at 4, add before
                                    // gives mode 2 at 4, add after gives mode 3 at 5, so the new
                                    // step lands right after the current one.
                                    switch (selectedOption) {
                                        case 0:
                                            Logger.debug("Recapture step");
                                            insertionMode = 1;
                                            break;
                                        case 1:
                                            Logger.debug("Add step before");
                                            insertionMode = 2;
                                            break;
                                        case 2:
                                            Logger.debug("Add step after");
                                            insertionMode = 3;
                                            operation = stepIndex + 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Dismissed before the recorder starts so the dialog is gone when
                                // capture begins.
                                dialog.dismiss();

                                if (currentCampaign != null) {
                                    final StepRecorder task;
                                    // currentCampaign is read again at click time; if it is a
                                    // smart walk-thru now, it is recaptured in mode 1 at the
                                    // captured index whatever option was picked.
                                    if (currentCampaign.isSmartWalkthrough()) {
                                        task = new StepRecorder(sdk,
                                                (ActionHost) currentCampaign,
                                                stepIndex, stepIndex, 1, null);
                                    } else {
                                        task = new StepRecorder(sdk,
                                                (ActionHost) currentCampaign,
                                                stepIndex, operation,
                                                insertionMode, null);
                                    }
                                    // The recorder task runs first, then every displayed campaign
                                    // is dismissed.
                                    runTask(task);
                                    dismissAllCampaigns();
                                }
                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                        }
                    });

            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // Shown from the main looper; the subtitle is built when the post runs, so it reflects
            // the campaign and step at that moment.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String subtitle = (currentCampaign != null)
                            ? buildCampaignTitle(currentCampaign) : "";
                    showDialog(builder, "Edit", subtitle);
                }
            });
        }
    }

    /**
     * Sets the selection divider color of the picker via reflection.
     */
    public final void tintNumberPickerDivider(NumberPicker picker) {
        // The same reflective tint is set once per child view; a picker with no children keeps its
        // default divider.
        for (int i = 0; i < picker.getChildCount(); i++) {
            try {
                // The private field is looked up on the runtime class only; if it is not declared
                // there the lookup throws, the error is logged and the divider stays unchanged.
                Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(UiDefaults.primaryColor));
                dividerField.set(picker, colorDrawable);
                picker.invalidate();
            } catch (Exception e) {
                Logger.error("Error while trying to access mSelectionDivider via Reflection. error: %s", e.getMessage());
            }
        }
    }

    /**
     * Starts playback at a zero-based index without registering the campaign; the stepIndex
     * constructor calls registerCampaign before this.
     */
    public final void startCampaignAtStep(ActionHost host, int stepIndex) {
        CampaignManager.getInstance().startWalkthrough(host, stepIndex);
    }

    /**
     * Walk-thrus (ActionHost) start through CampaignManager at a resolved step with this object as
     * listener; other campaigns go to showCampaign with their placement. isReopenNeeded only
     * reaches the Step built for the forwarded screen event.
     */
    public final void applyCampaign(final Campaign campaign, boolean isReopenNeeded) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();

        // A new panel replaces previewOverlay on each apply when an activity exists and the stored
        // campaign is SWT; it shows the campaign passed in, which may differ from currentCampaign.
        if (activity != null && currentCampaign != null && currentCampaign.getType() == MessageType.SWT) {
            try {
                BasePanel stepPanel = new PreviewStepPanel(activity, campaign, this, this.shouldUseOverlay());
                this.previewOverlay = stepPanel;
                // Restores the step chosen through Go to Step so the panel opens on it.
                if (this.currentStepIndex != null) {
                    stepPanel.setCurrentStep(this.currentStepIndex);
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        // Recording happens before any start call, for walk-thrus and other campaigns alike.
        registerCampaign(campaign);

        abbi.io.abbisdk.Step step = null;
        Step screenStep = null;
        if (campaign instanceof ActionHost) {
            final ActionHost actionHost = (ActionHost) campaign;

            if (currentCampaign != null) {
                // The auto-pause choice from showAutoStepsDialog is copied onto every auto step of
                // currentCampaign before playback starts; steps of the argument are touched only
                // when it is the same object.
                for (abbi.io.abbisdk.Step current : ((ActionHost) currentCampaign).getSteps()) {
                    if (current.isAutoStep()) {
                        current.setAutoPause(this.autoPauseEnabled);
                    }
                }
            }

            // Start index resolution: a stored currentStepIndex of 2 starts at 2; with none, a
            // smart walk-thru starts at its own start step and any other walk-thru at 0.
            int operation = (this.currentStepIndex != null) ? this.currentStepIndex : (actionHost.isSmartWalkthrough() ? actionHost.getStartStepIndex() : 0);

            // Only smart walk-thrus look up the step, so only they can take the delayed start
            // below.
            if (actionHost.isSmartWalkthrough()) {
                step = actionHost.getStep(operation);
            }

            // A delayed step starts after 1000 ms on the calling thread's looper; the index is
            // copied into a final local for the runnable.
            if (step != null && step.isDelayed()) {
                final int resolvedOperation = operation;
                new Handler(Looper.myLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                CampaignManager.getInstance().startWalkthrough(actionHost, resolvedOperation);
                                CampaignManager.getInstance().setWalkthroughListener(PowerModePreview.this);
                            }
                        },
                        1000L);
            } else {
                // Immediate start; the listener is set right after so step callbacks for this
                // walk-thru reach this presenter.
                CampaignManager.getInstance().startWalkthrough(actionHost, operation);
                CampaignManager.getInstance().setWalkthroughListener(this);
            }

            // Built only for walk-thrus; for other campaigns screenStep stays null and the
            // forwarded event carries no step.
            screenStep = new Step(actionHost, false, isNonSwtCampaign(actionHost), isReopenNeeded);

        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    CampaignManager.getInstance().showCampaign(campaign, campaign.getSettings().getPlacement());
                }
            });
        } else {
            CampaignManager.getInstance().showCampaign(campaign, campaign.getSettings().getPlacement());
        }

        // A visible step panel takes priority: the overlay event is sent, otherwise the step
        // event.
        forwardPromotion((previewOverlay != null && previewOverlay.isShown()) ? ScreenEvent.overlay() : ScreenEvent.forStep(screenStep));
    }

    /**
     * Saves the simulated goal ids in the SdkDataManager.
     */
    public final void saveSimulateGoals(String goals) {
        // Stored as built by onBroadcast, ids joined with a trailing comma, such as "5,7,";
        // showSimulateDialog's cancel removes this key again.
        SdkDataManager.getInstance().putSystemValue(
                "POWER_MODE_SIMULATE_GOALS_IDS", goals);
    }

    /**
     * Starts recapturing the step at the given index.
     */
    public final void captureStepAt(int stepIndex) {
        // Without a campaign nothing happens; otherwise campaigns are dismissed first and the
        // recorder starts in mode 1 with the same index as source and target.
        if (currentCampaign == null)
            return;
        dismissAllCampaigns();
        StepRecorder task = new StepRecorder(sdk,
                (ActionHost) currentCampaign,
                stepIndex, stepIndex, 1, null);
        runTask(task);
    }

    /**
     * Restarts the app so simulate mode takes effect.
     * <p>
     * Above API 28 a notification lets the user reopen the app, otherwise an alarm
     * relaunches it; then the process exits.</p>
     *
     * @param ctx current activity context
     */
    public final void restartAppForSimulate(Activity ctx) {
        // A null activity, package manager or launch intent ends the method early, and the process
        // is not exited.
        if (ctx == null) {
            return;
        }

        try {
            PackageManager pm = ctx.getPackageManager();
            if (pm == null) {
                return;
            }

            Intent restartIntent = pm.getLaunchIntentForPackage(ctx.getPackageName());
            if (restartIntent == null) {
                return;
            }

            // CLEAR_TOP brings the launch activity to the top when the app is reopened from the
            // pending intent.
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From API 31 a pending intent must declare its mutability, so FLAG_IMMUTABLE is added
            // there; CANCEL_CURRENT replaces any earlier pending intent with the same request
            // code.
            int pendingFlags = Build.VERSION.SDK_INT >= 31
                    ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_CANCEL_CURRENT;

            PendingIntent pending = PendingIntent.getActivity(ctx, 223344, restartIntent, pendingFlags);

            // Above API 28 the restart waits for the user to tap a notification; on 28 and below
            // an alarm relaunches the app by itself.
            if (Build.VERSION.SDK_INT > 28) {
                createNotificationChannel(ctx);

                Context appCtx = SdkCore.getOrCreateApplication();
                // Falls back to icon resource 0 when no application context is available.
                int iconRes = (appCtx != null) ? appCtx.getApplicationInfo().icon : 0;

                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "WalkMeSDK")
                        .setSmallIcon(iconRes)
                        .setContentTitle("Start Simulate")
                        .setContentText("Tap to open the app in Simulate mode")
                        .setContentIntent(pending)
                        .setPriority(1);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
                Notification notification = builder.build();
                notification.flags = 16;

                // Random id in 0 to 999, so repeated restarts usually post separate notifications
                // rather than replacing one.
                int notificationId = (int) (Math.random() * 1000.0d);
                notificationManager.notify(notificationId, notification);
            } else {
                // The alarm fires 100 ms from now; a null AlarmManager sets no relaunch, but the
                // process still exits below.
                AlarmManager mgr = (AlarmManager) ctx.getSystemService("alarm");
                if (mgr != null) {
                    mgr.set(1, System.currentTimeMillis() + 100L, pending);
                }
            }

            // Reached on both paths; the process ends here. An exception thrown before this point
            // is logged and the process keeps running.
            Runtime.getRuntime().exit(0);
        } catch (Exception ex) {
            Logger.error("Error reset app for simulate: " + ex.getMessage());
        }
    }

    public final void showEditCautionDialog(final Context context) {
        // Confirming stores the acknowledgment in the buffer, so showEditOptions and the
        // can't-find dialog skip this warning afterwards, and then opens the step action dialog.
        // No cancel button is set.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, UiDefaults.fallbackColor);
        dialogBuilder.setTitle("Edit with Caution!");
        dialogBuilder.setMessage("To avoid conflicts, review this Walk-Thru in the console as you edit.");
        dialogBuilder.setPositiveButton("Got it",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Stored before dismissing, so the warning is not asked again even if
                            // opening the next dialog throws.
                            PowerModePreview.this.sdk.getBuffer().setCautionAcknowledged(true);
                            dialog.dismiss();
                            PowerModePreview.this.showStepActionDialog(context);
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(dialogBuilder);
            }
        });
    }

    /**
     * Records the campaign and marks it as shown.
     */
    public final void registerCampaign(Campaign campaign) {
        // Recording comes first, then the campaign is marked as shown.
        PromoManager.getInstance().recordCampaign(campaign);
        PromoManager.getInstance().markCampaignShown(campaign);
    }

    /**
     * Saves the simulated promotion ids in the SdkDataManager.
     */
    public final void savePromotionsSetting(String promotions) {
        // Stored as built by onBroadcast, ids joined with a trailing comma, such as "a,b,";
        // showSimulateDialog's cancel removes this key again.
        SdkDataManager.getInstance().putSystemValue(
                "POWER_MODE_SIMULATE_PROMOTIONS",
                promotions);
    }

    /**
     * Warns that the walk-thru is published before showing the step action dialog.
     */
    public final void showPublishedWarning(final Context context) {
        // OK leads straight to the step action dialog, so the caution warning is not shown on this
        // path even when never acknowledged. Cancel only closes.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, UiDefaults.fallbackColor);
        dialogBuilder.setTitle("This Walk-Thru is published.");
        dialogBuilder.setMessage("Any edits you make to it will be available to end users as soon as you save them here.");
        dialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                            showStepActionDialog(context);
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                });
        dialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }
                });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(dialogBuilder);
            }
        });
    }

    /**
     * Shows a dialog with the given message and an OK button.
     */
    public final void showAlertMessage(String message) {
        // Returns without any UI when no activity is current. showDialog runs on the calling
        // thread; loadCampaigns posts this call to the main looper first.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, UiDefaults.fallbackColor);
        alertDialogBuilder.setTitle(message);
        alertDialogBuilder.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        showDialog(alertDialogBuilder);
    }

    /**
     * Fetches the campaigns again and re-applies the current one.
     */
    public final void refreshCampaigns(final boolean isReopenNeeded) {
        // Displayed campaigns and the spotlight are removed before the loader appears;
        // CampaignRefreshCallback removes the loader on both success and error.
        dismissAllCampaigns();
        removeHighlightView();

        PromotionService service = new PromotionService();

        addLoaderFragment();

        // Without a current campaign the id is null, and CampaignRefreshCallback then finds no
        // match and applies nothing.
        String currentCampaignId = (currentCampaign != null) ? currentCampaign.getId() : null;
        String dfa = sdk.getBuffer().getDfa();
        String testDfa = sdk.getBuffer().getTestDfa();

        // isReopenNeeded becomes the callback's auto-steps flag: true shows the AutoSteps mode
        // dialog for campaigns with auto steps, false applies the campaign directly.
        PromotionService.PromotionsCallback listener = new CampaignRefreshCallback(this, isReopenNeeded);

        service.fetchPromotions(currentCampaignId, dfa, testDfa, listener);
    }

    @Override
    public void onShow2() {
        // After the base handling, a walk-thru currently playing gets a step screen event whose
        // second argument is true; other campaigns forward nothing here.
        super.onShow2();
        Campaign campaign = CampaignManager.getInstance().getCurrentCampaign();
        if (campaign != null && campaign.isWalkthrough()) {
            ActionHost host = (ActionHost) campaign;
            forwardPromotion(ScreenEvent.forStep(new Step(host, true,
                            isNonSwtCampaign(host), false)));
        }
    }

    @Override
    public void onStopPreview() {
        stopPreviewAndClose();
    }

    @Override
    public void onStepStarted(ActionHost host) {

    }

    /**
     * Back press handler.
     * <p>
     * If the preview overlay is currently visible, it is hidden.<br>
     * Otherwise, the default back press behavior is executed.</p>
     */
    @Override
    public boolean onBackPressed() {
        // A visible step panel is hidden and the back press consumed; otherwise the base class
        // decides.
        if (previewOverlay != null && previewOverlay.isShown()) {
            previewOverlay.hide(true);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Lets the user choose between playing auto steps and pausing on them, then applies
     * currentCampaign. isBackEnabled both adds the Cancel button and becomes applyCampaign's
     * reopen flag; the campaign-chosen broadcast passes false, so that dialog has no Cancel.
     */
    public final void showAutoStepsDialog(final boolean isBackEnabled) {
        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            AlertDialog.Builder autoStepsDialogBuilder = new AlertDialog.Builder(activity, UiDefaults.fallbackColor);
            String[] fullList = {
                    "AutoSteps mode: Play automatically",
                    "AutoSteps mode: Auto pause"
            };

            autoStepsDialogBuilder.setItems(fullList,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Position 0 turns auto pause off and 1 turns it on; applyCampaign
                            // copies the flag onto each auto step.
                            switch (which) {
                                case 0:
                                    PowerModePreview.this.autoPauseEnabled = false;
                                    break;
                                case 1:
                                    PowerModePreview.this.autoPauseEnabled = true;
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                            if (PowerModePreview.this.currentCampaign != null) {
                                applyCampaign(PowerModePreview.this.currentCampaign, isBackEnabled);
                            }
                        }
                    });
            if(isBackEnabled) {
                autoStepsDialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
            showDialog(autoStepsDialogBuilder, "Choose AutoSteps preview mode", "");
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Refreshes the campaign; the chosen step is reset when another campaign is playing.
     */
    @Override
    public void onRefreshCampaign() {
        // When a different campaign than the previewed one is playing, the stored step is cleared
        // so the refresh starts from the campaign's default step.
        Campaign tempCampaign = CampaignManager.getInstance().getCurrentCampaign();
        if (this.currentCampaign != null && tempCampaign != null
                && !this.currentCampaign.getId().equals(tempCampaign.getId())) {
            currentStepIndex = null;
        }
        // Translations are reloaded before the campaigns refresh.
        fetchLanguageAndRefresh();
    }

    /**
     * Handles bus events.
     */
    @Override
    public void onBroadcast(String key, Bundle extras) {
        // Base handling runs first; any exception inside a case, including from a null extras
        // bundle, is caught below and only logged.
        super.onBroadcast(key, extras);
        try {
            switch (key) {
                // On a configuration change the SWT step panel is laid out again on the main
                // looper.
                case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (previewOverlay != null && currentCampaign != null && currentCampaign.getType() == MessageType.SWT) {
                                    previewOverlay.relayout();
                                }
                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                        }
                    });
                    break;
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    // When the campaigns activity is gone, a ViewAction task is run.
                    ViewAction task = new ViewAction(sdk);
                    runTask(task);
                    break;

                case "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN":
                    final String[] promotionIds = extras.getStringArray("promotions");
                    final long[] goals = extras.getLongArray("goals");
                    int mode = extras.getInt("state");

                    // State 1 previews a single campaign: exactly one id and a loaded campaign
                    // list are required, otherwise nothing happens. After 500 ms the id is looked
                    // up by name; campaigns with auto steps get the AutoSteps dialog without
                    // Cancel, others are applied with reopen false.
                    if (mode == 1) {
                        if (promotionIds != null && promotionIds.length == 1 && CampaignCache.getInstance().getCampaignList() != null) {
                            forwardPromotion(ScreenEvent.loading());
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    currentCampaign = CampaignCache.getInstance().findCampaignByName(promotionIds[0]);
                                    if (currentCampaign != null) {
                                        if (currentCampaign.hasAutoSteps()) {
                                            showAutoStepsDialog(false);
                                        } else {
                                            applyCampaign(currentCampaign, false);
                                        }
                                    }
                                }
                            }, 500L);
                        }
                    } else if (mode == 2) {
                        // State 2 starts simulate: after 500 ms ids and goals are joined with
                        // trailing commas, such as ["a","b"] to "a,b," and [5,7] to "5,7,", saved,
                        // and the Simulate dialog is shown. Null arrays save an empty string.
                        TaskExecutors.executeDelayed(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder promotionIdsString = new StringBuilder();
                                if (promotionIds != null) {
                                    for (String s : promotionIds) {
                                        promotionIdsString.append(s).append(",");
                                    }
                                }

                                savePromotionsSetting(promotionIdsString.toString());

                                StringBuilder goalsIdsString = new StringBuilder();
                                if (goals != null) {
                                    for (long s : goals) {
                                        goalsIdsString.append(s).append(",");
                                    }
                                }
                                saveSimulateGoals(goalsIdsString.toString());
                                showSimulateDialog();
                            }
                        }, 500L);
                    }
                    break;
                case "walkme.sdk.KEY_SHOUTOUT_STARTED":
                    final String promotionIds1 = extras.getString("walkme.sdk.PROMOTION_ID");
                    // An empty id leaves the method here; the return skips the break, and nothing
                    // follows the switch.
                    if (TextUtils.isEmpty(promotionIds1)) {
                        return;
                    }

                    final Campaign promotion = CampaignCache.getInstance()
                            .findCampaignByName(promotionIds1);
                    if (promotion != null && promotion.isWalkthrough()) {
                        // Moves the step panel to the step the started walk-thru is on.
                        if (previewOverlay != null && previewOverlay instanceof PreviewStepPanel && promotion instanceof ActionHost) {
                            abbi.io.abbisdk.Step step = ((ActionHost) promotion).getCurrentStep();
                            if (step != null) {
                                ((PreviewStepPanel) previewOverlay).setCurrentStep(step.getIndex());
                            }
                        }

                        // This presenter becomes the listener for the started walk-thru, and its
                        // step event is built with reopen true.
                        CampaignManager.getInstance().setWalkthroughListener(this);
                        ActionHost actionHost = (ActionHost) promotion;
                        final Step step = new Step(actionHost, false,
                                isNonSwtCampaign(actionHost), true);
                        forwardPromotion((previewOverlay != null && previewOverlay.isShown()) ? ScreenEvent.overlay() : ScreenEvent.forStep(step));
                    } else {
                        // Promotions that are missing or not walk-thrus still update the screen,
                        // with a null step unless the panel is visible.
                        forwardPromotion((previewOverlay != null && previewOverlay.isShown()) ? ScreenEvent.overlay() : ScreenEvent.forStep(null));
                    }
                    // Linked promotions are attached to the step panel on the main looper;
                    // failures are only logged.
                    if (promotion != null && promotion.getSettings().isLinked() && previewOverlay != null && previewOverlay instanceof PreviewStepPanel) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((PreviewStepPanel) previewOverlay).setConnectedPromotion(promotion);
                                } catch (Exception e) {
                                    Logger.error("failed to setConnectedPromotion " + e.getMessage());
                                }
                            }
                        });
                    }
                    break;
                case "walkme.sdk.IS_APP_FOREGROUND":
                    // A missing extra counts as foreground; moving to the background dismisses a
                    // visible panel.
                    final boolean isForeground = extras.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isForeground && previewOverlay != null && previewOverlay.isShown()) {
                                previewOverlay.dismiss();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public final void openCampaignList() {
        // Displayed campaigns are dismissed and the list screen forwarded before the fetch; the
        // list activity opens once the campaigns arrive.
        dismissAllCampaigns();
        forwardPromotion(ScreenEvent.campaignList());
        loadCampaigns();
    }

    /**
     * Determines whether the step panel is created in edit mode.
     * <p>
     * Requires editing to be allowed, a walk-thru campaign that is not linked and
     * a loaded app definition; it is refused when the campaign is published and the
     * app definition permits preview editing or editing is not restricted.
     */
    public final boolean shouldUseOverlay() {
        // Worked cases with editing allowed and settings loaded: an unpublished, non-linked
        // walk-thru gives true; a published one gives false when isPreviewEditable is true or
        // isEditRestricted is false, and true only when preview editing is off and editing is
        // restricted. Exceptions are logged and give false.
        try {
            if (sdk.getBuffer().isEditAllowed()) {
                if (currentCampaign == null) {
                    return false;
                }

                if ((currentCampaign.isWalkthrough()) && !(currentCampaign.getSettings().isLinked())) {

                    if (previewSettings != null) {
                        return !((previewSettings.isPreviewEditable() || !sdk.getBuffer().isEditRestricted()) && isPendingCapture());
                    }

                }

                return false;
            }
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public void onStepEnded(ActionHost host) {
    }

    /**
     * Checks whether the current user may edit the previewed walk-thru.
     * <p>
     * Requires editing to be allowed, a walk-thru campaign that is not linked and
     * a loaded app definition; it is refused when the campaign is published and the
     * app definition permits preview editing or editing is not restricted.
     */
    public final boolean hasEditAccess() {

        // Same rule as shouldUseOverlay, with hasEditableCampaign in place of isPendingCapture;
        // here getSettings is read through an ActionHost cast, so a walk-thru of another type
        // throws, is logged and yields false. Example: a published walk-thru with preview editing
        // allowed gives false, an unpublished one gives true.
        try {
            Campaign promotion = this.currentCampaign;

            if (sdk.getBuffer().isEditAllowed()) {

                if ((promotion == null) || !(promotion.isWalkthrough()) || ((ActionHost) promotion).getSettings().isLinked()) {
                    return false;
                }

                if (previewSettings != null) {
                    return !((previewSettings.isPreviewEditable() || !sdk.getBuffer().isEditRestricted()) && hasEditableCampaign());
                }

                return false;
            }
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Determines whether the supplied campaign and the current one are both not SWT.
     */
    public final boolean isNonSwtCampaign(ActionHost host) {
        // Example: a non-SWT host with no current campaign gives true; a null host, an SWT host or
        // an SWT current campaign gives false.
        return (host != null)
                && (host.getType() != MessageType.SWT)
                && (currentCampaign == null
                || currentCampaign.getType() != MessageType.SWT);
    }

    /**
     * Toolbar: restarts the campaign from the given step.
     */
    @Override
    public void onGoToStep(Integer stepIndex) {
        // Stores the toolbar's step index, which applyCampaign uses as the start step, then
        // reloads translations and refreshes.
        this.currentStepIndex = stepIndex;
        fetchLanguageAndRefresh();
    }

    /**
     * Removes the SpotlightView from its parent and clears the reference.
     */
    public final void removeHighlightView() {
        // Detaches the spotlight and drops the reference so the next auto-paused step creates a
        // new one.
        if (highlightView != null) {
            ViewUtils2.removeFromParent(highlightView);
            highlightView = null;
        }
    }

    /**
     * Toolbar: forwards the screen event matching the overlay's visibility.
     */
    @Override
    public void onPanelClosed() {
        // Sends the overlay event while the panel is still visible, otherwise a step event with no
        // step.
        forwardPromotion((previewOverlay != null && previewOverlay.isShown())
                ? ScreenEvent.overlay() : ScreenEvent.forStep(null));
    }

    /**
     * Toolbar: opens the edit options.
     */
    @Override
    public void onEditStep(Integer stepIndex) {
        // The given index is not used; the edit flow works on the campaign's current step.
        showEditOptions();
    }

    /**
     * Shows a dialog to pick a step and then restarts the campaign from that step.
     * <p>
     * On confirmation, the selected step index is stored into {@code currentStepIndex}
     * and {@link #refreshCampaigns(boolean)} is triggered to reload the campaign.
     */
    public final void showGoToStepDialog() {
        try {
            // Only ActionHost campaigns with a current activity get the dialog; otherwise nothing
            // is shown.
            if (this.currentCampaign instanceof ActionHost) {
                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                if (activity == null)
                    return;

                final NumberPicker numPicker = new NumberPicker(activity);
                ActionHost promotion = (ActionHost) this.currentCampaign;
                // The picker shows one-based numbers from 1 to the step count; a five-step
                // campaign offers 1 to 5.
                numPicker.setMaxValue(promotion.getStepCount());
                numPicker.setMinValue(1);
                numPicker.setWrapSelectorWheel(false);
                // Blocks focus on the inner text field, so values are chosen by scrolling and
                // cannot be typed.
                numPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                tintNumberPickerDivider(numPicker);

                FrameLayout container = new FrameLayout(activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ActivityProvider.parseDimension("width", "200px", 1),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);

                container.addView(numPicker, params);

                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, UiDefaults.fallbackColor);
                dialogBuilder.setView(container);
                dialogBuilder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Converts back to zero-based, so picking 3 stores 2.
                                    // refreshCampaigns(false) makes CampaignRefreshCallback apply
                                    // the campaign directly, without the AutoSteps dialog.
                                    currentStepIndex = numPicker.getValue() - 1;
                                    refreshCampaigns(false);
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    Logger.error(e.getMessage());
                                }
                            }
                        });
                dialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                showDialog(dialogBuilder, "Go to Step", null);
            }
        } catch (Exception e) {
            Logger.error("failed to createStartingStepDialog " + e.getMessage());
        }
    }

    /**
     * @return {@code true} if the current campaign is a published walk-thru.
     */
    public final boolean isPendingCapture() {
        // Same test as hasEditableCampaign; shouldUseOverlay relies on this one. Exceptions are
        // logged and give false.
        try {
            boolean isPendingCapture = false;
            if ((this.currentCampaign != null) && (currentCampaign.isWalkthrough()) && currentCampaign.isPublished()) {
                isPendingCapture = true;
            }
            return isPendingCapture;
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * @return {@code true} if the current campaign is a published walk-thru.
     */
    public final boolean hasEditableCampaign() {
        // Used by hasEditAccess and the edit flows, where true routes to the published warning
        // first.
        try {
            Campaign promotion = this.currentCampaign;
            if ((promotion != null) && (promotion.isWalkthrough()) && promotion.isPublished()) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Runs the post actions of the walk-thru.
     */
    @Override
    public void onStepDisplayed(ActionHost actionHost, String actionId) {
        // Post actions run only when getStatus() is 0; a non-empty actionId runs that single
        // action, otherwise all post actions of the walk-thru run. Exceptions are logged.
        try {
            if ((actionHost.getStatus() == 0)) {
                if ((!TextUtils.isEmpty(actionId))) {
                    CampaignManager.getInstance().handlePostAction(actionId, actionHost);
                } else {
                    CampaignManager.getInstance().runPostActions(actionHost);
                }
            }
        } catch (Exception e) {
            Logger.error("Failed to handle post actions: " + e.getLocalizedMessage());
        }
    }

    /**
     * Loads the translations of the chosen or default language when languages are
     * available, then triggers {@link #refreshCampaigns(boolean)}.
     */
    public final void fetchLanguageAndRefresh() {
        // Translations load only when the settings list languages and an id is known; languageId
        // wins and goes to getAppLanguages, otherwise defaultLanguageId goes to getTranslations.
        // Each path, including HTTP errors and exceptions, still ends in refreshCampaigns(true).
        try {
            if (previewSettings != null && previewSettings.hasLanguages()
                    && (!TextUtils.isEmpty(languageId) || !TextUtils.isEmpty(defaultLanguageId))) {

                HttpCallback callback = new HttpCallback() {
                    @Override
                    public void httpCallCompletedWithError(JSONObject response, Error error) {
                        Logger.error("Fetching multi language map - httpCallCompletedWithError");
                        refreshCampaigns(true);
                    }

                    @Override
                    public void httpCallCompletedWithOk(JSONObject response, Map<String, List<String>> headers) {
                        Logger.debug("Fetching multi language map - httpCallCompletedWithOk");
                        if (response != null) {
                            TranslationManager.getInstance().loadContexts(response);
                        }
                        refreshCampaigns(true);
                    }
                };

                if (!TextUtils.isEmpty(languageId)) {
                    AnalyticsTracker.getInstance().getAppLanguages(null, languageId, true, callback);
                } else if (!TextUtils.isEmpty(defaultLanguageId)) {
                    AnalyticsTracker.getInstance().getTranslations(defaultLanguageId, callback);
                }
            } else {
                refreshCampaigns(true);
            }
        } catch (Exception e) {
            Logger.error("failed to get language anf refresh campaign");
            refreshCampaigns(true);
        }
    }

    /**
     * Shows the step panel for SWT campaigns, otherwise the preview menu.
     */
    @Override
    public void onHide() {
        // After the base hide, nothing is shown inside the campaigns activity. For an SWT campaign
        // that isNotBlocked, the step panel is shown, built once with the buffer's edit flag and
        // reused; every other case opens the preview menu.
        super.onHide();

        Activity currentCampaignActivity = ActivityTracker.getInstance().getCurrentActivity();
        if (!(currentCampaignActivity instanceof WMPromotionsActivity) && currentCampaignActivity != null) {
            if (currentCampaign != null && currentCampaign.getType() == MessageType.SWT && isNotBlocked()) {
                forwardPromotion(ScreenEvent.overlay());
                if (previewOverlay == null) {
                    previewOverlay = new PreviewStepPanel(currentCampaignActivity, currentCampaign, this, sdk.getBuffer().isEditAllowed());
                }
                previewOverlay.show();
            } else {
                showPreviewMenu();
            }
        }
    }

    @Override
    public void onWalkThroughStarted(ActionHost host) {
    }

    /**
     * Shows a dialog telling the user that the current step could not be found.
     */
    public final void showCantFindStepDialog() {
        final Context context = ActivityTracker.getInstance().getCurrentActivity();
        // Only for an ActionHost campaign with an activity. The title shows the one-based step, so
        // index 2 reads "Can't Find Step - 3"; screen and target text are added when the step has
        // a target.
        if (context != null && this.currentCampaign instanceof ActionHost) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, UiDefaults.fallbackColor);
            dialogBuilder.setTitle("Can't Find Step - " + (((ActionHost) this.currentCampaign).getCurrentStepIndex() + 1));
            abbi.io.abbisdk.Step step = ((ActionHost) this.currentCampaign).getCurrentStep();
            if (step != null && step.getTarget() != null) {
                dialogBuilder.setMessage("Screen: " + step.getScreenName() + "\nText: " + step.getTarget().getText());
            }
            // Edit button only with edit access; it follows the same order as showEditOptions:
            // published warning, then caution warning, then step actions.
            if (hasEditAccess()) {
                dialogBuilder.setPositiveButton("Edit Walk-thru",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (hasEditableCampaign()) {
                                    showPublishedWarning(context);
                                } else if (!sdk.getBuffer().isCautionAcknowledged()) {
                                    showEditCautionDialog(context);
                                } else {
                                    showStepActionDialog(context);
                                }
                            }
                        });
            }
            // The handler is empty; the dialog still closes because AlertDialog buttons dismiss it
            // by default.
            dialogBuilder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showDialog(dialogBuilder);
                }
            });
        }
    }

    /**
     * Toolbar: shows the language dialog.
     */
    @Override
    public void onChangeLanguage() {
        // Sends the screen event for the panel's state, then fetches languages for the selection
        // dialog.
        onPanelClosed();
        fetchLanguages();
    }

    /**
     * Reports a step that could not be shown.
     */
    @Override
    public void onStepExited(final ActionHost host, final abbi.io.abbisdk.Step status) {
        // Dismissed or skipped steps are ignored. Status code 6 opens the pending-capture dialog
        // after 500 ms; any other code opens the can't-find dialog.
        if (!status.isDismissed() && !status.isSkipped()) {
            if (status.getStatusCode() == 6) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPendingCapture();
                    }
                }, 500L);
            } else {
                showCantFindStepDialog();
            }
        }
    }

    /**
     * Opens the edit flow, warning first about published campaigns or unacknowledged caution.
     */
    public final void showEditOptions() {
        // Needs a current activity. A published walk-thru gets the published warning, whose OK
        // goes straight to step actions; otherwise the caution warning appears until acknowledged,
        // and after that the step action dialog opens directly.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (hasEditableCampaign()) {
            showPublishedWarning(activity);
        } else if (!sdk.getBuffer().isCautionAcknowledged()) {
            showEditCautionDialog(activity);
        } else {
            showStepActionDialog(activity);
        }
    }

    /**
     * Called when a step is played in preview.
     */
    @Override
    public void onStepPlayed(ActionHost host) {
        // Built up front so the posted runnable below can forward it.
        final Step step = new Step(host, false,
                isNonSwtCampaign(host), false);

        // Keeps the panel's highlighted step in line with the walk-thru.
        if (previewOverlay != null && previewOverlay instanceof PreviewStepPanel) {
            abbi.io.abbisdk.Step stepForHighlight = host.getCurrentStep();
            if (stepForHighlight != null) {
                ((PreviewStepPanel) previewOverlay).setCurrentStep(stepForHighlight.getIndex());
            }
        }
        // The playing event goes out only while no panel is visible; the posted event below then
        // picks overlay or step by the panel's state when it runs.
        if (previewOverlay == null || !previewOverlay.isShown()) {
            forwardPromotion(ScreenEvent.playing(false));
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                forwardPromotion((previewOverlay != null && previewOverlay.isShown()) ? ScreenEvent.overlay() : ScreenEvent.forStep(step));
            }
        });
    }

    /**
     * Fetches available languages and shows a selection dialog.
     */
    public final void fetchLanguages() {
        // The builder is created now and filled and shown by LanguageListCallback once the
        // language list arrives; errors in this setup are logged.
        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, UiDefaults.fallbackColor);

            PromotionService service = new PromotionService();
            String dfa = sdk.getBuffer().getDfa();
            String testDfa = sdk.getBuffer().getTestDfa();
            service.fetchLanguages(dfa, testDfa, new LanguageListCallback(this, dialogBuilder));
        } catch (Exception e) {
            Logger.error("");
        }
    }

    /**
     * Called when the walkthrough moves to another step.
     */
    @Override
    public void onStepTransition(ActionHost host, abbi.io.abbisdk.Step previousStep,
                                 abbi.io.abbisdk.Step currentStep, ViewTarget viewTarget) {
        // Draws a spotlight over the target of an auto step that is set to auto pause; without a
        // target or activity nothing happens.
        final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (viewTarget == null || activity == null) {
            return;
        }

        try {
            if (currentStep.isAutoStep()
                    && currentStep.isAutoPaused()) {
                final Rect rect = new Rect();
                ViewGroup container;
                // Virtual targets use the bounds from the web description, rounded to whole
                // pixels; native targets use the view's global visible rect. When neither is
                // available the rect stays empty.
                if (viewTarget.isVirtual()) {
                    final Promotion promotion = viewTarget.getWebTarget();
                    if (promotion != null) {
                        final WMElementDescription description = promotion.getDescription();
                        if (description != null) {
                            final ElementDescription bounds = description.getBounds();
                            if (bounds != null) {
                                bounds.getRect().round(rect);
                            }
                        }
                    }
                } else if (viewTarget.getView() != null) {
                    viewTarget.getView().getGlobalVisibleRect(rect);
                }
                // With a topmost view, the rect is shifted into the top-level window's
                // coordinates: a view at global left 300 in a window placed at x 100 gives left
                // 200. The spotlight then takes the top-level view's size.
                final boolean hasTopmostView = ViewUtils2.hasTopmostView();
                if (hasTopmostView && viewTarget.getView() != null) {
                    container = (ViewGroup) ViewUtils2.findTopmostView();

                    View topView = ViewUtils2.getTopLevelView(viewTarget.getView());
                    int[] outLocations = new int[2];
                    topView.getLocationInWindow(outLocations);

                    rect.left -= outLocations[0];
                    rect.right -= outLocations[0];
                    rect.top -= outLocations[1];
                    rect.bottom -= outLocations[1];

                    highlightView = new SpotlightView(activity, rect, topView.getWidth(), topView.getHeight(), null, true);
                    highlightView.setLayoutParams(new RelativeLayout.LayoutParams(topView.getWidth(), topView.getHeight()));
                } else {
                    // Otherwise the spotlight covers the activity's decor view and is sized to it;
                    // a null decor view leaves highlightView as it was.
                    container = (ViewGroup) ViewUtils2.getDecorView(activity);
                    if (container != null) {
                        highlightView = new SpotlightView(activity, rect, container.getWidth(), container.getHeight(), null, true);
                    }
                }

                // The view is created here but added on the main looper; highlightView is read
                // when the post runs.
                final ViewGroup parent = container;
                // attach the spotlight view on the main thread
                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (parent != null) {
                                        parent.addView(highlightView);
                                    }
                                } catch (Exception e) {
                                    Logger.error("failed to add view " + e.getMessage());
                                }
                            }
                        });

                // a touch inside the highlighted rect removes the overlay and pauses the
                // walkthrough; touches elsewhere are consumed
                if (highlightView != null) {
                    // A touch inside the rect removes the spotlight, pauses the walk-thru and
                    // returns false so the event is not consumed; any other touch is consumed.
                    // With a topmost view, view-local coordinates are checked too, since the rect
                    // was shifted into window coordinates.
                    highlightView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (rect.contains((int) event.getRawX(), (int) event.getRawY()) ||
                                    hasTopmostView && rect.contains((int) event.getX(), (int) event.getY())) {
                                removeHighlightView();
                                CampaignManager.getInstance().pauseWalkthrough();
                                return false;
                            }

                            return true;
                        }
                    });
                }
            }
        } catch (Exception viewError) {
            Logger.error(viewError.getMessage());
        }
    }

    /**
     * Shows a dialog prompting the user to capture the pending step.
     */
    public final void showPendingCapture() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();

        // Only for an ActionHost campaign with an activity. The Capture button appears only with
        // edit access and editing allowed; it recaptures the current step in mode 1 and dismisses
        // displayed campaigns. Cancel only closes.
        if (activity != null && this.currentCampaign instanceof ActionHost) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, UiDefaults.fallbackColor);
            dialogBuilder.setTitle("This Step is Pending Capture");
            abbi.io.abbisdk.Step step = ((ActionHost) this.currentCampaign).getCurrentStep();
            if (step != null) {
                dialogBuilder.setMessage("Capture an element for the step with text " +
                        "<<" + step.getText() + ">>");
            }

            if (hasEditAccess()) {
                // Captured when the dialog is built, so Capture targets the step that was pending
                // then.
                final int stepIndex = ((ActionHost) this.currentCampaign).getCurrentStepIndex();
                if (sdk.getBuffer().isEditAllowed()) {
                    dialogBuilder.setPositiveButton("Capture",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (currentCampaign != null) {
                                        final StepRecorder task = new StepRecorder(sdk,
                                                (ActionHost) PowerModePreview.this.currentCampaign,
                                                stepIndex, stepIndex, 1, null);
                                        runTask(task);
                                        dismissAllCampaigns();
                                    }
                                }
                            });
                }
            }
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            showDialog(dialogBuilder);
        }
    }

    /**
     * Triggered from the preview toolbar to jump into the campaigns screen.
     */
    @Override
    public void onPreviewAnother() {
        // Same as the menu entry: dismiss campaigns, show the list screen and load campaigns.
        openCampaignList();
    }

    /**
     * Shows the main preview menu.
     */
    public final void showPreviewMenu() {
        // Four menu variants: with edit access the list adds "Edit Walk-Thru" and "Go to Step",
        // and "Change Language" appears only when the settings list languages. The refresh label
        // carries the one-based step when one is set, such as "Refresh Campaign (step 3)" for
        // index 2.
        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, UiDefaults.fallbackColor);
            // "Change Language" is offered only when the app definition has languages
            if (previewSettings != null && previewSettings.hasLanguages()) {
                menuOptions = new String[]{
                        "Edit Walk-Thru",
                        "Refresh Campaign"
                                + (currentStepIndex != null ? " (step " + (currentStepIndex + 1) + ")" : ""),
                        "Go to Step", "Change Language", "Preview Another Campaign", "Stop Preview"};
            } else {
                menuOptions = new String[]{
                        "Edit Walk-Thru",
                        "Refresh Campaign"
                                + (currentStepIndex != null ? " (step " + (currentStepIndex + 1) + ")" : ""),
                        "Go to Step", "Preview Another Campaign", "Stop Preview"};
            }

            if (!hasEditAccess()) {
                if (previewSettings != null && previewSettings.hasLanguages()) {
                    menuOptions = new String[]{
                            "Refresh Campaign"
                                    + (currentStepIndex != null ? " (step " + (currentStepIndex + 1) + ")" : ""),
                            "Change Language", "Preview Another Campaign", "Stop Preview"};
                } else {
                    menuOptions = new String[]{"Refresh Campaign"
                            + (currentStepIndex != null ? " (step " + (currentStepIndex + 1) + ")" : ""),
                            "Preview Another Campaign", "Stop Preview"};

                }
            }
            dialogBuilder.setItems(menuOptions,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (menuOptions != null) {
                                    int action = -1;
                                    String selected = menuOptions[which];

                                    // Labels map to actions by text; the refresh label varies, so
                                    // it matches no case, action stays -1 and the default branch
                                    // checks its prefix.
                                    switch (selected) {
                                        case "Preview Another Campaign":
                                            action = 0;
                                            break;
                                        case "Edit Walk-Thru":
                                            action = 1;
                                            break;
                                        case "Go to Step":
                                            action = 2;
                                            break;
                                        case "Change Language":
                                            action = 3;
                                            break;
                                        case "Stop Preview":
                                            action = 4;
                                            break;
                                    }
                                    switch (action) {
                                        case 0:
                                            Logger.debug("showSelectAdminActionDialog - Back to Campaigns");
                                            openCampaignList();
                                            break;
                                        case 1:
                                            showEditOptions();
                                            break;
                                        case 2:
                                            showGoToStepDialog();
                                            break;
                                        case 3:
                                            Logger.debug("Change Language");
                                            fetchLanguages();
                                            break;
                                        case 4:
                                            stopPreviewAndClose();
                                            break;
                                        default:
                                            if (menuOptions[which].startsWith("Refresh Campaign")) {
                                                Logger.debug("showSelectAdminActionDialog - Refresh campaign");
                                                fetchLanguageAndRefresh();
                                            }
                                            break;
                                    }
                                }

                                // Dismissed only after the action returns; if the action throws,
                                // the error is logged and this line is skipped.
                                dialog.dismiss();
                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                        }
                    });
            dialogBuilder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // The subtitle is the quoted campaign name with step progress from buildCampaignTitle.
            showDialog(dialogBuilder, "Preview", (this.currentCampaign != null)
                    ? buildCampaignTitle(this.currentCampaign) : "");
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Displays the "Simulate" dialog.
     */
    public final void showSimulateDialog() {
        // "Simulate as new user" stores a device id of "simulate_" plus a random UUID, then
        // restarts after 150 ms; "Simulate my past activity" restarts at once. Cancel removes the
        // stored promotions, goals and simulate goal names, then runs ViewAction.
        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, UiDefaults.fallbackColor);

            String[] fullList = {
                    "Simulate as new user",
                    "Simulate my past activity"
            };

            dialogBuilder.setItems(fullList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Logger.debug("Simulate as new user");
                            String newDeviceId = "simulate_" + UUID.randomUUID().toString();
                            SdkDataManager.getInstance().putSystemValue("POWER_MODE_SIMULATE_DEVICE_ID", newDeviceId);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    restartAppForSimulate(ActivityTracker.getInstance().getCurrentActivity());
                                }
                            }, 150L);
                            break;
                        case 1:
                            Logger.debug("Simulate my past activity");
                            restartAppForSimulate(ActivityTracker.getInstance().getCurrentActivity());
                            break;
                    }
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SdkDataManager sdkDataManager = SdkDataManager.getInstance();
                    sdkDataManager.removeSystemValue("POWER_MODE_SIMULATE_PROMOTIONS");
                    sdkDataManager.removeSystemValue("POWER_MODE_SIMULATE_GOALS_IDS");
                    sdkDataManager.clearSimulateGoalNames();
                    dialog.dismiss();
                    ViewAction task = new ViewAction(sdk);
                    runTask(task);
                }
            });

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showDialog(dialogBuilder, "Simulate",
                            "Notice: The mode will be on until you select \"Stop Simulate\" from the menu.");
                }
            });
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Loads all campaigns and shows them in an activity.
     */
    public final void loadCampaigns() {
        // Without an sdk nothing is fetched.
        if (sdk == null) {
            return;
        }
        PromotionService service = new PromotionService();
        // Passes a null campaign id, unlike refreshCampaigns, which passes the current campaign's
        // id.
        service.fetchPromotions(null, sdk.getBuffer().getDfa(),
                sdk.getBuffer().getTestDfa(), new PromotionService.PromotionsCallback() {

                    @Override
                    public void onError(Error error) {
                        try {
                            // A 403 response is not reported.
                            if (error == null || !"403".equals(error.getMessage())) {
                                // The alert is posted to the main looper because showAlertMessage
                                // shows its dialog on the calling thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showAlertMessage("Failed to get campaigns");
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Logger.error("failed to handle with onCampaignsErrorResponse " + e.getMessage());
                        }
                    }

                    @Override
                    public void onPromotionsLoaded(ArrayList<Campaign> campaigns) {
                        // Cached before the activity opens; the campaign-chosen broadcast later
                        // looks campaigns up by name in this cache.
                        CampaignCache.getInstance().setCampaignList(campaigns);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Context context = ActivityTracker.getInstance().getCurrentActivity();
                                boolean allowEdit = sdk.getBuffer().isEditAllowed();
                                if(context != null) {
                                    // The list activity gets state 1 and the buffer's edit flag;
                                    // it opens only when an activity is current.
                                    Intent intent = new Intent(context, WMPromotionsActivity.class);
                                    intent.putExtra("activity_state", 1);
                                    intent.putExtra("is_allow_to_edit", allowEdit);
                                    context.startActivity(intent);
                                }
                                // A presenter with no campaign is run, even when no activity was
                                // current.
                                PowerModePreview checkPreview = new PowerModePreview(sdk);
                                runTask(checkPreview);
                            }
                        });
                    }
                });
        // Labels are fetched alongside the campaigns and cached; errors are ignored.
        service.fetchCampaignLabels(sdk.getBuffer().getDfa(), sdk.getBuffer().getTestDfa(), new PromotionService.LabelsCallback() {
            @Override
            public void onError() {
            }

            @Override
            public void onLabelsLoaded(ArrayList<CustomLabel> labels) {
                CampaignCache.getInstance().setPromoExtras(labels);
            }
        });
    }

    /**
     * Stops the current preview and returns to the Power Mode presenter.
     */
    public final void stopPreviewAndClose() {
        Logger.debug("Stop preview");
        // Displayed campaigns are dismissed before ViewAction takes over.
        dismissAllCampaigns();
        runTask(new ViewAction(sdk));
    }

    public final String buildCampaignTitle(Campaign campaign) {
        // Example: a walk-thru named Tour at index 1 of 4 steps gives Tour in double quotes
        // followed by " (2/4) " with a trailing space; other campaigns give only the quoted name.
        // If reading the name throws, only the opening quote is returned.
        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        try {
            sb.append(campaign.getName());
            sb.append("\"");
            if (campaign.isWalkthrough()) {
                ActionHost host = (ActionHost) campaign;
                sb.append(" (").append(host.getCurrentStepIndex() + 1)
                        .append("/").append(host.getStepCount()).append(") ");
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Registers this preview instance and loads the app definition and language settings.
     */
    @Override
    public void register() {
        super.register();
        // The session listener and screen event apply only when a promotion controller exists; the
        // null-step event is skipped inside the campaigns activity.
        if (this.getPromotionController() != null) {
            sdk.getOrCreateSession().addListener(this);
            Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
            if (this.currentCampaign != null && !(currentActivity instanceof WMPromotionsActivity)) {
                forwardPromotion(ScreenEvent.forStep(null));
            }
        }
        // Settings are reloaded on every register; the language map is reset so the next language
        // fetch fills it again, and the default language id comes from the session tag.
        this.previewSettings = ActivityTracker.getInstance().getAppConfig();
        if (this.previewSettings != null) {
            this.selectedLanguage = AppSession.getInstance().getLanguage();
            this.languageMap = null;
            this.defaultLanguageId = AppSession.getInstance().getSessionTag();
        }
    }

    /**
     * Unregisters this preview instance from the SDK.
     */
    @Override
    public void unregister() {
        super.unregister();
        // Removes the spotlight and clears loaded translations after base unregistration.
        removeHighlightView();
        TranslationManager.getInstance().clearContexts();
    }

}
