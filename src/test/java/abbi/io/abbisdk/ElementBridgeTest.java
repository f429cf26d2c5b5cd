/*
 * Checks how a host's BridgeHandler and the ElementBridge singleton work together. Once the SDK
 * starts and the handler is set, the handler receives an AttributeSink, and calls made through
 * that sink reach the ElementListener registered under the same element id until it is
 * unregistered. Point lookups are handed to the handler in dp, and the handler's reply becomes
 * either a found element or a failure. Every callback appends to one shared list, and each test
 * compares that list's text to the exact order it expects.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/** J11: a host's bridge (e.g. a Flutter plugin) gets the SDK's AttributeSink, and its replies reach the tracked elements. */
@RunWith(RobolectricTestRunner.class)
public class ElementBridgeTest {

    private StubServer server;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<SdkFacade.AttributeSink> sinks = new CopyOnWriteArrayList<>();
    /**
     * This is the value onRangeRequest hands back to the SDK, set by the test before each lookup.
     */
    private Object rangeReply;

    @Before
    public void setUp() throws Exception {
        server = CoreTestSupport.server("bridge-key");
        CoreTestSupport.start(server, "bridge-key");
        SdkFacade.setBridge(new HostBridge());
        // The sink arrives through onSinkReady, so the tests wait for it before using
        // sinks.get(0).
        CoreTestSupport.await(() -> !sinks.isEmpty());
    }

    @After
    public void tearDown() {
        // ElementBridge is a singleton, so the handler is cleared here to keep it from reaching
        // the next test.
        ElementBridge.getInstance().setBridge(null);
        server.stop();
        // This resets the SDK's statics, which leaves it unstarted for the next test's setUp.
        CoreTestSupport.reset();
    }

    @Test
    public void theHostsRepliesReachTheElementRegisteredUnderTheirIdUntilItIsUnregistered() throws Exception {
        ElementBridge.ElementListener listener = new RecordingListener();
        View flutterView = new View(RuntimeEnvironment.getApplication());
        ElementBridge.getInstance().registerElement("e1", new ElementDescription("{\"elemKey\":\"k1\"}", null),
            flutterView, listener);
        SdkFacade.AttributeSink sink = sinks.get(0);
        sink.setAppVersion("e1");
        sink.setBoolAttribute("e1", true);
        sink.setAppVersion("other");
        ElementBridge.getInstance().unregisterElement("e1", listener);
        sink.setAppVersion("e1");

        // The expected order holds the host's event for e1, the listener's click and focus, and
        // the untrack reported when e1 is unregistered. Nothing comes from the "other" id, and
        // nothing comes from the call made after unregistering.
        assertEquals("[event e1, clicked, focus true, untrack e1]", calls.toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aTouchOutsideWebAndComposeIsLookedUpByTheHostInDp() throws Exception {
        View flutterView = new View(RuntimeEnvironment.getApplication());
        ElementBridge.ElementCallback callback = new ElementBridge.ElementCallback() {
            @Override
            public void onSuccess(ElementDescription elemDesc) {
                calls.add("found " + elemDesc.getElemKey());
            }

            @Override
            public void onFailure() {
                calls.add("not found");
            }
        };
        rangeReply = new JSONObject("{\"elemKey\":\"k7\"}");
        ElementBridge.getInstance().findElementAtPoint(100, 60, flutterView, callback);
        rangeReply = "no element";
        ElementBridge.getInstance().findElementAtPoint(100, 60, flutterView, callback);

        // A JSONObject reply becomes onSuccess carrying its elemKey k7, while the String reply
        // becomes onFailure.
        assertEquals("[range 50,30, found k7, range 50,30, not found]", calls.toString());
    }

    /**
     * Only onLog, onSinkReady, onRangeRequest and onJsonEvent record anything; the other callbacks
     * are left empty.
     */
    private class HostBridge implements SdkFacade.BridgeHandler {
        @Override
        public void onLog(String message) {
            // The expected list shows the message here is the id of the element being
            // unregistered.
            calls.add("untrack " + message);
        }

        @Override
        public void onSinkReady(SdkFacade.AttributeSink sink) {
            sinks.add(sink);
        }

        @Override
        public void onMetricsChanged(int first, int second) {
        }

        @Override
        public void onRangeRequest(int start, int end, SdkFacade.ResultCallback callback) {
            calls.add("range " + start + "," + end);
            callback.onResult(rangeReply);
        }

        @Override
        public void onJsonCallback(JSONObject json, SdkFacade.ResultCallback callback) {
        }

        @Override
        public void onJsonRequest(JSONObject json, SdkFacade.ResultCallback callback) {
        }

        @Override
        public void onJsonEvent(JSONObject json) {
            // elemId names the element the SDK's event refers to, which is e1 in the first test.
            calls.add("event " + json.optString("elemId"));
        }

        @Override
        public void onJsonQuery(JSONObject json, SdkFacade.ResultCallback callback) {
        }
    }

    /**
     * This records only clicks and focus changes, which are the listener calls the first test
     * expects.
     */
    private class RecordingListener implements ElementBridge.ElementListener {
        @Override
        public void onFocusChanged(boolean hasInput) {
            calls.add("focus " + hasInput);
        }

        @Override
        public void onInputValue(ElementDescription elemDesc) {
        }

        @Override
        public void onFound(ElementDescription elemDesc) {
        }

        @Override
        public void onClicked() {
            calls.add("clicked");
        }

        @Override
        public void onScrolled(ElementDescription elemDesc) {
        }

        @Override
        public void onRemoved() {
        }
    }
}
