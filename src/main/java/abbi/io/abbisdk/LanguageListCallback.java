package abbi.io.abbisdk;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.promo.UiDefaults;
import app.promo.HttpCallback;
import app.promo.TranslationManager;

/**
 * Handles server responses related to language retrieval.
 */
public class LanguageListCallback implements PromotionService.LanguagesCallback {

    /**
     * Reference to the PowerModePreview controller responsible for
     * applying the selected language and refreshing campaigns.
     */
    private final PowerModePreview preview;

    /**
     * Dialog builder used to display the list of available languages
     * to the user. The callback fills this dialog once languages are fetched.
     */
    private final AlertDialog.Builder dialogBuilder;

    /**
     * Creates a new callback instance for handling language responses.
     *
     * @param preview        PowerModePreview instance used to apply language changes.
     * @param dialogBuilder  Dialog builder used to show available languages.
     */
    public LanguageListCallback(PowerModePreview preview, AlertDialog.Builder dialogBuilder) {
        this.preview = preview;
        this.dialogBuilder = dialogBuilder;
    }

    /**
     * Called when the language retrieval request fails.
     *
     * @param error Error returned by the service.
     */
    @Override
    public void onError(Error error) {
        try {
            // A 403 response is not reported. A message that is not a number is only logged.
            if (error == null || error.getMessage() == null || Integer.parseInt(error.getMessage()) != 403) {
                preview.showAlertMessage("Failed to get languages");
            }
        } catch (Exception e) {
            Logger.error("failed to handle with onLanguagesErrorResponse " + e.getMessage());
        }
    }

    /**
     * Called when the server responds with the available languages.
     * <p>
     * The method fills the dialog with the fetched list, highlighting the
     * selected language, and displays it.
     *
     * @param response Map of language names to language ids returned from the server.
     */
    @Override
    public void onLanguagesLoaded(final HashMap<String, String> response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The map's key order decides the dialog order, and a HashMap gives no fixed
                // order. The same strings array is used to look up the clicked entry, so display
                // and lookup stay in step.
                preview.languageMap = response;
                final SpannableString[] strings = new SpannableString[preview.languageMap.size()];
                int index = 0;
                for (String key : preview.languageMap.keySet()) {
                    strings[index] = new SpannableString(key);
                    // The current language is drawn in the primary color so the user can see the
                    // active choice.
                    if (key.equals(preview.selectedLanguage)) {
                        strings[index].setSpan(new ForegroundColorSpan(Color.parseColor(UiDefaults.primaryColor)),
                                0,
                                strings[index].length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    index++;
                }

                dialogBuilder.setItems(strings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int option) {
                                try {
                                    if (preview.languageMap != null) {
                                        // The display name maps back to its id. A name missing
                                        // from the map gives null, which skips the fetch but still
                                        // updates selectedLanguage.
                                        preview.languageId = preview.languageMap.get(strings[option].toString());
                                        preview.selectedLanguage = strings[option].toString();

                                        if (preview.languageId != null) {
                                            // The campaigns are refreshed only after translations
                                            // load successfully. On error only a log entry is
                                            // written, and the old language remains on screen.
                                            AnalyticsTracker.getInstance().getAppLanguages(null, preview.languageId, true, new HttpCallback() {
                                                @Override
                                                public void httpCallCompletedWithError(JSONObject jsonObject, Error error) {
                                                    Logger.error("Fetching multi language map - httpCallCompletedWithError");
                                                }

                                                @Override
                                                public void httpCallCompletedWithOk(JSONObject jsonObject, Map<String, List<String>> headers) {
                                                    Logger.debug("Fetching multi language map - httpCallCompletedWithOk");
                                                    if (jsonObject != null) {
                                                        TranslationManager.getInstance().loadContexts(jsonObject);
                                                    }
                                                    // Passing false means the AutoSteps dialog is not
                                                    // shown again after a language change.
                                                    preview.refreshCampaigns(false);
                                                }
                                            });
                                        }
                                    }
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    Logger.error(e.getMessage());
                                }
                            }
                        });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                preview.showDialog(dialogBuilder, "Change Language", null);
            }
        });
    }
}
