package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import app.promo.FlowStateHolder;
import stubs.StubServer;

/** J21: App Info (picker state 3) lists the app, device and session data with the app key. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoFragmentTest {

    private StubServer server;

    @After
    public void tearDown() {
        FlowStateHolder.getInstance().clearState();
        server.stop();
        CoreTestSupport.reset();
    }

    @Test
    public void appInfoListsTheAppAndSessionData() throws Exception {
        server = CoreTestSupport.server("info-key");
        CoreTestSupport.start(server, "info-key");

        WMPromotionsActivity picker = Robolectric.buildActivity(WMPromotionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WMPromotionsActivity.class).putExtra("activity_state", 3)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AppInfoFragment info = null;
        for (Fragment fragment : picker.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppInfoFragment) {
                info = (AppInfoFragment) fragment;
            }
        }
        assertNotNull(info);
        Map<String, String> rows = new HashMap<>();
        for (Pair<String, String> row : info.items) {
            rows.put(row.first, row.second);
        }
        assertEquals("info-key", rows.get("App key"));
        assertEquals(UserData.getInstance().getSessionId(), rows.get("Session ID"));
        assertEquals("Android " + UserData.getInstance().getOsVersion(), rows.get("OS version"));
    }
}
