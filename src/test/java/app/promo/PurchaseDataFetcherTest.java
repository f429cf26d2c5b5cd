/*
 * Serves a one-line JSON file from a local stub server and gives its url and version 3 to the
 * fetcher with a private preferences file. It then waits for the write, which happens in the
 * background, and reads back the three keys.
 */
package app.promo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import abbi.io.abbisdk.CoreTestSupport;
import stubs.StubServer;

/** J33: the fetched content is stored with its url and version in the given preferences. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDataFetcherTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchedContentIsStoredWithItsUrlAndVersion() throws Exception {
        server = new StubServer();
        server.start();
        // The served bytes end in a newline but the expected content at the last assertion does
        // not, so the fetcher must drop the trailing line break before storing.
        server.putFile("purchase.json", "{\"sku\":\"gold\"}\n".getBytes(StandardCharsets.UTF_8));
        String url = server.url("files/purchase.json");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("purchase", Context.MODE_PRIVATE);

        new PurchaseDataFetcher(new JSONObject().put("url", url).put("version", 3)).fetchPurchaseData(prefs);

        // fetchPurchaseData returns before the store happens, so the test polls for the content
        // key and checks url and version only after it appears.
        CoreTestSupport.await(() -> prefs.contains("content"));
        assertEquals(url, prefs.getString("url", null));
        assertEquals(3, prefs.getInt("version", 0));
        assertEquals("{\"sku\":\"gold\"}", prefs.getString("content", null));
    }
}
