/*
 * register turns the two lists into rows, stores them in CampaignCache and then opens
 * WMPromotionsActivity on the current activity; onBroadcast answers the picker's bus actions, each
 * by passing one new task to runTask with the same sdk.
 */
package promo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.BaseAction;
import abbi.io.abbisdk.CapturedStepsScreen;
import abbi.io.abbisdk.ElementCapture;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.Promotion;
import abbi.io.abbisdk.ViewAction;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import app.promo.CampaignCache;
import app.promo.ScreenRecord;
import app.promo.ScreenView;
import app.promo.SessionHolder;
import app.promo.SettingsHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Captured items: caches the loaded elements and screens and opens the picker on them (state 5).
 * A chosen element is captured again, a chosen screen is recaptured, and closing the picker goes
 * back to the power-mode menu.
 */
public class ElementDispatch extends BaseAction {

    public List<Promotion> elements;
    public List<ScreenView> screens;

    public ElementDispatch(SessionHolder sdk, List<Promotion> elements, List<ScreenView> screens) {
        super(sdk);
        this.elements = elements;
        this.screens = screens;
    }

    @Override
    public void register() {
        super.register();
        List<SettingsHolder> elementRows = new ArrayList<>();
        // A null list leaves an empty row list, which still replaces what the cache held.
        if (elements != null) {
            for (Promotion element : elements) {
                elementRows.add(new SettingsHolder(element));
            }
        }
        List<ScreenRecord> screenRows = new ArrayList<>();
        if (screens != null) {
            for (ScreenView screen : screens) {
                ScreenRecord record = new ScreenRecord();
                record.id = screen.getId();
                // The screen id fills both id and screenName, while the screen's name goes into
                // path.
                record.screenName = screen.getId();
                record.path = screen.getName();
                record.element = screen.getData();
                record.timestamp = screen.modificationTs;
                screenRows.add(record);
            }
        }
        // Elements go in as campaign groups and screens as the promo list backup.
        CampaignCache.getInstance().setCampaignGroups(elementRows);
        CampaignCache.getInstance().setPromoListBackup(screenRows);

        // Without a current activity the rows are still cached but no picker opens.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, WMPromotionsActivity.class);
            intent.putExtra("activity_state", 5);
            intent.putExtra("is_allow_to_edit", sdk.getBuffer().canEdit());
            activity.startActivity(intent);
        }
    }

    @Override
    public void onBroadcast(String action, Bundle extras) {
        // The base handler runs first for every action.
        super.onBroadcast(action, extras);
        try {
            if ("walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN".equals(action)) {
                // The element extra must hold a JSON object as text; a missing id yields an empty
                // string from optString.
                String id = new JSONObject(extras.getString("element")).optString("id");
                runTask(new ElementCapture(sdk, id, true));
            } else if ("walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN".equals(action)) {
                runTask(new CapturedStepsScreen(sdk, null, extras.getString("screen"), 2, null, null));
            } else if ("walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE".equals(action)) {
                runTask(new ViewAction(sdk));
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}
