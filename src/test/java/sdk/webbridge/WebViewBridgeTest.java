package sdk.webbridge;

import static abbi.io.abbisdk.CoreTestSupport.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** J23: a host WebView attached to the bridge gets it, and the page's messages call JsBridgeInterface by name. */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {

    @After
    public void tearDown() {
        WebViewBridge.getInstance().reset();
    }

    @Test
    public void anAttachedWebViewGetsTheBridgeAndItsMessagesReachTheInterface() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        WebViewBridge.getInstance().attachWebView(webView);
        final List<String> calls = new CopyOnWriteArrayList<>();
        WebViewBridge.getInstance().addElementListener(new JsBridgeInterface.ScreenObserver() {
            @Override
            public void onScreenChange2(String id) {
                calls.add("screen " + id);
            }

            @Override
            public void removeAttribute(String id) {
            }

            @Override
            public void onScreenElementsVisibilityChanged(HashMap<String, Integer> map) {
            }

            @Override
            public void onReady() {
                calls.add("ready");
            }
        });

        // The bridge's check asks the page whether the bridge script is loaded; the page says it is.
        final ShadowWebView page = shadowOf(webView);
        await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("isBridgeLoaded()"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        await(() -> !page.getCreatedPorts().isEmpty());

        // The page's end of the _WM channel names a method, with and without data.
        page.getCreatedPorts().get(0)[1].postMessage(new WebMessage("{\"handler\":\"onScreenChange\",\"data\":\"checkout\"}"));
        page.getCreatedPorts().get(0)[1].postMessage(new WebMessage("{\"handler\":\"notifyScreenReady\"}"));
        await(() -> calls.size() == 2);
        assertTrue(calls.toString(), calls.get(0).equals("screen checkout") && calls.get(1).equals("ready"));
    }
}
