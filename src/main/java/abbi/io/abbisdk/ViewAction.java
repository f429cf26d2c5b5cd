/*
 * Drives the SDK's power mode. It owns the floating menu overlay, reacts to bus broadcasts and
 * routes menu choices (capture, preview, simulate, captured items, app info, exit) to network
 * fetches and tasks. Fetches go through PromotionService, and their callbacks fill CampaignCache.
 * The results come back through the static call helpers, which the anonymous listeners and the
 * campaign runnables use to reach the instance methods. Preview and simulate both begin with
 * loadCampaigns. Preview then opens the promotions activity with state 1, while simulate first
 * fetches goals and opens it with state 2. Errors whose message is 403 are dropped without a
 * message.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.promo.CampaignCache;
import app.promo.SdkIcons;
import app.promo.UiDefaults;
import app.promo.CustomLabel;
import promo.ElementDispatch;
import app.promo.ImageCache;
import app.promo.IntegrationDialog;
import app.promo.ScreenEvent;
import app.promo.ScreenView;
import app.promo.ScreenRecord;
import app.promo.SessionHolder;
import app.promo.TaskRecord;
import app.promo.ViewUtils2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ViewAction extends BaseAction implements PowerModeMenu.PowerModeListener {
    /**
     * Null when no activity was current at construction. It is rebuilt on configuration change
     * only if it already exists, and created on demand in onHide.
     */
    public PromptBanner overlay;

    public ViewAction(SessionHolder sessionHolder) {
        super(sessionHolder);

        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        // The overlay and the session registration both depend on a current activity. Without one,
        // the overlay stays null until onHide creates it.
        if (activity != null) {
            boolean canEdit = sdk.getBuffer().canEdit();
            overlay = new PowerModeMenu(activity, this, canEdit);
            sdk.getOrCreateSession().register();
        }
    }

    @Override
    public boolean isPromotionActive() {
        // While the overlay is on screen, this hides it and reports true. The base class decides
        // only when the overlay is absent or not shown.
        if(overlay != null && overlay.isShown()) {
            overlay.hide(true);
            return true;
        }
        return super.isPromotionActive();
    }

    @Override
    public void onBroadcast(String bus, Bundle args) {
        // The base class handles every bus first. The cases below add power-mode handling, and
        // other bus keys get nothing more.
        super.onBroadcast(bus, args);

        switch (bus) {
            case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                // The menu is rebuilt for the current activity only if one existed before, so a
                // configuration change never creates the first overlay.
                if(overlay != null) {
                    try {
                        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                        if (activity != null) {
                            boolean canEdit = sdk.getBuffer().canEdit();
                            overlay = new PowerModeMenu(activity, this, canEdit);
                        }
                    } catch (Exception e) {
                        SdkLog.error(e.getMessage());
                    }
                }
                break;

            case "walkme.sdk.KEY_SYNC_APP":
                try {
                    // The integration dialog task is built and run one second later on the main
                    // thread. It uses the app key and a null third argument.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runTask(new IntegrationDialog(
                                    sdk,
                                    sdk.getBuffer().getAppKey(),
                                    null));
                        }
                    }, 1000);
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
                break;

            case "walkme.sdk.KEY_SEND_LOGS":
                try {
                    String appUrl = sdk.getBuffer().getAppUrlTemplate();
                    // Without a URL template the method returns, which here has the same effect as
                    // break.
                    if(appUrl == null) {
                        SdkLog.error("No appUrl!");
                        return;
                    }

                    // For a template X/${ROUTE} and token T, the base becomes X/logs?auth=T. Each
                    // session JSON key k with value v then adds &k=v, with only v URL-encoded, so
                    // a value "a b" is sent as a+b.
                    String url = appUrl.replace("${ROUTE}", "logs");
                    StringBuilder builder = new StringBuilder(
                            String.format("%s?auth=%s", url, sdk.getBuffer().getAuthToken())
                    );

                    JSONObject json = AppSession.getInstance().toJson();
                    Iterator<String> itr = json.keys();
                    while (itr.hasNext()) {
                        String s = itr.next();
                        builder.append(
                                String.format("&%s=%s", s,
                                        URLEncoder.encode(json.get(s).toString(), "utf-8"))
                        );
                    }

                    PromotionService manager = new PromotionService();
                    // The log file is uploaded to the built URL with the app id and token. Any
                    // failure in building or uploading is only logged.
                    manager.uploadFile(builder.toString(), SdkLog.getLogFile(),
                            sdk.getBuffer().getAppId(), sdk.getBuffer().getAuthToken());
                } catch (Exception e) {
                    SdkLog.error("Error on sending logs " + e.getMessage());
                }
                break;
        }
    }

    //***************************************************************
    // PowerModeMenu
    //***************************************************************

    @Override
    public void onNewCapture() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        // The capture menu opens only when an activity is current. Otherwise the choice is
        // ignored.
        if(activity != null)
            showCaptureMenu(activity);
    }

    @Override
    public void onExitPowerMode() {
        resetSession();
    }

    @Override
    public void onPreview() {
        // State 1 is preview. It travels in the CampaignsCallback and reaches
        // openPromotionsWithState after campaigns load.
        loadCampaigns(1);
    }

    @Override
    public void onSimulate() {
        // State 2 is simulate. After campaigns load it leads to startSimulate instead of opening
        // the promotions screen directly.
        loadCampaigns(2);
    }

    /**
     * Dialog version of the power mode menu, used from onHide when the overlay is blocked. Item
     * positions 0 to 5 map to the numbered cases below, so reordering the items array means
     * renumbering the cases.
     */
    public final void showPowerModeMenu(final Context context) {
        try {
            final String[] items = {"Capture", "Preview", "Simulate", "Captured Items", "App Info", "Exit Power Mode"};
            AlertDialog.Builder builder = new AlertDialog.Builder(context, UiDefaults.fallbackColor);
            builder.setTitle("What would you like to do?");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case 0:
                            SdkLog.debug("showSelectAdminActionDialog - Capture");
                            callShowCaptureMenu(ViewAction.this, context);
                            break;

                        case 1:
                            SdkLog.debug("showSelectAdminActionDialog - preview");
                            callLoadCampaigns(ViewAction.this, 1);
                            break;

                        case 2:
                            SdkLog.debug("showSelectAdminActionDialog - Simulate");
                            callLoadCampaigns(ViewAction.this, 2);
                            break;

                        case 3:
                            SdkLog.debug("showSelectAdminActionDialog - Captured Items");
                            callFetchElements(ViewAction.this);
                            break;

                        case 4:
                            // Same launch as onAppInfo, but it uses the dialog's context instead
                            // of the current activity, with state 3.
                            try {
                                SdkLog.debug("showSelectAdminActionDialog - App Info");
                                boolean canEdit = sdk.getBuffer().canEdit();
                                Intent intent = new Intent(context, WMPromotionsActivity.class);
                                intent.putExtra("activity_state", 3);
                                intent.putExtra("is_allow_to_edit", canEdit);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                SdkLog.error(e.getMessage());
                            }
                            break;

                        case 5:
                            SdkLog.debug("showSelectAdminActionDialog - Exit Power Mode");
                            // Exiting here resets the session directly, as onExitPowerMode does.
                            resetSession();
                            break;
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            showDialog(builder);
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    //***************************************************************
    // Power mode
    //***************************************************************

    @Override
    public void onCapturedItems() {
        fetchElementsAndScreens();
    }

    @Override
    public void onAppInfo() {
        Context context = ActivityTracker.getInstance().getCurrentActivity();
        if(context != null) {
            boolean canEdit = sdk.getBuffer().canEdit();
            Intent intent = new Intent(context, WMPromotionsActivity.class);
            intent.putExtra("activity_state", 3);
            intent.putExtra("is_allow_to_edit", canEdit);
            context.startActivity(intent);
        }
    }

    /**
     * Does nothing without an sdk. Loaded lists go to dispatchElements, and errors other than 403
     * end in a message dialog on the main thread.
     */
    public final void fetchElementsAndScreens() {
        if(sdk == null)
            return;

        PromotionService promotionService = new PromotionService();
        promotionService.fetchElementsAndViews(sdk.getBuffer().getBaseUrl(),
                sdk.getBuffer().getAuthToken(),
                new PromotionService.ElementsAndViewsCallback() {
                    @Override
                    public void onError(Error error) {
                        try {
                            if(error != null && error.getMessage() != null) {
                                // The message is parsed as an integer. A non-numeric message
                                // throws, lands in the catch and is only logged, so no dialog
                                // appears, unlike CampaignsCallback, which shows one for any text
                                // but "403".
                                int code = Integer.parseInt(error.getMessage());
                                if (code == 403)
                                    return;
                            }

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callShowMessage(ViewAction.this,
                                            "Failed to get elements and screens list");
                                }
                            });
                        } catch (Exception e) {
                            SdkLog.error("failed to handle with onElementsAndScreensErrorResponse " + e.getMessage());
                        }
                    }

                    @Override
                    public void onLoaded(final List<Promotion> elements, final List<ScreenView> screens) {
                        // Loaded lists are not posted to the main thread like errors are. They go
                        // straight into an ElementDispatch task.
                        callDispatchElements(ViewAction.this, elements, screens);
                    }
                });
    }

    public final void dispatchElements(List<Promotion> elements, List<ScreenView> screens) {
        runTask(new ElementDispatch(sdk, elements, screens));
    }

    /**
     * Choices are matched by their label text, so renaming a label in the list means renaming its
     * case as well. With no sdk, a choice only dismisses the dialog.
     */
    public final void showCaptureMenu(final Context context) {
        final List<CharSequence> items = new ArrayList<>();
        items.add("Capture Screen");
        items.add("Capture Element");
        items.add("Capture Smart Walk-Thru");

        AlertDialog.Builder builder = new AlertDialog.Builder(context, UiDefaults.fallbackColor);
        builder.setTitle("Capture");
        builder.setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                try {
                    dialog.dismiss();
                    if (sdk != null) {
                        switch ((String) items.get(i)) {
                            case "Capture Screen":
                                runTask(new CapturedStepsScreen(sdk, null, null, 2, null, null));
                                break;

                            case "Capture Element":
                                runTask(new ElementCapture(sdk));
                                break;

                            case "Capture Smart Walk-Thru":
                                runTask(new SmartWalkThruScreen(sdk));
                                break;
                        }
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        showDialog(builder);
    }

    public final void showMessageDialog(final String msg) {
        try {
            // The current activity may be null. Any exception from building or showing the dialog
            // is logged and the message is dropped.
            final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiDefaults.fallbackColor);
            builder.setTitle(msg);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            showDialog(builder);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    @Override
    public void onHide() {
        super.onHide();

        final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        // After the base hide, power mode comes back on any current activity except the promotions
        // screen. When not blocked, it forwards an active screen event and shows the overlay,
        // creating it if needed. When blocked, it falls back to the dialog menu.
        if(activity != null && !(activity instanceof WMPromotionsActivity)) {
            if (isNotBlocked()) {
                forwardPromotion(ScreenEvent.active());
                if (overlay == null) {
                    boolean canEdit = sdk.getBuffer().canEdit();
                    overlay = new PowerModeMenu(activity, this, canEdit);
                }
                overlay.show();
            } else
                showPowerModeMenu(activity);
        }
    }

    /**
     * Needs both an sdk and a base URL. With no base URL nothing is fetched and no message is
     * shown.
     */
    public final void startSimulate() {
        if(sdk == null)
            return;

        PromotionService messenger = new PromotionService();
        if(sdk.getBuffer().getBaseUrl() != null) {
            messenger.fetchGoals(sdk.getBuffer().getBaseUrl(), sdk.getBuffer().getAuthToken(), new PromotionService.GoalsCallback() {
                @Override
                public void onGoalsLoaded(List<TaskRecord> goals) {
                    // Goals are turned into screen records, sorted by view time and cached as the
                    // promo list before the promotions screen opens with state 2.
                    List<ScreenRecord> screenList = ScreenRecord.fromRuleScreens(goals);
                    Collections.sort(screenList, ViewUtils2.getViewTimeComparator());
                    CampaignCache.getInstance().setPromoList(screenList);
                    callOpenPromotions(ViewAction.this, 2);
                }

                @Override
                public void onError(Error error) {
                    try {
                        if(error != null && error.getMessage() != null) {
                            // As in fetchElementsAndScreens, a non-numeric error message throws
                            // here and is only logged.
                            int code = Integer.parseInt(error.getMessage());
                            if (code == 403)
                                return;
                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callShowMessage(ViewAction.this,
                                        "Failed to start Simulate");
                            }
                        });
                    } catch (Exception e) {
                        SdkLog.error("failed to handle with onPowerModeApiGoalsErrorResponse " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Starts two independent fetches. The campaign fetch carries activityState into its callback
     * and decides between preview and simulate. The label fetch only fills the cache, and its
     * errors are ignored. Neither fetch waits for the other.
     */
    public final void loadCampaigns(final int activityState) {
        if(sdk == null)
            return;

        final PromotionService promotionService = new PromotionService();
        promotionService.fetchPromotions(null, sdk.getBuffer().getAppId(),
                sdk.getBuffer().getAuthToken(), new CampaignsCallback(this, activityState));

        promotionService.fetchCampaignLabels(sdk.getBuffer().getAppId(),
                sdk.getBuffer().getAuthToken(),
                new PromotionService.LabelsCallback() {
                    @Override
                    public void onLabelsLoaded(ArrayList<CustomLabel> labels) {
                        CampaignCache.getInstance().setPromoExtras(labels);
                    }

                    @Override
                    public void onError() {
                    }
                });
    }

    /**
     * Launches the promotions activity with the given state and edit flag, then runs the preview
     * task. With no current activity, neither happens.
     */
    public final void openPromotionsWithState(int state) {
        Context context = ActivityTracker.getInstance().getCurrentActivity();
        if(context != null) {
            boolean canEdit = sdk.getBuffer().canEdit();
            Intent intent = new Intent(context, WMPromotionsActivity.class);
            intent.putExtra("activity_state", state);
            intent.putExtra("is_allow_to_edit", canEdit);

            context.startActivity(intent);
            runTask(new PowerModePreview(sdk));
        }
    }

    @Override
    public void register() {
        super.register();
        try {
            // The rest runs only when a promotion controller exists. This becomes the session
            // listener, the screen goes idle, the cached campaign list is cleared and element
            // state tracking stops.
            if (getPromotionController() != null) {
                sdk.getOrCreateSession().setListener(this);
                forwardPromotion(ScreenEvent.idle());

                CampaignCache.getInstance().setCampaignList(null);
                ElementStateManager.getInstance().stop();

                // Cache power mode images
                ImageCache.getInstance().loadImage(SdkIcons.bubbleImageA, null);
                // Each load passes a null holder, so the image is only fetched into the cache and
                // set on no view.
                ImageCache.getInstance().loadImage(SdkIcons.bubbleImageB, null);
                ImageCache.getInstance().loadImage(SdkIcons.bubbleImageC, null);
                ImageCache.getInstance().loadImage(SdkIcons.bubbleImageD, null);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onDismissed() {
        // A dismissed overlay puts the screen back to idle, matching the idle event sent in
        // register.
        forwardPromotion(ScreenEvent.idle());
    }

    //***************************************************************
    // Static accessors
    //***************************************************************

    public static void callFetchElements(ViewAction action) {
        action.fetchElementsAndScreens();
    }

    /**
     * These helpers let the anonymous listeners and the campaign runnables reach the instance
     * methods. Each one only forwards its arguments.
     */
    public static void callLoadCampaigns(ViewAction action, int activityState) {
        action.loadCampaigns(activityState);
    }

    public static void callShowCaptureMenu(ViewAction action, Context context) {
        action.showCaptureMenu(context);
    }

    public static void callShowMessage(ViewAction action, String msg) {
        action.showMessageDialog(msg);
    }

    public static void callDispatchElements(ViewAction action, List<Promotion> elements, List<ScreenView> screens) {
        action.dispatchElements(elements, screens);
    }

    public static void callStartSimulate(ViewAction viewAction) {
        viewAction.startSimulate();
    }

    public static void callOpenPromotions(ViewAction action, int activityState) {
        action.openPromotionsWithState(activityState);
    }
}
