package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import app.promo.FlowStateHolder;
import app.promo.ViewIds;
import example.ExampleActivity;
import stubs.StubServer;

/**
 * J21: App Info (picker state 3) lists the app, device and session data with the app key; its User
 * Attributes row opens the details, and Send Logs posts the tracked log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInfoFragmentTest {

    private StubServer server;

    @After
    public void tearDown() {
        FlowStateHolder.getInstance().clearState();
        ActivityTracker.getInstance().setCurrentActivity(null);
        ApiClient.appKey = null;
        SdkLog.enabled = false;
        server.stop();
        CoreTestSupport.reset();
    }

    /** The picker in state 3, as the menu's App Info opens it. */
    private static WMPromotionsActivity open() {
        WMPromotionsActivity picker = Robolectric.buildActivity(WMPromotionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WMPromotionsActivity.class).putExtra("activity_state", 3)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private static Fragment fragment(WMPromotionsActivity picker, Class<?> type) {
        for (Fragment fragment : picker.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    /** The list row App Info draws for this key. */
    private static View row(WMPromotionsActivity picker, String key) {
        AppInfoFragment info = (AppInfoFragment) fragment(picker, AppInfoFragment.class);
        for (int i = 0; i < info.items.size(); i++) {
            if (key.equals(info.items.get(i).first)) {
                return info.listView.getAdapter().getView(i, null, info.listView);
            }
        }
        return null;
    }

    @Test
    public void appInfoListsTheAppAndSessionData() throws Exception {
        server = CoreTestSupport.server("info-key");
        CoreTestSupport.start(server, "info-key");

        AppInfoFragment info = (AppInfoFragment) fragment(open(), AppInfoFragment.class);
        assertNotNull(info);
        Map<String, String> rows = new HashMap<>();
        for (Pair<String, String> row : info.items) {
            rows.put(row.first, row.second);
        }
        assertEquals("info-key", rows.get("App key"));
        assertEquals(UserData.getInstance().getSessionId(), rows.get("Session ID"));
        assertEquals("Android " + UserData.getInstance().getOsVersion(), rows.get("OS version"));
    }

    @Test
    public void userAttributesRowOpensTheDetails() throws Exception {
        server = CoreTestSupport.server("info-key");
        CoreTestSupport.start(server, "info-key");
        WMPromotionsActivity picker = open();

        row(picker, "User Attributes").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(fragment(picker, DetailsFragment.class));
    }

    @Test
    public void sendLogsPostsTheTrackedLogLines() throws Exception {
        startLoggedIn();
        trackThenSendLogs();
    }

    @Test
    public void sendLogsStillPostsAfterALogWriteFailed() throws Exception {
        startLoggedIn();

        // A folder holds the log file's name, so the flush that getLogFile starts with fails; the
        // call is timed, as a lock kept by that write would stop it for good.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), FileLogger.LOG_FILE_NAME);
        assertTrue(log.mkdirs());
        CompletableFuture.supplyAsync(SdkLog::getLogFile).get(30, TimeUnit.SECONDS);
        assertTrue(log.delete());

        trackThenSendLogs();
    }

    /** App sync reports a failure when the icon upload's connection drops before any answer. */
    @Test
    public void appSyncFailsWhenTheUploadIsCutOff() throws Exception {
        server = CoreTestSupport.server("info-key");
        CoreTestSupport.start(server, "info-key");
        try (ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket upload = dropping.accept();
                        upload.getInputStream().read(new byte[1024]);
                        upload.close();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();

            assertFalse(AbbiSdkCore.getInstance().getEventManager().integrateApp(
                    "http://127.0.0.1:" + dropping.getLocalPort() + "/integrate?app=info-key", "info-key", "device-1"));
        }
    }

    /** A power user is logged in over a started SDK with a current activity. */
    private void startLoggedIn() throws Exception {
        server = CoreTestSupport.server("info-key");
        server.setPowerUser("author@example.com", "s3cret", new JSONObject().put("role", new JSONArray().put("admin"))
                .put("sdk", new JSONObject().put("app_id", "app-1").put("app_url", server.url("api/${ROUTE}"))));
        CoreTestSupport.start(server, "info-key");
        ActivityTracker.getInstance().setCurrentActivity(Robolectric.buildActivity(ExampleActivity.class).setup().get());
        CoreTestSupport.logIn("author@example.com", "s3cret");
    }

    /** Track Logs, then on the next visit Send Logs: the same button of the logs row. */
    private void trackThenSendLogs() throws Exception {
        row(open(), "WalkMe Logs").findViewById(ViewIds.sendLogsButton).performClick();
        row(open(), "WalkMe Logs").findViewById(ViewIds.sendLogsButton).performClick();

        CoreTestSupport.await(() -> server.received("logs").toString().contains("Logs enabled"));
    }
}
