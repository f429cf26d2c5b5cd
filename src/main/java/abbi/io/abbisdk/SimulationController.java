/*
 * Runs the simulation mode screen. It reacts to bus broadcasts by showing a segmentation error
 * dialog or a goal-reached toast. A long press starts a LoginTask, and hiding opens the Simulate
 * menu. Choosing Stop or Exit in that menu clears the stored simulation values and dismisses all
 * campaigns. The tracked goal names are loaded once when the controller is built and are used to
 * filter which goal toasts appear.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import promo.CampaignManager;
import app.promo.ScreenEvent;
import app.promo.SdkDataManager;
import promo.SdkStyle;
import app.promo.SessionHolder;
import app.promo.ViewUtils;

import java.util.HashMap;

/**
 * Shows the simulation mode dialog
 */
public class SimulationController extends BaseAction implements LongPressDetector.HoldCallback {

    /**
     * Long press detection
     */
    public LongPressDetector touchHandler = new LongPressDetector(this);

    /**
     * Tracked events with their displayed names
     */
    public HashMap<Long, String> trackedEvents;

    public SimulationController(SessionHolder sdk) {
        super(sdk);
        try {
            // If loading fails, trackedEvents stays null and every goal-reached toast is
            // suppressed.
            trackedEvents = SdkDataManager.getInstance().getSimulateGoalNames();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onBroadcast(String action, Bundle extras) {
        super.onBroadcast(action, extras);
        // extras is read without a null check, so these two actions must carry a bundle.
        if ("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE".equals(action)) {
            String errorMessage = extras.getString("message");
            showErrorDialog(errorMessage);
        } else if ("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE".equals(action)) {
            String goalName = extras.getString("goalName");
            showGoalReachedToast(goalName);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        touchHandler.handleTouch(event);
    }

    @Override
    public void onHold() {
        // A long press recognized by touchHandler ends up here and starts the login task.
        runTask(new LoginTask(sdk));
    }

    @Override
    public void onHide() {
        super.onHide();
        // The Simulate menu is shown each time this action is hidden.
        showSimulateDialog();
    }

	@Override
	public void register() {
        super.register();
        // Debug listening and forwarding the current screen only happen when a promotion
        // controller is present.
        if (this.getPromotionController() != null) {
            this.sdk.enableDebug().setListener(this);
            this.forwardPromotion(ScreenEvent.getCurrent());
        }
	}

	@Override
	public void unregister() {
        super.unregister();
	}

    /**
     * Clear all simulate state from app.
     */
    public final void clearSimulateState() {
        // Campaigns are refreshed before the simulation values are removed.
        CampaignManager.getInstance().refreshCampaigns();

        String agentId = SdkDataManager.getInstance().readSystemValue("POWER_MODE_SIMULATE_DEVICE_ID");
        // The device id must be read before it is removed below; otherwise the simulated-mode
        // check could never be true and the reset would not run.
        boolean isSimulatedMode = agentId != null;
        // reset runs only when a simulate device id was stored, while the removals below always
        // run.
        if (isSimulatedMode)
            SdkDataManager.getInstance().reset();


        SdkDataManager.getInstance().removeSystemValue("POWER_MODE_SIMULATE_DEVICE_ID");
        SdkDataManager.getInstance().removeSystemValue("POWER_MODE_SIMULATE_PROMOTIONS");
        SdkDataManager.getInstance().removeSystemValue("POWER_MODE_SIMULATE_GOALS_IDS");
        SdkDataManager.getInstance().clearSimulateGoalNames();
    }

    /**
     * Shown goal reached message
     *
     * @param goalName goal name
     */
    public final void showGoalReachedToast(String goalName) {
        // only goals tracked by this simulation are shown
        if (TextUtils.isEmpty(goalName) || trackedEvents == null || !trackedEvents.containsValue(goalName))
            return;

        // Posted to the main looper because a Toast must be shown from the UI thread, and this
        // method may be called from a broadcast on any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if (activity != null) {
                        String goalReachedMessage = "Reached Tracked Event " + goalName;
                        Toast toast = Toast.makeText(activity, goalReachedMessage, Toast.LENGTH_SHORT);
                        // This shifts the toast upward from center by a sixth of the usable
                        // height; for example, a usable height of 1920 gives an offset of -320.
                        toast.setGravity(Gravity.CENTER, 0, -(ViewUtils.getUsableScreenSize().y / 6));
                        toast.show();
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Show error dialog message
     *
     * @param message error message
     */
    public void showErrorDialog(String message) {
        // The builder is created on the calling thread with the current activity, and only
        // showDialog is posted to the main thread.
        final Activity activity = ActivityTracker.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, SdkStyle.DIALOG_THEME);
        builder.setTitle("Campaign Segmentation Failed");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Logger.debug("### simulate dialog show");

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				showDialog(builder);
			}
		});
    }

    /**
     * Show app simulate dialog
     */
    public final void showSimulateDialog() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, SdkStyle.DIALOG_THEME);
        builder.setTitle("Simulate");
        // Item index 0 is "Stop simulate" and index 1 is "Exit Power Mode", matching the which
        // values in the switch below.
        builder.setItems(new String[]{"Stop simulate", "Exit Power Mode"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Both choices first clear the simulation state and dismiss campaigns, and
                    // only then go back to the power mode screen or reset the session.
                    clearSimulateState();
                    dismissAllCampaigns();
                    switch (which) {
                        case 0:
                            Logger.debug("showSelectAdminActionDialog - Stop Simulate");
                            runTask(new PowerModeScreen(sdk));
                            break;
                        case 1:
                            Logger.debug("showSelectAdminActionDialog - Exit Power Mode");
                            resetSession();
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    Logger.error(e.toString());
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
}
