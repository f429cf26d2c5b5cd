/*
 * register() asks for confirmation on the current activity. Cancel, and the case with no activity,
 * go straight back to the menu through ViewAction. Confirming calls sync(), which runs the upload
 * on a background executor. It then posts the result toast and the return to the menu onto the
 * main looper, so the menu returns after the upload ends, whatever the outcome.
 */
package app.promo;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import abbi.io.abbisdk.AbbiSdkCore;
import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.BaseAction;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.ViewAction;

/**
 * App sync: asks for confirmation, then uploads the app's icon and font list to the user's
 * integration URL and returns to the power-mode menu.
 */
public class IntegrationDialog extends BaseAction {

    public String appKey;
    public String deviceId;

    public IntegrationDialog(SessionHolder sdk, String appKey, String deviceId) {
        super(sdk);
        this.appKey = appKey;
        this.deviceId = deviceId;
    }

    @Override
    public void register() {
        super.register();
        // With no foreground activity no dialog can be shown, so the menu is reopened at once.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            runTask(new ViewAction(sdk));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiDefaults.fallbackColor);
        builder.setTitle("Sync App");
        builder.setMessage("Send this app's icon and fonts to your account?");
        builder.setPositiveButton("SYNC", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sync();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runTask(new ViewAction(sdk));
            }
        });
        showDialog(builder);
    }

    public final void sync() {
        final String url = sdk.getBuffer().getIntegrationUrl();
        // An explicit device id takes precedence; otherwise the one held in the session buffer is
        // used.
        final String did = deviceId != null ? deviceId : sdk.getBuffer().getDeviceId();
        // The upload runs off the main thread; its boolean result only selects the toast text.
        TaskExecutors.executeParallel(new Runnable() {
            @Override
            public void run() {
                final boolean done = AbbiSdkCore.getInstance().getEventManager().integrateApp(url, appKey, did);
                // The toast and the next action touch the UI, so they are posted back to the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A toast failure is only logged, so the return to the menu still runs.
                        try {
                            Toast.makeText(SdkCore.getOrCreateApplication(), done ? "App synced" : "App sync failed", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                        runTask(new ViewAction(sdk));
                    }
                });
            }
        });
    }
}
