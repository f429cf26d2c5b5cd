/*
 * Checks how ConfigSender turns a fetched record's fields into SDK properties. A definition whose
 * getter is APP(name) stores the field as a private (user) attribute, and one with
 * APP_PUBLIC(name) stores it as a session attribute. The record's field names are matched without
 * regard to case, and each value is stored under the name in the getter. The sf_vars action uses
 * the signed-in user's record from the users it is given. Each test starts the SDK against its own
 * stub server, which tearDown stops.
 */
package app.promo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.salesforce.androidsdk.app.SalesforceSDKManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Map;

import abbi.io.abbisdk.CoreTestSupport;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.UserData;
import stubs.StubServer;

/**
 * J26: a third-party record's fields become user or session properties by their attribute
 * definitions, matched case-insensitively and stored under the definition's own name.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigSenderTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchedFieldsBecomePropertiesByTheirDefinitions() throws Exception {
        server = CoreTestSupport.server("vars-key");
        CoreTestSupport.start(server, "vars-key");
        ConfigSender sender = new ConfigSender();
        sender.filters = new ArrayList<>();
        // APP(email) targets the private attributes, and APP_PUBLIC(region) below targets the
        // session attributes.
        sender.filters.add(new AttributeDefinition(new JSONObject().put("_id", "1").put("getter", "APP(email)")));
        sender.filters.add(new AttributeDefinition(new JSONObject().put("_id", "2").put("getter", "APP_PUBLIC(region)")));

        // The record's keys differ in case from the definitions ("Email", "REGION"), and Phone has
        // no definition at all.
        sender.createCallback().onResult(new JSONObject().put("Email", "ann@example.com").put("REGION", "EU").put("Phone", "1"));

        final Map<String, Object> userProperties = UserData.getInstance().getSessionData().getPrivateAttributes();
        final Map<String, Object> sessionProperties = UserData.getInstance().getSessionData().getAttributes();
        // Properties are stored asynchronously, so the test polls until both appear before it
        // checks what is absent.
        CoreTestSupport.await(() -> "ann@example.com".equals(userProperties.get("email")) && "EU".equals(sessionProperties.get("region")));
        // The value lands under the definition's "email", never under the record's "Email".
        assertFalse(userProperties.containsKey("Email"));
        assertFalse(userProperties.containsKey("Phone") || sessionProperties.containsKey("Phone"));
        assertEquals("EU", sessionProperties.get("region"));
    }

    @Test
    public void sfVarsGiveTheSignedInUsersRecordOrNothing() throws Exception {
        JSONArray users = new JSONArray().put(new JSONObject().put("Id", "005A").put("Title", "Buyer").put("Department", "Sales"));
        JSONObject definition = CoreTestSupport.definition();
        // The app definition enables the sf_vars action and defines title as a user property and
        // department as a session property.
        definition.getJSONObject("__ctx__").getJSONObject("app")
                .put("actions", new JSONArray().put(new JSONObject().put("name", "sf_vars")))
                .put("attributes", new JSONArray()
                        .put(new JSONObject().put("_id", "1").put("getter", "APP(title)"))
                        .put(new JSONObject().put("_id", "2").put("getter", "APP_PUBLIC(department)")));
        // Logging is turned on so the failure message reaches ShadowLog, where the wait below
        // looks for it.
        SdkLog.enabled = true;

        // No record for the signed-in user: nothing is set and the task ends.
        SalesforceSDKManager.signIn("005B", users);
        server = CoreTestSupport.server("sf-key");
        server.putApp("sf-key", definition);
        CoreTestSupport.start(server, "sf-key");
        CoreTestSupport.await(() -> ShadowLog.getLogs().stream().anyMatch(item -> String.valueOf(item.msg).endsWith("data-fetching had failed")));
        assertNull(UserData.getInstance().getSessionData().getPrivateAttributes().get("title"));
        assertNull(UserData.getInstance().getSessionData().getAttributes().get("department"));

        // The signed-in user's record: its id identifies the user, its fields become the user's and session's properties.
        server.stop();
        SalesforceSDKManager.signIn("005A", users);
        server = CoreTestSupport.server("sf-key");
        server.putApp("sf-key", definition);
        CoreTestSupport.start(server, "sf-key");
        CoreTestSupport.await(() -> "Buyer".equals(UserData.getInstance().getSessionData().getPrivateAttributes().get("title"))
                && "Sales".equals(UserData.getInstance().getSessionData().getAttributes().get("department")));
        // The record's Id becomes the app user id.
        assertEquals("005A", UserData.getInstance().getAppUserId());
        SdkLog.enabled = false;
    }

    @Test
    public void fieldsWithoutASourceOrFromTheAppApiAreAskedFor() throws Exception {
        server = CoreTestSupport.server("vars-key");
        ArrayList<AttributeDefinition> fields = new ArrayList<>();
        fields.add(new AttributeDefinition(new JSONObject().put("_id", "1").put("getter", "APP(email)")));
        fields.add(new AttributeDefinition(new JSONObject().put("_id", "2").put("getter", "APP_PUBLIC(region)").put("data_source", "app_api")));
        fields.add(new AttributeDefinition(new JSONObject().put("_id", "3").put("getter", "APP(score)").put("data_source", "crm")));

        // Only fields with no data_source or with "app_api" are asked for; the crm field is left
        // out, and the names keep list order.
        assertArrayEquals(new String[]{"email", "region"}, new ConfigSender().collectAppApiNames(fields));
    }
}
