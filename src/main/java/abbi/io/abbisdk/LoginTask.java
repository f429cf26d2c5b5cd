/*
 * Drives one round of the power mode login through the dialog helpers and PromotionService.
 * register posts showLogin to the main thread. The dialog's LOGIN button feeds onSubmit, which
 * sends the credentials with this object as the result callback, and Cancel feeds onDismiss. Both
 * server callbacks are posted back to the main thread: success goes to handleLinkedPromotions, and
 * failure goes to an alert whose OK reopens the prompt.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.promo.UiDefaults;
import app.promo.SessionHolder;

import org.json.JSONObject;

/**
 * Power mode login state: prompts for the user and password, sends them to the auth endpoint and,
 * on success, stores the session (POWER_MODE_TOKEN) and opens the power mode menu. A failed login
 * shows the server's message and prompts again; cancelling returns to the entry state.
 */
public class LoginTask extends BaseAction implements DialogViews.DialogCallback, PromotionService.ResultCallback {

    public LoginTask(SessionHolder sdk) {
        super(sdk);
    }

    @Override
    public void register() {
        super.register();
        // Deferred to the main looper so the dialog is built on the UI thread, and only after the
        // base registration has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showLogin();
            }
        });
    }

    public void showLogin() {
        try {
            final EditText user = DialogViews.createEditText(null, "User", InputType.TYPE_CLASS_TEXT);
            final EditText pwd = DialogViews.createEditText(null, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // If either field can't be created, the method returns without showing any dialog.
            if (user == null || pwd == null) {
                return;
            }

            AlertDialog.Builder builder = DialogViews.createLoginDialog(user, pwd, "Power Mode Login");
            builder.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The fields are read at click time, so whatever is typed when LOGIN is
                    // pressed is what gets sent.
                    onSubmit(user.getText().toString(), pwd.getText().toString());
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel leaves login by running a new PowerModeScreen with the same session
                    // holder.
                    onDismiss();
                }
            });
            showDialog(builder);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onSubmit(String user, String pwd) {
        try {
            JSONObject data = new JSONObject();
            data.put("username", user);
            data.put("password", pwd);
            // This object is passed as the ResultCallback, so the reply arrives through onSuccess
            // or onError.
            new PromotionService().powerModeLogin(data, this, null);
        } catch (Exception e) {
            // A failure to build or send the request is only logged; no dialog is shown again.
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void onDismiss() {
        runTask(new PowerModeScreen(sdk));
    }

    @Override
    public void onSuccess(final JSONObject payload) {
        // The reply may arrive off the main thread, so its handling is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handleLinkedPromotions(payload);
            }
        });
    }

    @Override
    public void onError(final Error error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The alert is attached to the activity that ActivityTracker reports as
                    // current, and is themed with UiDefaults.fallbackColor.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTracker.getInstance().getCurrentActivity(), UiDefaults.fallbackColor);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Acknowledging the error reopens the prompt, so failed attempts loop
                            // until a login succeeds or the user cancels.
                            showLogin();
                        }
                    });
                    // A null error gives the alert no message text.
                    showDialog(builder, "Login Failed", error != null ? error.getMessage() : null);
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });
    }
}
