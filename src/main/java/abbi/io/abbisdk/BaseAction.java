/*
 * Abstract base for SDK states: each action shares one SessionHolder, receives event-bus
 * broadcasts and touch events, and can hand control to another action through runTask, which makes
 * that action the configuration's current state. Dialogs are tracked in one field so a
 * configuration-change broadcast can dismiss and re-show the same dialog; the dismissing flag
 * tells the dismiss listener to keep the reference during that cycle. The loader fragment and the
 * highlight border are added and removed by runnables posted to the main looper. The highlight
 * view lives in a field that its show and remove methods share. Token-expiry and data-fetch
 * broadcasts tear down campaigns, and for expiry the session is also restarted.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.promo.UiDefaults;
import promo.CampaignManager;
import app.promo.FlowStateHolder;
import app.promo.LinkedPromotionsTask;
import app.promo.SdkDataManager;
import app.promo.SessionHolder;
import app.promo.ViewUtils2;
import app.promo.VisibilityListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class BaseAction implements TouchDispatcher.TouchListener, EventBus.BusListener, VisibilityListener {

    /**
     * Session holder used by every method here; the actions this class starts (ResetTask,
     * LoginTask, ViewAction) are all built with this same instance.
     */
    public SessionHolder sdk;
    /**
     * Tag under which addLoaderFragment adds the progress fragment and removeLoaderFragment looks
     * it up again; both rely on the same value for removal to find the fragment.
     */
    private static String LOADER_TAG = "WALKME_FRAGMENT_LOADER";
    /**
     * Set just before a configuration-change dismiss so the dismiss listener keeps the dialog
     * reference for the immediate re-show; the listener resets it to false on that dismiss.
     */
    private boolean dismissing = false;
    /**
     * The highlight border currently attached to a decor view, or null; it is written and cleared
     * only inside runnables on the main looper, so show and remove never race each other.
     */
    private View loaderView;

    /**
     * Last dialog shown through showStyledDialog; cleared on a normal dismiss or a cancel, and
     * used to dismiss a visible predecessor before a new dialog is shown.
     */
    private AlertDialog dialog;

    /**
     * Registers with the event bus at construction, so every instance gets broadcasts from
     * creation on; the touch dispatcher registration happens separately in register. Of the listed
     * keys, onBroadcast here acts on only four: configuration change, data fetched and the two
     * token-expiry keys; the others reach it with no effect in this class.
     */
    public BaseAction(SessionHolder sdkInstance) {
        sdk = sdkInstance;
        EventBus.getInstance().register(this,
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN",
                "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE",
                "walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE",
                "walkme.sdk.KEY_SHOUTOUT_STARTED",
                "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN",
                "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN",
                "BUS_KEY_TOKEN_EXPIRED",
                "walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE",
                "walkme.sdk.KEY_SEND_LOGS",
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.KEY_SYNC_APP",
                "walkme.sdk.IS_APP_FOREGROUND",
                "BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN");
    }

    /**
     * The old session is closed and the cached configuration cleared before ResetTask becomes the
     * current state, so the reset task starts after the stale configuration is gone.
     */
    public void resetSession() {
        // close old session
        sdk.closeSession();
        // clear old configuration if exist
        sdk.getBuffer().clearConfiguration();
        // run new configuration task
        runTask(new ResetTask(sdk));
    }

    public OverlayContainer getPromotionController() {
        return sdk.getOrCreateSession();
    }

    /**
     * A session counts as active only when the holder already has one; the guarded methods below
     * check this before they call getOrCreateSession.
     */
    public boolean isSdkActive() {
        return sdk.hasSession();
    }

    public void stopSdk() {
        sdk.stopSession();
    }

    public boolean isNotBlocked() {
        return !ViewUtils2.hasPartialWindow();
    }

    /**
     * Despite the name, this delegates to pauseSession on the holder.
     */
    public void refreshSdk() {
        sdk.pauseSession();
    }

    public void showDialog(AlertDialog.Builder builder) {
        showDialog(builder, null, null);
    }

    /**
     * Title text is drawn in black; with a null or empty title no custom layout is built and the
     * builder's own content is shown.
     */
    public void showDialog(AlertDialog.Builder builder, String title, String message) {
        showStyledDialog(builder, title, message, Color.BLACK);
    }

    /**
     * Sets the task as the session's progress listener only when a session already exists;
     * otherwise the call does nothing.
     */
    public void forwardPromotion(LinkedPromotionsTask promotionControllerRunnable) {
        if (isSdkActive()) {
            sdk.getOrCreateSession().setProgressListener(promotionControllerRunnable);
        }
    }

    /**
     * Builds a two-button prompt on the current activity: Cancel only dismisses, Login makes a
     * LoginTask the current state. Any exception while building or showing is logged and no prompt
     * appears.
     */
    private void showLoginPrompt(String title, String message) {
        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiDefaults.fallbackColor);

            builder.setTitle(title);

            builder.setMessage(message);

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    runTask(new LoginTask(sdk));
                }
            });

            showDialog(builder);

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Dismisses a visible predecessor, builds the dialog, optionally swaps in a custom title and
     * message layout, shows it and then passes it to configureDialog. The dialog cannot be
     * cancelled by back or outside touches, so only its buttons or code close it. An exception
     * before show() is logged and leaves nothing on screen.
     */
    public void showStyledDialog(AlertDialog.Builder builder, String title, String message, final int textColor) {
        try {

            // Only one dialog is kept at a time; dismissing the earlier one runs its dismiss
            // listener, which nulls the field unless a configuration change is in progress.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            final AlertDialog alert = builder.create();

            // Divider between items
            ListView lv = alert.getListView();
            // getListView is null unless the builder was given list items, so the LTR direction
            // and the 2 px divider apply only to list dialogs.
            if (lv != null) {
                try {
                    lv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    lv.setTextDirection(View.TEXT_DIRECTION_LTR);
                } catch (Throwable t) {
                    Logger.error("" + t.getMessage());
                }
                // Color.parseColor throws on a malformed string; that exception escapes to the
                // outer catch, and the dialog is then never shown.
                lv.setDivider(new ColorDrawable(Color.parseColor(UiDefaults.dividerColor)));
                lv.setDividerHeight(2);
            }

            alert.setCanceledOnTouchOutside(false);
            alert.setCancelable(false);

            alert.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    // The field is set here at show time and again by configureDialog right after
                    // show().
                    BaseAction.this.dialog = alert;

                    // Give the buttons some color
                    TextView negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (negative != null) {
                        negative.setTextColor(Color.parseColor(UiDefaults.secondaryTextColor));
                    }

                    TextView positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positive != null) {
                        positive.setTextColor(Color.parseColor(UiDefaults.primaryColor));
                    }
                }
            });

            // Custom content is built only when a title is given; a message with no title is not
            // added here, so only the builder's own message, if any, appears. textColor applies to
            // the title alone, and the message keeps the default TextView colour.
            if (!TextUtils.isEmpty(title)) {

                // A layout to hold the title and the message
                LinearLayout titleMsgLayout = new LinearLayout(ActivityTracker.getInstance().getCurrentActivity());

                try {
                    titleMsgLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    titleMsgLayout.setTextDirection(View.TEXT_DIRECTION_LTR);
                } catch (Throwable t) {
                    Logger.error("" + t.getMessage());
                }

                // Sizes go through ViewUtils2.scaleToPx: 5 for the padding and for the top, end
                // and bottom margins, 10 for the start margin.
                int padding = ViewUtils2.scaleToPx(5);
                titleMsgLayout.setPadding(padding, padding, padding, padding);
                titleMsgLayout.setOrientation(LinearLayout.VERTICAL);

                // Parameters for the title and message text views
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = ViewUtils2.scaleToPx(5);
                int startMargin = ViewUtils2.scaleToPx(10);
                tvParams.setMargins(startMargin, margin, margin, margin);

                // Create the title and message text views
                LinearLayout titleMsgLayoutInner = new LinearLayout(ActivityTracker.getInstance().getCurrentActivity());
                titleMsgLayoutInner.setLayoutParams(tvParams);
                titleMsgLayoutInner.setOrientation(LinearLayout.VERTICAL);

                // Title
                TextView titleTextView = new TextView(ActivityTracker.getInstance().getCurrentActivity());
                titleTextView.setTextSize(20);
                titleTextView.setLineSpacing(1, 1);
                titleTextView.setText(title);
                titleTextView.setTypeface(null, Typeface.BOLD);
                titleTextView.setTextColor(textColor);

                titleMsgLayoutInner.addView(titleTextView);

                // Message
                if (!TextUtils.isEmpty(message)) {
                    TextView messageTextView = new TextView(ActivityTracker.getInstance().getCurrentActivity());
                    messageTextView.setTextSize(18);
                    messageTextView.setLineSpacing(1, 1);
                    messageTextView.setText(message);

                    titleMsgLayoutInner.addView(messageTextView);
                }

                titleMsgLayout.addView(titleMsgLayoutInner);
                // setView is applied before show() so the custom layout becomes the dialog's
                // content.
                alert.setView(titleMsgLayout);

            }

            alert.show();

            // Called after show() so the window's decor view exists for tagging and for the
            // delayed text pass.
            configureDialog(alert);

        } catch (Exception ex) {
            Logger.error("setDialogStyle " + ex.getMessage());
        }
    }

    /**
     * Tags the decor view, schedules a text-colour pass, records the dialog in the field and
     * installs the dismiss and cancel listeners that keep that field current. Every exception here
     * is swallowed without logging.
     */
    public void configureDialog(final AlertDialog alertDialog) {
        try {

            View dialogContent = null;

            // peekDecorView returns null when the decor has not been created yet, and tagging is
            // then skipped.
            if (alertDialog.getWindow() != null) {
                dialogContent = alertDialog.getWindow().peekDecorView();
            }

            if (dialogContent != null) {
                dialogContent.setTag("WALKME_VIEW");
            }

            // The 50 ms delay gives the dialog time to lay out its views before fixTextViews walks
            // them; if the window or decor is gone by then, the exception is logged.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        View alertDialogContent = alertDialog.getWindow().peekDecorView();
                        if (alertDialogContent != null) {
                            View dialogLayout = ViewUtils2.findDialogLayout(new WeakReference<>(alertDialogContent));
                            if (dialogLayout != null) {
                                fixTextViews(dialogLayout);
                            }
                        }
                    } catch (Exception ignore) {
                        Logger.error("" + ignore.getMessage());
                    }
                }
            }, 50);

            dialog = alertDialog;

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // a dismiss caused by a configuration change keeps the dialog reference
                    if (!dismissing) {
                        BaseAction.this.dialog = null;
                    } else {
                        dismissing = false;
                    }

                }
            });

            // A cancel always drops the reference, whatever the dismissing flag holds.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BaseAction.this.dialog = null;
                }
            });

        } catch (Exception ignore) {
        }

    }

    /**
     * Walks the view tree depth-first. Every TextView whose current colour is exactly Color.WHITE
     * turns black, and every TextView is forced to left-to-right. Buttons are TextView subclasses,
     * so the first branch handles them too. Example: a white title becomes black while a grey one
     * keeps its grey.
     */
    private void fixTextViews(View o) {

        if (o instanceof TextView) {
            try {
                TextView textView = (TextView) o;
                if (textView.getCurrentTextColor() == Color.WHITE) {
                    textView.setTextColor(Color.BLACK);
                }
                textView.setTextDirection(View.TEXT_DIRECTION_LTR);
                textView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable t) {
                Logger.error("" + t.getMessage());
            }
        } else if (o instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) o;

            for (int i = 0; i < vg.getChildCount(); i++) {
                fixTextViews(vg.getChildAt(i));
            }
        }

    }


    /**
     * Posted to the main looper; if no activity is current when it runs, nothing is added. The
     * ProgressFragment is placed in android.R.id.content under LOADER_TAG, and failures are only
     * logged.
     */
    public void addLoaderFragment() {

        // run this task on UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // add loader
                    Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
                    if (currentActivity == null) {
                        // if activity is null we cannot show anything so return
                        return;
                    }
                    ProgressFragment loader = new ProgressFragment();
                    FragmentManager fragmentManager = currentActivity.getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setCustomAnimations(android.R.animator.fade_in,
                            android.R.animator.fade_out);
                    fragmentManager
                            .beginTransaction()
                            .add(
                                    android.R.id.content,
                                    loader, LOADER_TAG).commit();
                    ft.commitAllowingStateLoss();

                } catch (Exception e) {
                    Logger.error(" addLoaderFragment failed :  " + e.getMessage());
                }
            }
        });

    }

    /**
     * The lookup uses the fragment manager of whichever activity is current when the runnable
     * runs, so it finds the loader only if that activity still holds it. With no matching fragment
     * the call does nothing.
     */
    public void removeLoaderFragment() {

        // post this task to the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();

                    if (currentActivity == null) return;

                    FragmentManager fragmentManager = currentActivity.getFragmentManager();
                    Fragment fragment = fragmentManager
                            .findFragmentByTag(LOADER_TAG);
                    if (fragment != null) {


                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.setCustomAnimations(android.R.animator.fade_in,
                                android.R.animator.fade_out);

                        Logger.debug("remove fragment with tag  = ");
                        ft.remove(fragment).
                                commit();
                    }
                } catch (Exception e) {
                    Logger.error(" removeLoaderFragment failed :  " + e.getMessage());
                }

            }
        });

    }

    /**
     * After delay ms on the main looper, this detaches whatever view loaderView holds at that
     * moment, which may be a border added by a showHighlightView call made after this one. A view
     * that has no parent stays in the field.
     */
    public void removeHighlightView(int delay) {

        // remove the highlight view from its parent after the given delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loaderView != null && loaderView.getParent() != null) {
                        ((ViewGroup) loaderView.getParent()).removeView(loaderView);
                        loaderView = null;
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
        }, delay);

    }

    /**
     * On the main looper this removes any previous border, then adds one built from rect, the
     * highlight colour and a width argument of 10 to the current activity's decor view. With no
     * current activity or no decor view, nothing changes.
     */
    public void showHighlightView(final RectF rect) {

        // replace any previous highlight view on the current activity's decor view
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
                    if (currentActivity != null) {
                        View decorView = currentActivity.getWindow().peekDecorView();
                        if (decorView != null) {
                            // The decor view is treated as a ViewGroup so the border can be added
                            // as a child; a failed cast is caught and logged below.
                            ViewGroup decorGroup = (ViewGroup) decorView;
                            if (loaderView != null && loaderView.getParent() != null) {
                                ((ViewGroup) loaderView.getParent()).removeView(loaderView);
                                loaderView = null;
                            }
                            // The highlight colour comes from UiDefaults.highlightColor.
                            // Color.parseColor throws on a bad string, and that exception is
                            // caught and logged below.
                            loaderView = ViewUtils2.createBorderLayout(rect, Color.parseColor(UiDefaults.highlightColor), 10);
                            decorGroup.addView(loaderView);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
        });

    }

    /**
     * True only when a session exists and that session's closeSurvey() returns true; the
     * isSdkActive check comes first, so getOrCreateSession is not called when no session exists.
     */
    public boolean isPromotionActive() {
        return isSdkActive() && sdk.getOrCreateSession().closeSurvey();
    }

    /**
     * Steps run in order, and the first exception skips the rest, including the final ViewAction,
     * logging the error at debug level. A null JSON object only skips caching; every later step
     * still runs.
     */
    public void handleLinkedPromotions(JSONObject jsonObject) {
        // try to add linked promotions
        try {
            if (jsonObject != null) {
                // cache JSON
                sdk.getBuffer().cacheConfiguration(jsonObject);
            }

            SdkFacade.setLogLevel(1739);
            // update all linked promotions tasks
            CampaignManager.getInstance().refreshCampaigns();

            // exit power mode if case we are on this mode
            SdkDataManager sdkDataManager = SdkDataManager.getInstance();
            // The three power-mode simulation keys and the simulated goal names are cleared after
            // the campaign refresh and before the loader and campaigns are removed.
            sdkDataManager.removeSystemValue("POWER_MODE_SIMULATE_DEVICE_ID");
            sdkDataManager.removeSystemValue("POWER_MODE_SIMULATE_PROMOTIONS");
            sdkDataManager.removeSystemValue("POWER_MODE_SIMULATE_GOALS_IDS");
            sdkDataManager.clearSimulateGoalNames();
            removeLoaderFragment();
            dismissAllCampaigns();

            // run campaigns task queue if needed
            runTask(new ViewAction(sdk));

        } catch (Exception ex) {
            Logger.debug("===ERR handleLinkedPromotions add linked promotion " + ex.getLocalizedMessage(), CampaignManager.class.getName(), 6);
        }

    }

    /**
     * Hands control to another action by making it the configuration's current state. Exceptions
     * from getConfig or setState are logged, not thrown, so the caller carries on as if the switch
     * happened.
     */
    public void runTask(BaseAction campaignTaskBase) {
        try {
            sdk.getConfig().setState(campaignTaskBase);
        } catch (Exception rte) {
            Logger.error("" + rte.getMessage());
        }
    }

    /**
     * Two managers are cleared: the imported promo.CampaignManager (current, then pending) and
     * abbi.io.abbisdk.CampaignManager (pending promotion, then all campaigns destroyed). One try
     * block covers all four calls, so the first failure skips the remaining ones.
     */
    public void dismissAllCampaigns() {
        try {
            CampaignManager.getInstance().clearCurrent();
            CampaignManager.getInstance().clearPending();
            abbi.io.abbisdk.CampaignManager.getInstance().clearPendingPromotion();
            abbi.io.abbisdk.CampaignManager.getInstance().destroyAllCampaigns();

        } catch (Exception e) {
            Logger.error("dismissAllActiveCampaigns " + e.getMessage());
        }
    }

    /**
     * Does nothing here; touches reach this object only after register() adds it to the
     * TouchDispatcher.
     */
    @Override
    public void onTouchEvent(MotionEvent touchEvent) {
    }

    /**
     * Each key is tested in its own if, so one action string triggers at most its own branch; the
     * bundle is not read here.
     */
    @Override
    public void onBroadcast(String action, Bundle x) {

        if ("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED".equals(action)) {

            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // Runs on the main looper. With the flag set, the dismiss listener
                            // keeps the field, and finally re-shows the same dialog even if
                            // dismiss threw. Trace: flag true, dismiss, listener sees true and
                            // resets it to false, field still holds the dialog, show() displays it
                            // again.
                            if (dialog != null) {
                                try {
                                    dismissing = true;
                                    dialog.dismiss();
                                } catch (Exception ex) {
                                    Logger.error("focus change on presented alert:  " + ex);
                                } finally {
                                    dialog.show();
                                }
                            }
                        } catch (Exception ex) {
                            Logger.error(ex.getMessage());
                        }
                    }
                });

            } catch (Exception e) {
                Logger.error("something went wrong with configuration change " + e.getMessage());
            }

        }

        if ("walkme.sdk.DATA_FETCHED".equals(action)) {
            // Campaigns are refreshed and then dismissed only when a flow state is active and not
            // blocking; otherwise the broadcast is ignored.
            if (FlowStateHolder.getInstance().hasActiveState() && !FlowStateHolder.getInstance().isBlockingState()) {
                CampaignManager.getInstance().refreshCampaigns();
                dismissAllCampaigns();
            }
        }

        // Both expiry keys are ignored unless a flow state is active, and campaigns are dismissed
        // before the session reset starts.
        if ("BUS_KEY_TOKEN_EXPIRED".equals(action) && FlowStateHolder.getInstance().hasActiveState()) {
            dismissAllCampaigns();
            resetSession();
        }

        if ("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN".equals(action) && FlowStateHolder.getInstance().hasActiveState()) {
            // clear old sessions info
            dismissAllCampaigns();
            resetSession();
            // Posted so the prompt is built on the main looper after the reset task has been set;
            // it uses whichever activity is current when it runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLoginPrompt("Token Expired", "Your login has expired. Please re-login in order to continue using Power Mode");
                }
            });
        }

    }


    /**
     * Adds only the touch listener; the event-bus registration already happened in the
     * constructor.
     */
    public void register() {
        // register
        TouchDispatcher.getInstance().addListener(this);
    }

    /**
     * Undoes both registrations. When a session exists, it also clears the bubble and
     * precise-capture listeners on it; the isSdkActive guard keeps getOrCreateSession from being
     * called without a session.
     */
    public void unregister() {
        TouchDispatcher.getInstance().removeListener(this);
        EventBus.getInstance().unregister(this);
        if (isSdkActive()) {
            sdk.getOrCreateSession().setBubbleListener(null);
            sdk.getOrCreateSession().setPreciseCaptureListener2(null);
        }
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onShow2() {

    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        // Refreshes the session through updateAll only when a session and an active flow state
        // both exist; the enabled argument itself is not read.
        if (isSdkActive() && FlowStateHolder.getInstance().hasActiveState()) {
            sdk.getOrCreateSession().updateAll();

        }
    }

    @Override
    public void setLoading(boolean loading) {

    }

    public void dispatch(BaseAction task) {
        // Same as calling runTask directly.
        runTask(task);
    }

    public void sendEvent(LinkedPromotionsTask event) {
        // Same as forwardPromotion, so nothing happens without a session.
        forwardPromotion(event);
    }

    /**
     * Returns true when the state handled the back press itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Closes the state's overlay views; the overlay itself stays.
     */
    public void close() {
        // Delegates to stopSdk, which calls stopSession on the holder.
        stopSdk();
    }

    public void showLoaderView(RectF rect) {
        // Despite the name, this draws the highlight border through showHighlightView, not the
        // loader fragment.
        showHighlightView(rect);
    }

    public void removeLoaderViewDelayed(int delay) {
        // Delegates to removeHighlightView, so it removes the highlight border after the delay,
        // not the loader fragment.
        removeHighlightView(delay);
    }
}
