package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import example.ExampleActivity;
import stubs.StubServer;

/**
 * J15: campaigns served by the stub server are drawn over the host's Activity from their widget
 * JSON: a promotion whose CTA press reports promo_clk and runs its action, a survey whose answers
 * (text and star rating) are reported, and a walkthrough step's tooltip on its target view.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignUiTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    static JSONObject campaign(String key, String cls, JSONObject widgets) throws Exception {
        return new JSONObject()
                .put("_id", key)
                .put("key", key)
                // the SDK asks for a campaign's content at revision -1
                .put("revision_id", "-1")
                .put("name", key)
                .put("enabled", true)
                .put("cap", -1)
                .put("trigger", 1)
                .put("cls", cls)
                // hidden: no close button, whose image would be fetched from the assets host
                .put("style", new JSONObject().put("width", "300px").put("height", "200px").put("hidden", true))
                .put("widgets", widgets);
    }

    static JSONObject widget(String type, String text) throws Exception {
        return new JSONObject().put("type", type).put("text", text)
                .put("style", new JSONObject().put("width", "200px").put("height", "40px"));
    }

    /** A step on the host's Buy button, with a tooltip canvas placed below it holding one text widget. */
    static JSONObject tooltipStep() throws Exception {
        JSONObject target = new JSONObject().put("version", 2).put("id", android.R.id.button1)
                .put("class_name", "android.widget.Button").put("text", "Buy");
        return new JSONObject()
                .put("stepType", 1)
                .put("step_uuid", 1)
                .put("elementid", 1)
                .put("elements", new JSONObject().put("1", new JSONObject()
                        .put("id", "e1").put("data", target.toString()).put("action", "tap")))
                .put("components", new JSONObject().put("0", new JSONObject()
                        .put("elementid", 1).put("type", "tooltip").put("canvasid", 0)))
                .put("canvas", new JSONObject().put("0", new JSONObject()
                        .put("style", new JSONObject().put("width", "200px").put("height", "80px").put("position", "bottom"))
                        .put("widgets", new JSONObject().put("0", widget("text", "Tap to buy")))));
    }

    /** init as a host calls it; the first start in a JVM can take longer than CoreTestSupport waits. */
    static void start(StubServer server, String appKey) throws Exception {
        SdkFacade.init(appKey, appKey + "-secret", RuntimeEnvironment.getApplication());
        waitFor(() -> !CoreTestSupport.events(server, "session_started").isEmpty());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Delayed main-thread work (the SDK's decide and show steps) needs the clock moved on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Every posted events and users body, as text. */
    static String posted(StubServer server) {
        return server.received("events").toString() + server.received("users").toString();
    }

    /** The first view of this type under root, or null. */
    static <T extends View> T findFirst(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The star of a star rating with this value, or null. */
    static View findStar(View root, String value) {
        if (root instanceof StarView && value.contentEquals(root.getContentDescription())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findStar(((ViewGroup) root).getChildAt(i), value);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view under root showing this text, or null. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * One SDK start serves both campaigns: the SDK's singletons count the campaign fetches of a
     * start, so a second start in the same JVM would not reach its data-fetched step.
     */
    @Test
    public void campaignsAreDrawnFromTheirWidgetsAndTheirCtasAreReported() throws Exception {
        server = CoreTestSupport.server("ui-key");
        server.putCampaign("ui-key", campaign("welcome", "PROMOTION_BUILDER", new JSONObject()
                .put("0", widget("text", "Welcome aboard"))
                .put("1", widget("btn", "See offer").put("cta", "https://shop.example.test/offer").put("ctaId", 7))));
        server.putCampaign("ui-key", campaign("feedback", "NATIVE_SURVEY", new JSONObject()
                .put("0", widget("text", "How do you like it?"))
                .put("1", widget("input", "").put("inputType", "text").put("ctaId", 11))
                .put("2", widget("input", "").put("inputType", "rate").put("ratingType", "stars")
                        .put("minOptions", 1).put("maxOptions", 5).put("ctaId", 21))
                .put("3", widget("btn", "Send").put("cta", "abbi://submit").put("ctaId", 12))));
        server.putCampaign("ui-key", new JSONObject().put("_id", "tour").put("key", "tour").put("revision_id", "-1")
                .put("name", "tour").put("enabled", true).put("cap", -1).put("trigger", 1)
                .put("cls", "WALKTHROUGH").put("version", 1).put("steps", new JSONArray().put(tooltipStep())));
        start(server, "ui-key");
        final Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        final View decor = activity.getWindow().getDecorView();

        // a promotion: its text and button are drawn; the button reports promo_clk and opens its link
        SdkFacade.setTag("welcome", null);
        waitFor(() -> find(decor, "See offer") != null);
        assertNotNull(find(decor, "Welcome aboard"));
        find(decor, "See offer").performClick();
        waitFor(() -> !CoreTestSupport.events(server, "promo_clk").isEmpty());
        final Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("https://shop.example.test/offer", opened[0].getDataString());

        // a survey: the typed answer and the star rating are reported when it is submitted
        SdkFacade.setTag("feedback", null);
        waitFor(() -> findFirst(decor, TextInputField.class) != null);
        findFirst(decor, TextInputField.class).setText("Great app");
        findStar(decor, "4").performClick();
        find(decor, "Send").performClick();
        waitFor(() -> posted(server).contains("Great app"));
        waitFor(() -> posted(server).contains("_21_rate"));

        // a walkthrough step with a tooltip: its bubble sits directly below the step's target button,
        // centred on it, with its arrow on its top side, facing the button
        SdkFacade.setTag("tour", null);
        waitFor(() -> find(decor, "Tap to buy") != null);
        assertTrue(find(decor, "Tap to buy").getParent() instanceof EdgeViews.EdgeView);
        EdgeViews.EdgeView tip = (EdgeViews.EdgeView) find(decor, "Tap to buy").getParent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View buyButton = find(decor, "Buy");
        int[] buy = new int[2];
        int[] bubble = new int[2];
        buyButton.getLocationInWindow(buy);
        tip.getLocationInWindow(bubble);
        assertEquals(buy[1] + buyButton.getHeight(), bubble[1]);
        assertEquals(buy[0] + buyButton.getWidth() / 2, bubble[0] + tip.getWidth() / 2, 1);
        // drawn, the arrow's tip reaches the bubble's top edge and its body stops short of the bottom
        tip.draw(new Canvas(Bitmap.createBitmap(tip.getWidth(), tip.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF drawn = new RectF();
        tip.bubble.path.computeBounds(drawn, true);
        assertEquals(0, drawn.top, 0);
        assertEquals(tip.getHeight() - tip.arrowInset, drawn.bottom, 0);
    }

    /** A promotion's web page view leaves the SDK's bus once the promotion is dismissed. */
    @Test
    public void aDismissedWebPagePromotionLeavesTheBus() throws Exception {
        server = CoreTestSupport.server("page-key");
        server.putCampaign("page-key", campaign("page", "PROMOTION_BUILDER", new JSONObject()
                .put("0", widget("url", "").put("value", server.url("files/page.html")))));
        CampaignManager.getInstance().stopRepost();
        start(server, "page-key");
        final View decor = Robolectric.buildActivity(ExampleActivity.class).setup().get().getWindow().getDecorView();

        SdkFacade.setTag("page", null);
        waitFor(() -> findFirst(decor, PromotionView.class) != null);
        PromotionView page = findFirst(decor, PromotionView.class);
        SdkFacade.stop();
        waitFor(() -> findFirst(decor, PromotionView.class) == null);
        CoreTestSupport.settle();
        assertFalse(EventBus.getInstance().listeners.get(PromotionView.PROMOTION_DESTROYED).contains(page));
    }

    /**
     * With an accessibility service on and the app's accessibility setting on, a tapped CTA rect is
     * reported by its click event alone: a carousel's next-slide rect moves one slide, reported as
     * one step_clk, where the click listener reporting it too moved two.
     */
    @Test
    public void aTappedCtaIsReportedOnceWhenAccessibilityIsOn() throws Exception {
        server = CoreTestSupport.server("a11y-key");
        JSONObject definition = CoreTestSupport.definition();
        definition.getJSONObject("__ctx__").getJSONObject("app").put("accessibility", new JSONObject().put("enabled", true));
        server.putApp("a11y-key", definition);
        server.putCampaign("a11y-key", campaign("slides", "PROMOTION_BUILDER", new JSONObject()
                .put("0", widget("group", "").put("groupType", "carousel").put("showIndicators", false).put("widgets", new JSONObject()
                        .put("0", widget("rect", "").put("cta", "abbi://nextSlide").put("ctaId", 7))
                        .put("1", widget("text", "Second"))
                        .put("2", widget("text", "Third"))))));
        // Robolectric drops the loopers' queues between tests, so a decide loop an earlier test
        // started is gone although its runnable is still set; clear it so the session restarts it.
        CampaignManager.getInstance().stopRepost();
        start(server, "a11y-key");
        final View decor = Robolectric.buildActivity(ExampleActivity.class).setup().get().getWindow().getDecorView();
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);

        SdkFacade.setTag("slides", null);
        waitFor(() -> findFirst(decor, CtaButtonView.class) != null);
        findFirst(decor, CtaButtonView.class).performClick();
        waitFor(() -> !CoreTestSupport.events(server, "step_clk").isEmpty());
        CoreTestSupport.settle();
        assertEquals(1, CoreTestSupport.events(server, "step_clk").size());
    }
}
