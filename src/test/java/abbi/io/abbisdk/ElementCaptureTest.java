package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.promo.ConfigCache;
import app.promo.FlowStateHolder;
import app.promo.SessionHolder;
import example.ExampleActivity;
import stubs.StubServer;

/**
 * J22: an element picked in the host's Activity is described (id, class, text, path) and the
 * capture is posted to the signed-in user's capture URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementCaptureTest {

    private StubServer server;

    @After
    public void tearDown() {
        FlowStateHolder.getInstance().clearState();
        ApiClient.appKey = null;
        server.stop();
        CoreTestSupport.reset();
    }

    @Test
    public void capturedViewIsDescribedAndUploaded() throws Exception {
        server = CoreTestSupport.server("capture-key");
        server.setPowerUser("author@example.com", "s3cret", new JSONObject()
                .put("role", new JSONArray().put("admin"))
                .put("sdk", new JSONObject().put("app_id", "app-1").put("capture_url", server.url("api/capture"))));
        FlowStateHolder.getInstance().clearState();
        CoreTestSupport.start(server, "capture-key");
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        LoginTask login = new LoginTask(new SessionHolder(FlowStateHolder.getInstance()));
        FlowStateHolder.getInstance().setState(login);
        login.onSubmit("author@example.com", "s3cret");
        CoreTestSupport.await(() -> FlowStateHolder.getInstance().state instanceof ViewAction);

        ElementCapture capture = new ElementCapture(FlowStateHolder.getInstance().state.sdk);
        FlowStateHolder.getInstance().state.runTask(capture);
        View buy = activity.findViewById(android.R.id.button1);
        capture.onStepChanged(ViewNodeBuilder.createViewNode(buy, false), buy);

        CoreTestSupport.await(() -> !server.received("capture").isEmpty());
        JSONObject posted = server.received("capture").get(0).getJSONObject("data");
        JSONObject element = posted.getJSONObject("element");
        assertEquals("Buy", posted.getString("name"));
        assertEquals("Buy", element.getString("text"));
        assertEquals(android.R.id.button1, element.getInt("id"));
        assertTrue(element.getString("class_name").endsWith("Button"));
        assertTrue(element.getJSONObject("xpath").getJSONArray("path").length() > 0);
        assertEquals(ExampleActivity.class.getSimpleName(), element.getString("activity").replaceAll(".*\\.", ""));
    }
}
