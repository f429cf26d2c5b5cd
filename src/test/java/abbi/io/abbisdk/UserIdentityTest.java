/*
 * Each test starts the SDK on a fresh stub server and inspects what it sends. One checks the goal
 * body after setUserId, one the query string of a campaign fetch for an id containing a space. The
 * last checks the translations request after setLanguage, on an app whose definition enables
 * multiple languages and maps fr to lang-fr.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * J03: setUserId identifies the user; the id travels as app_user_id, not as the language. setLanguage
 * changes the content language: the SDK restarts and loads that language's translations.
 */
@RunWith(RobolectricTestRunner.class)
public class UserIdentityTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
        CoreTestSupport.reset();
    }

    @Test
    public void setUserIdSendsTheIdAsAppUserId() throws Exception {
        server = CoreTestSupport.server("id-key");
        CoreTestSupport.start(server, "id-key");

        SdkFacade.setUserId("user-42");
        SdkFacade.trackEvent("signed-in", null);

        CoreTestSupport.await(() -> !CoreTestSupport.events(server, "goal").isEmpty());
        JSONObject goal = CoreTestSupport.events(server, "goal").get(0);
        assertEquals("user-42", goal.getString("app_user_id"));
        // optString gives an empty string when language is absent, so this passes whether or not
        // the field is sent, as long as it does not carry the user id.
        assertNotEquals("user-42", goal.optString("language"));
    }

    @Test
    public void aUserIdWithASpaceTravelsAsAnEncodedSpace() throws Exception {
        server = CoreTestSupport.server("id-key");
        CoreTestSupport.start(server, "id-key");

        SdkFacade.setUserId("jane doe");
        SdkCore.triggerCampaignById("77");

        CoreTestSupport.await(() -> server.requests().toString().contains("GET /api/promotions/77?"));
        String request = null;
        for (String line : server.requests()) {
            // The loop keeps the last matching line, so a repeated fetch is judged by its latest
            // request.
            if (line.startsWith("GET /api/promotions/77?")) request = line;
        }
        // The request line is the failure message. The space must appear as %20, so a + encoding
        // would fail this check.
        assertTrue(request, request.contains("app_user_id=jane%20doe"));
    }

    @Test
    public void setLanguageRestartsWithThatLanguagesTranslations() throws Exception {
        server = CoreTestSupport.server("id-key");
        JSONObject definition = CoreTestSupport.definition()
                .put("languages", new JSONObject().put("lang_name", new JSONObject().put("fr", "lang-fr")));
        definition.getJSONObject("__ctx__").getJSONObject("app")
                .put("account_settings", new JSONObject().put("multi_language_enabled", true));
        server.putApp("id-key", definition);
        CoreTestSupport.start(server, "id-key");

        SdkFacade.setLanguage("fr");

        CoreTestSupport.await(() -> server.requests().toString().contains("GET /api/translations/lang-fr"));
        // UserData must keep the language code fr, not the mapped name lang-fr.
        assertEquals("fr", UserData.getInstance().getLanguage());
    }
}
