/*
 * Exercises the power-mode menu after login. setUp fills the stub with two walkthrough campaigns,
 * two labels, a goal, an element and a view, and clears the flow state and the campaign cache. It
 * then starts the SDK with an ExampleActivity as the current host and logs in, leaving the flow in
 * ViewAction, whose overlay is the menu. Tests tap menu rows by their label text, wait for
 * PowerModePreview, and check the Intent Robolectric recorded for the picker Activity along with
 * the CampaignCache it was fed. Playback tests build the picker from that Intent, report a choice,
 * make the host current again and poll its view tree for the campaign's text.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import app.promo.ActionHost;
import app.promo.CampaignCache;
import app.promo.ConfigCache;
import app.promo.FlowStateHolder;
import app.promo.SdkDataManager;
import example.ExampleActivity;
import stubs.StubServer;

/**
 * J19: after login the power-mode menu's Preview loads the campaigns the stub serves and opens the
 * picker on them, and the chosen campaign plays over the host, where its button's link to a walkthrough
 * names it on the panel; Simulate loads the goals and labels and
 * Captured Items the elements; a campaign chosen in the picker's Simulate mode is stored as the simulate state.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerModeMenuTest {

    private StubServer server;

    /**
     * Minimal enabled walkthrough with no steps. Callers put extra keys on the returned object to
     * make another kind of campaign, since put replaces a key already set, as with cls below.
     */
    static JSONObject campaign(long id, String name) throws Exception {
        return new JSONObject().put("_id", id).put("revision_id", "1").put("name", name).put("enabled", true)
                .put("trigger", 1).put("cls", "WALKTHROUGH").put("steps", new JSONArray());
    }

    @Before
    public void setUp() throws Exception {
        server = CoreTestSupport.server("menu-key");
        // This login reply has only a role and an app id, with no capture_url.
        server.setPowerUser("author@example.com", "s3cret", new JSONObject()
                .put("role", new JSONArray().put("admin"))
                .put("sdk", new JSONObject().put("app_id", "app-1")));
        // Two campaigns, so Preview's campaign list is expected to hold 2.
        server.putCampaign("menu-key", campaign(101, "Welcome tour"));
        server.putCampaign("menu-key", campaign(102, "Checkout help"));
        server.putLabel("1", "Onboarding", "#00aa00");
        server.putLabel("2", "Sales", "#aa0000");
        server.putGoal(new JSONObject().put("id", "7").put("name", "Purchase").put("type", "event"));
        server.putElement(new JSONObject().put("id", "e1").put("name", "Buy button"));
        server.putView(new JSONObject().put("id", "v1").put("name", "Checkout"));
        FlowStateHolder.getInstance().clearState();
        // Emptied so that a list left by an earlier test cannot satisfy the size checks.
        CampaignCache.getInstance().setCampaignList(null);
        CoreTestSupport.start(server, "menu-key");
        // The tracker's lifecycle callbacks stay on the first test's Application; this test's
        // Activity is made the current one as a resumed host Activity would be.
        ActivityTracker.getInstance().setCurrentActivity(Robolectric.buildActivity(ExampleActivity.class).setup().get());

        // Logging in here means each test starts with the menu state in FlowStateHolder.
        CoreTestSupport.logIn("author@example.com", "s3cret");
    }

    @After
    public void tearDown() {
        FlowStateHolder.getInstance().clearState();
        ActivityTracker.getInstance().setCurrentActivity(null);
        ApiClient.appKey = null;
        server.stop();
        CoreTestSupport.reset();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string exactly,
     * checking a parent before its children, or null if none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the menu item showing this label (its clickable row). */
    static void tap(View menu, String label) {
        View view = findText(menu, label);
        // The label is the assertion message, so a missing row is named in the failure.
        assertNotNull(label, view);
        // Climbs from the label to its nearest ancestor that has a click listener, so the row is
        // clicked rather than the bare text.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    @Test
    public void previewOpensThePickerOnTheServedCampaigns() throws Exception {
        ViewAction menu = (ViewAction) FlowStateHolder.getInstance().state;

        tap(menu.overlay, "PREVIEW");

        CoreTestSupport.await(() -> FlowStateHolder.getInstance().state instanceof PowerModePreview);
        // getNextStartedActivity removes the recorded Intent, so each started Intent can be read
        // this way only once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WMPromotionsActivity.class.getName(), started.getComponent().getClassName());
        // activity_state picks the picker's mode: 1 here for Preview, 2 for Simulate and 5 for
        // Captured Items in the tests below.
        assertEquals(1, started.getIntExtra("activity_state", 0));
        // Both campaigns from setUp were loaded into the cache.
        assertEquals(2, CampaignCache.getInstance().getCampaignList().size());
        assertTrue(server.requests().toString().contains("GET /api/protected/promotions"));
    }

    @Test
    public void previewPlaysTheChosenCampaignOverTheHost() throws Exception {
        // Adds a third campaign, a PROMOTION_BUILDER one with a single text widget. The widget's
        // text is what the test later looks for on the host.
        server.putCampaign("menu-key", campaign(103, "Sale").put("cls", "PROMOTION_BUILDER").put("cap", -1)
                .put("style", new JSONObject().put("width", "300px").put("height", "200px").put("hidden", true))
                .put("widgets", new JSONObject().put("0", new JSONObject().put("type", "text").put("text", "Half price today")
                        .put("style", new JSONObject().put("width", "200px").put("height", "40px")))));
        ViewAction menu = (ViewAction) FlowStateHolder.getInstance().state;
        Activity host = ActivityTracker.getInstance().getCurrentActivity();
        tap(menu.overlay, "PREVIEW");
        CoreTestSupport.await(() -> FlowStateHolder.getInstance().state instanceof PowerModePreview);
        // The picker is built from the very Intent the SDK started, so it gets the same extras.
        WMPromotionsActivity picker = Robolectric.buildActivity(WMPromotionsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();

        // Reports campaign 103 as the chosen one, with an empty long array.
        picker.sendPromotionChosen(new String[]{"103"}, new long[0]);
        // The picker has finished; the host is current again, as its resume makes it.
        ActivityTracker.getInstance().setCurrentActivity(host);

        // Searches the host's own window, so success shows the campaign was drawn over the host
        // and not over the picker.
        CoreTestSupport.awaitTicking(() -> findText(host.getWindow().getDecorView(), "Half price today") != null);
    }

    @Test
    public void aLinkedWalkthroughNamesTheCampaignThatLinkedItOnThePanel() throws Exception {
        // The button's cta links to campaign 104. That campaign is added next with a single
        // tooltip step taken from CampaignUiTest.
        server.putCampaign("menu-key", campaign(103, "Sale").put("cls", "PROMOTION_BUILDER").put("cap", -1)
                .put("style", new JSONObject().put("width", "300px").put("height", "200px").put("hidden", true))
                .put("widgets", new JSONObject().put("0", new JSONObject().put("type", "btn").put("text", "Take the tour")
                        .put("cta", "abbi://promotion/104").put("style", new JSONObject().put("width", "200px").put("height", "40px")))));
        server.putCampaign("menu-key", campaign(104, "Tour").put("version", 1).put("steps", new JSONArray().put(CampaignUiTest.tooltipStep())));
        ViewAction menu = (ViewAction) FlowStateHolder.getInstance().state;
        Activity host = ActivityTracker.getInstance().getCurrentActivity();
        tap(menu.overlay, "PREVIEW");
        CoreTestSupport.await(() -> FlowStateHolder.getInstance().state instanceof PowerModePreview);
        ActivityController<WMPromotionsActivity> picker = Robolectric.buildActivity(WMPromotionsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        picker.get().sendPromotionChosen(new String[]{"103"}, new long[0]);
        // The picker has finished and its window is gone; the host is current again.
        picker.pause().stop().destroy();
        ActivityTracker.getInstance().setCurrentActivity(host);
        CoreTestSupport.awaitTicking(() -> findText(host.getWindow().getDecorView(), "Take the tour") != null);

        // Clicking the CTA button follows its link to campaign 104.
        findText(host.getWindow().getDecorView(), "Take the tour").performClick();

        // The first wait shows the linked tour's step on screen. The second checks that the panel
        // names the walkthrough together with the campaign that linked it, here Tour and Sale.
        CoreTestSupport.awaitTicking(() -> findText(host.getWindow().getDecorView(), "Tap to buy") != null);
        CoreTestSupport.awaitTicking(() -> findText(host.getWindow().getDecorView(), "Tour (linked from Sale)") != null);
    }

    @Test
    public void simulateOpensThePickerOnTheServedGoalsAndEveryLabel() throws Exception {
        ViewAction menu = (ViewAction) FlowStateHolder.getInstance().state;

        tap(menu.overlay, "SIMULATE");

        CoreTestSupport.await(() -> FlowStateHolder.getInstance().state instanceof PowerModePreview);
        // Mode 2 is the Simulate picker.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("activity_state", 0));
        // The goal registered in setUp is in the promo list, with its name, Purchase, as the path.
        assertEquals("Purchase", CampaignCache.getInstance().getPromoList().get(0).getPath());
        // The labels arrive apart from the goals, so this is a separate wait until both labels
        // from setUp are in the extras.
        CoreTestSupport.await(() -> CampaignCache.getInstance().getPromoExtras().size() == 2);
    }

    @Test
    public void capturedItemsOpenThePickerOnTheServedElementsAndScreens() throws Exception {
        ViewAction menu = (ViewAction) FlowStateHolder.getInstance().state;

        tap(menu.overlay, "CAPTURED ITEMS");

        // Waits for the picker's Intent by peeking, which leaves the Intent in place for the next
        // line to take.
        CoreTestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(5, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("activity_state", 0));
        assertEquals(1, CampaignCache.getInstance().getCampaignGroups().size());
        // The view registered in setUp, Checkout, is the first entry of the backup list.
        assertEquals("Checkout", CampaignCache.getInstance().getPromoListBackup().get(0).path);
    }

    @Test
    public void aSecondWaitStepsCountdownStartsFromTheFullTime() throws Exception {
        // The panel binds each step of a played walkthrough in turn; here two wait-for-timeout steps.
        ActionHost tour = new ActionHost(campaign(105, "Wait tour").put("steps", new JSONArray()
                .put(new JSONObject().put("stepType", 3).put("name", "First wait"))
                .put(new JSONObject().put("stepType", 3).put("name", "Second wait"))), 1);
        // The panel belongs to the session of the SDK that setUp logged in.
        PowerModeView panel = FlowStateHolder.getInstance().state.sdk.getOrCreateSession().powerModeView;
        panel.bindStep(new app.promo.Step(tour, false, true, true));
        // Five seconds into the first wait step the countdown reads 4:55, so it counts down from
        // 5:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("4:55", panel.timerView.getText().toString());

        // After moving to the second step and binding again, the timer must show the full 5:00
        // rather than carry on from 4:55, and the step text must show the second step's name.
        tour.setCurrentStep(1);
        panel.bindStep(new app.promo.Step(tour, false, true, true));

        assertEquals("Second wait", panel.stepTextView.getText().toString());
        assertEquals("5:00", panel.timerView.getText().toString());
    }

    @Test
    public void simulateStoresTheChosenCampaigns() throws Exception {
        ViewAction menu = (ViewAction) FlowStateHolder.getInstance().state;
        // Runs PowerModePreview directly instead of tapping a menu row; the picker is then built
        // by hand in Simulate mode, 2.
        menu.runTask(new PowerModePreview(menu.sdk));
        WMPromotionsActivity picker = Robolectric.buildActivity(WMPromotionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WMPromotionsActivity.class).putExtra("activity_state", 2)).setup().get();

        picker.sendPromotionChosen(new String[]{"101", "102"}, new long[0]);

        // Each chosen id is followed by a comma, so choosing 101 and 102 is stored as "101,102,".
        CoreTestSupport.await(() -> "101,102,".equals(SdkDataManager.getInstance().readSystemValue("POWER_MODE_SIMULATE_PROMOTIONS")));
    }
}
