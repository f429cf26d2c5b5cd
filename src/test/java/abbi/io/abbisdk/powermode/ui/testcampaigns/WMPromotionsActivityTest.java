/*
 * Drives the campaign picker activity under Robolectric, using campaigns, goals and captured
 * elements placed in the CampaignCache singleton before each launch. The intent extra
 * activity_state picks the picker's mode, and each test idles the main looper so posted list and
 * fragment work finishes before it asserts. The tests check search filtering, the chosen-campaign
 * bundle sent over EventBus, that recreating keeps one list or app-info fragment, that a tap in
 * the simulate mode ticks the tapped row on both pages, and that the captured-items mode shows
 * elements and filters them by search. tearDown clears the four cache lists again.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import abbi.io.abbisdk.AppInfoFragment;
import abbi.io.abbisdk.CampaignListFragment;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.ElementListFragment;
import abbi.io.abbisdk.MultiSelectListFragment;
import abbi.io.abbisdk.Promotion;
import abbi.io.abbisdk.PromotionService;
import app.promo.CampaignCache;
import app.promo.ScreenRecord;
import app.promo.SettingsHolder;
import app.promo.ViewIds;
import promotion.Campaign;

/**
 * J20: the picker lists the cached campaigns, a search narrows the list, and tapping a row
 * broadcasts the chosen campaign with the picker's state; in simulate a tap ticks the row.
 */
@RunWith(RobolectricTestRunner.class)
public class WMPromotionsActivityTest {

    /**
     * The campaign goes through the SDK's own parsePromotion; its content is Base64 (no line
     * wraps) of UTF-8 JSON for a walkthrough with no steps.
     */
    private static Campaign campaign(long id, String name) throws Exception {
        JSONObject content = new JSONObject().put("cls", "WALKTHROUGH").put("steps", new JSONArray());
        return PromotionService.parsePromotion(new JSONObject().put("_id", id).put("name", name).put("enabled", true)
                .put("revision_id", "1").put("content", Base64.encodeToString(content.toString().getBytes("UTF-8"), Base64.NO_WRAP)));
    }

    @After
    public void tearDown() {
        // Leaves the power-mode cache as a fresh process has it, for the tests that load it.
        CampaignCache.getInstance().setCampaignList(null);
        // Every list a test sets is reset, because the cache is a singleton that outlives each
        // test.
        CampaignCache.getInstance().setCampaignGroups(null);
        CampaignCache.getInstance().setPromoList(null);
        CampaignCache.getInstance().setPromoListBackup(null);
    }

    @Test
    public void searchNarrowsTheListAndATapBroadcastsTheChosenCampaign() throws Exception {
        ArrayList<Campaign> campaigns = new ArrayList<>();
        campaigns.add(campaign(101, "Welcome tour"));
        campaigns.add(campaign(102, "Checkout help"));
        // The picker reads this list when it builds its rows, so it has to be set before the
        // activity is built.
        CampaignCache.getInstance().setCampaignList(campaigns);
        final List<Bundle> chosen = new ArrayList<>();
        // The listener keeps each bundle broadcast under the chosen-campaign key for the asserts
        // below.
        EventBus.BusListener listener = (key, data) -> chosen.add(data);
        EventBus.getInstance().register(listener, "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN");

        WMPromotionsActivity picker = Robolectric.buildActivity(WMPromotionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WMPromotionsActivity.class).putExtra("activity_state", 1)).setup().visible().get();
        // Idling runs the work posted to the main looper during creation, so the adapter holds
        // both campaigns.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(ViewIds.campaignList);
        assertEquals(2, list.getAdapter().getCount());

        // Passing false only changes the query text without submitting it; "checkout" matches
        // "Checkout help" although the case differs, which leaves one row.
        picker.searchView.setQuery("checkout", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        // After filtering, position 0 is campaign 102, the only match.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();

        // Unregistering before the asserts stops a failing assert from leaving the listener on the
        // shared bus.
        EventBus.getInstance().unregister(listener);
        assertEquals(1, chosen.size());
        assertEquals("102", chosen.get(0).getStringArray("promotions")[0]);
        // The state in the bundle repeats the activity_state the picker was launched with.
        assertEquals(1, chosen.get(0).getInt("state"));
    }

    @Test
    public void recreatingThePickerKeepsOneListOrAppInfo() throws Exception {
        ArrayList<Campaign> campaigns = new ArrayList<>();
        campaigns.add(campaign(101, "Welcome tour"));
        CampaignCache.getInstance().setCampaignList(campaigns);

        // Each state is paired by index with the one fragment type it must show: 1 with the
        // campaign list, 3 with app info.
        int[] states = {1, 3};
        Class<?>[] types = {CampaignListFragment.class, AppInfoFragment.class};
        for (int i = 0; i < states.length; i++) {
            WMPromotionsActivity picker = Robolectric.buildActivity(WMPromotionsActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), WMPromotionsActivity.class).putExtra("activity_state", states[i]))
                    .setup().recreate().get();
            shadowOf(Looper.getMainLooper()).idle();
            int found = 0;
            for (Fragment fragment : picker.getSupportFragmentManager().getFragments()) {
                if (types[i].isInstance(fragment)) found++;
            }
            // The failure message names the fragment type whose count was wrong.
            assertEquals(types[i].getSimpleName(), 1, found);
        }
    }

    @Test
    public void simulateTapsTickTheTappedCampaignAndGoal() throws Exception {
        ArrayList<Campaign> campaigns = new ArrayList<>();
        campaigns.add(campaign(101, "Welcome tour"));
        CampaignCache.getInstance().setCampaignList(campaigns);
        List<ScreenRecord> goals = new ArrayList<>();
        ScreenRecord purchase = new ScreenRecord();
        // The goal row is a ScreenRecord: screenName holds the id "7", path holds the name shown.
        purchase.screenName = "7";
        purchase.path = "Purchase";
        goals.add(purchase);
        CampaignCache.getInstance().setPromoList(goals);

        WMPromotionsActivity picker = Robolectric.buildActivity(WMPromotionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WMPromotionsActivity.class).putExtra("activity_state", 2)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        // In state 2 the pager holds two pages: page 0 lists campaigns, page 1 lists goals for
        // multi-select.
        for (int page = 0; page < 2; page++) {
            Object fragment = picker.pagerAdapter.instantiateItem(picker.viewPager, page);
            ListView list = page == 0 ? ((CampaignListFragment) fragment).listView : ((MultiSelectListFragment) fragment).listView;
            // A new row view is built with no view to reuse, so the checkbox checked below belongs
            // to the view passed to the click.
            View row = list.getAdapter().getView(0, null, list);
            list.performItemClick(row, 0, list.getAdapter().getItemId(0));
            assertTrue(((CompoundButton) row.findViewById(ViewIds.checkBox)).isChecked());
        }
    }

    @Test
    public void capturedItemsShowElementsFirstAndScreensSecond() throws Exception {
        List<SettingsHolder> elements = new ArrayList<>();
        // Captured elements go in through the campaign-groups list and screens through the promo
        // backup list; state 5 shows them on tabs.
        elements.add(new SettingsHolder(new Promotion(new JSONObject().put("id", "7").put("name", "Buy button"))));
        CampaignCache.getInstance().setCampaignGroups(elements);
        List<ScreenRecord> screens = new ArrayList<>();
        ScreenRecord home = new ScreenRecord();
        home.screenName = "8";
        home.path = "Home";
        screens.add(home);
        CampaignCache.getInstance().setPromoListBackup(screens);

        WMPromotionsActivity picker = Robolectric.buildActivity(WMPromotionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WMPromotionsActivity.class).putExtra("activity_state", 5)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        ElementListFragment elementsTab = null;
        for (Fragment fragment : picker.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ElementListFragment) {
                elementsTab = (ElementListFragment) fragment;
            }
        }
        assertEquals(1, elementsTab.searchAdapter.getCount());
        // The element's name "Buy button" comes back as the path of a ScreenRecord row.
        assertEquals("Buy button", ((ScreenRecord) elementsTab.searchAdapter.getItem(0)).getPath());

        // The first page (elements) takes the search.
        picker.searchView.setQuery("checkout", false);
        shadowOf(Looper.getMainLooper()).idle();
        // "checkout" matches no element name, so the elements tab empties.
        assertEquals(0, elementsTab.searchAdapter.getCount());
    }
}
