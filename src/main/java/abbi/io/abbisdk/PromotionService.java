/*
 * Fetches and parses server data for promotions, campaign labels, languages, segmentation
 * elements, views and goals, and sends capture, login and upload requests. Every fetch method
 * sends through sendRequest, which builds its body from the session JSON plus auth fields.
 * fetchPromotions, fetchCampaignLabels and fetchLanguages reset their public collection before the
 * request, fill it on success and hand that same object to the callback. The element, view and
 * goal fetches return fresh lists instead. All traffic goes through the core singleton's event
 * manager, and its HttpCallback results are translated into the small callback interfaces at the
 * end. Parsing methods log and swallow exceptions, keeping whatever they collected before the
 * failure.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import app.promo.CustomLabel;
import app.promo.HttpCallback;
import app.promo.PromotionManager;
import app.promo.ScreenView;
import app.promo.TaskRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionService {

    /**
     * Reassigned to a new empty list by fetchPromotions, fetchElementsAndViews and fetchGoals
     * before each request. A list a caller received earlier is therefore not cleared by later
     * fetches, and addPromotions appends to whichever list is current when the response arrives.
     */
    public ArrayList<Campaign> promotions = new ArrayList<>();
    public ArrayList<CustomLabel> campaignLabels = new ArrayList<CustomLabel>();
    /**
     * Maps language name to url. fetchLanguages resets it and addLanguages fills it; a repeated
     * name keeps the later url.
     */
    public HashMap<String, String> languages = new HashMap<String, String>();

    public PromotionService() {

    }

    /**
     * Decodes the base64 "content" field into JSON, using an empty object when decoding yields
     * null, and merges it with the promotion's metadata through
     * PromotionManager.copyPromotionMeta. It then adds the labels, context and revision id (stored
     * under "campaign_revision_id") before building the Campaign. Returns null when
     * copyPromotionMeta yields null or any step throws.
     */
    public static Campaign parsePromotion(JSONObject promotionJson) {
        Campaign campaign;

        try {
            JSONObject contentInfo = ActivityProvider.decodeBase64Json(promotionJson.optString("content"));
            if (contentInfo == null) {
                contentInfo = new JSONObject();
            }

            JSONObject promotionMetaData = PromotionManager.copyPromotionMeta(promotionJson, contentInfo);

            if (promotionMetaData != null) {

                promotionMetaData.put("campaign_labels", promotionJson.optJSONArray("campaign_labels"));
                promotionMetaData.put("context", promotionJson.optJSONObject("context"));
                promotionMetaData.put("campaign_revision_id", promotionJson.optString("revision_id"));
            }
            campaign = promotionMetaData != null
                    ? Campaign.fromJson(promotionMetaData)
                    : null;
        } catch (Exception exc) {
            Logger.error("failed to create WMPromotionObject" + " " + exc.getMessage());
            campaign = null;
        }

        return campaign;
    }

    /**
     * Reads the first element of the top-level "data" array and turns each entry of its "views"
     * array into a ScreenView; a missing modification_ts reads as 0. A missing "data" array, or a
     * non-object entry in "views", throws into the catch, and the list built so far is returned.
     */
    public final List<ScreenView> parseViews(JSONObject object) {
        List<ScreenView> views = new ArrayList<>();
        try {
            JSONObject data = object.optJSONArray("data").optJSONObject(0);
            JSONArray jSONViews = data.optJSONArray("views");

            if (jSONViews == null || jSONViews.length() == 0) {
                return views;
            }

            for (int i = 0; i < jSONViews.length(); i++) {
                ScreenView screenView = new ScreenView();

                screenView.setId(jSONViews.optJSONObject(i).optString("id"));
                screenView.setName(jSONViews.optJSONObject(i).optString("name"));
                screenView.setData(jSONViews.optJSONObject(i).optString("data"));
                screenView.setModificationTs(jSONViews.optJSONObject(i).optLong("modification_ts", 0));

                views.add(screenView);
            }

        } catch (Exception e) {
            Logger.error("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return views;
    }

    // FETCH WhoAmI Data
    public void checkWhoAmI(final WhoAmICallback callback, String auth) {

        // The auth value is used twice: as the path segment and as the auth query parameter.
        String whoiso = String.format("private/whoAmI/%s?auth=%s", auth, auth);
        String endpoint = AbbiSdkCore.getInstance().getEventManager().getPrivateApiUrl() + whoiso;

        // The response body is ignored; only success or failure reaches the callback.
        AbbiSdkCore.getInstance().getEventManager().sendGet(endpoint, new HttpCallback() {
            @Override
            public void onFailure(JSONObject jsonObject, Error error) {
                callback.onFailure();
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> map) {
                callback.onSuccess();
            }
        });
    }

    /**
     * A null url or file makes this do nothing.
     */
    public void uploadFile(String url, File file, String appId, String authData) {
        if (url != null && file != null)
            AbbiSdkCore.getInstance().getEventManager().uploadFile(url, file, appId, authData);
    }

    public void fetchElementsAndViews(String accountId, final String auth, final ElementsAndViewsCallback callback) {

        // A null account id becomes an empty path segment. The doubled percent signs come out of
        // String.format as single ones, giving a percent-encoded categories list in the query that
        // names elements and views.
        String url = String.format("private/apps/%s/segmentations?qsrc=sdk&categories=%%5B%%22element%%22,%%22view%%22%%5D", accountId == null ? "" : accountId);
        String endpoint = AbbiSdkCore.getInstance().getEventManager().getPrivateApiUrl() + url;

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onFailure(JSONObject jsonObject, Error error) {
                Logger.debug("getPromotions httpCallCompletedWithOk");
                callback.onError(error);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> map) {
                Logger.debug("getPromotions httpCallCompletedWithOk");
                // Both parsers read the same response, and each returns an empty or partial list
                // on malformed input, so onLoaded still runs when parsing fails.
                List<Promotion> elements = parseElements(jsonObject);
                List<ScreenView> views = parseViews(jsonObject);
                callback.onLoaded(elements, views);
            }
        };
        // Replaces the promotions list with an empty one before sending; the response itself goes
        // into fresh element and view lists.
        promotions = new ArrayList<>();
        sendRequest(endpoint, null, auth, httpCallback);
    }

    public void fetchGoals(String accountId, final String auth, final GoalsCallback callback) {

        // Same segmentation endpoint as fetchElementsAndViews, but the encoded categories list
        // names only goals.
        String url = String.format("private/apps/%s/segmentations?qsrc=sdk&categories=%%5B%%22goal%%22%%5D", accountId);
        String endpoint = AbbiSdkCore.getInstance().getEventManager().getPrivateApiUrl() + url;

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onFailure(JSONObject jsonObject, Error error) {
                Logger.debug("getPromotions httpCallCompletedWithOk");
                callback.onError(error);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> map) {
                Logger.debug("getPromotions httpCallCompletedWithOk");
                List<TaskRecord> goals = parseGoals(jsonObject);
                callback.onGoalsLoaded(goals);
            }
        };
        promotions = new ArrayList<>();
        sendRequest(endpoint, null, auth, httpCallback);
    }

    // FETCH Project Custom LABELS
    public void fetchCampaignLabels(String accountId, final String auth, final LabelsCallback callback) {

        // Labels, languages and promotions use the protected API base, while segmentations,
        // who-am-i and login use the private one.
        String url = AbbiSdkCore.getInstance().getEventManager().getProtectedApiUrl() + "protected/campaignlabels";

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onFailure(JSONObject jsonObject, Error error) {
                callback.onError();
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> map) {
                Logger.debug("getLabels httpCallCompletedWithOk");
                // addLabels appends to campaignLabels, which was emptied just before the request,
                // and the callback receives that same list object.
                addLabels(jsonObject);
                callback.onLabelsLoaded(campaignLabels);
            }
        };
        campaignLabels = new ArrayList<CustomLabel>();
        sendRequest(url, accountId, auth, httpCallback);
    }

    public void fetchLanguages(String accountId, final String auth, final LanguagesCallback callback) {

        String url = AbbiSdkCore.getInstance().getEventManager().getProtectedApiUrl() + "protected/languages";

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onFailure(JSONObject jsonObject, Error error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> map) {
                Logger.debug("getLanguages httpCallCompletedWithOk");
                addLanguages(jsonObject);
                callback.onLanguagesLoaded(languages);
            }
        };
        languages = new HashMap<String, String>();
        sendRequest(url, accountId, auth, httpCallback);
    }

    /**
     * A non-null campaignIds string is appended unchanged as an extra path segment; null leaves
     * the plain promotions path.
     */
    public void fetchPromotions(String campaignIds, String accountId, final String auth, final PromotionsCallback callback) {
        StringBuilder url = new StringBuilder();
        url.append(AbbiSdkCore.getInstance().getEventManager().getProtectedApiUrl());
        url.append("protected/promotions");
        if (campaignIds != null) {
            url.append("/");
            url.append(campaignIds);
        }
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onFailure(JSONObject jsonObject, Error error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> map) {
                Logger.debug("getPromotions httpCallCompletedWithOk");
                // addPromotions fills the reset promotions list and, if parsing gets through,
                // broadcasts the power-user start event before onPromotionsLoaded runs.
                addPromotions(jsonObject);
                callback.onPromotionsLoaded(promotions);
            }
        };
        promotions = new ArrayList<>();
        sendRequest(url.toString(), accountId, auth, httpCallback);
    }

    /**
     * Adds auth, qsrc=sdk and, when one is given, the account id as a key field to the session
     * JSON. If the session returns null, the body is sent as null with no auth added. A failure
     * while adding fields is logged, and the partly filled body is still sent.
     */
    public final void sendRequest(String url, String accountId, String auth, HttpCallback httpCallback) {
        JSONObject jsonBodyParameters = AppSession.getInstance().toJson();
        if (jsonBodyParameters != null) {
            try {
                jsonBodyParameters.put("auth", auth);
                jsonBodyParameters.put("qsrc", "sdk");
                if (accountId != null) {
                    jsonBodyParameters.put("x-abbi-key", accountId);
                }
            } catch (Exception exc) {
                Logger.error(exc.toString());
            }
        }

        AbbiSdkCore.getInstance().getEventManager().fetchJson(jsonBodyParameters, url, false, httpCallback);
    }

    public void sendCapture(String url, JSONObject data, ResultCallback callback) {

        // Derives the write endpoint by replacing every "segmentations" in the url with
        // "promotions", so .../apps/7/segmentations/9 becomes .../apps/7/promotions/9, and sends
        // the data there with putJson.
        String endpoint = url.replace("segmentations", "promotions");

        AbbiSdkCore.getInstance().getEventManager().putJson(data, endpoint, new HttpCallback() {
            @Override
            public void onFailure(JSONObject jsonObject, Error error) {
                Logger.error("sendCaptureResult FAILED");
                callback.onError(error);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> map) {
                Logger.debug("sendCaptureResult Success");
                callback.onSuccess(jsonObject);
            }
        });
    }

    /**
     * The bytes are decoded into a Bitmap by ActivityProvider.decodeBitmap before the upload; a
     * null url or byte array does nothing.
     */
    public void uploadImage(String url, byte[] fileBytes, String appId, String contentType, String authData) {

        if (url != null && fileBytes != null) {

            AbbiSdkCore.getInstance().getEventManager().uploadImage(url, ActivityProvider.decodeBitmap(fileBytes), appId, contentType, authData);
        }
    }

    /**
     * Only the first "data" item is read, and within its "campaignLabels" array only the first
     * object. Each key of that object becomes one CustomLabel paired with its JSON value, in the
     * object's key order. Labels are appended, so fetchCampaignLabels empties the list before its
     * request.
     */
    public final void addLabels(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                Logger.debug("==========getAllLabels Success.");

                JSONArray labelItems = jsonObject.optJSONArray("data");
                if (labelItems != null) {
                    JSONObject labelItem = labelItems.getJSONObject(0);

                    JSONArray labelsArray = labelItem.optJSONArray("campaignLabels");
                    // A missing "campaignLabels" array leaves labelsArray null; the exception that
                    // follows is caught below and the list stays unchanged.
                    if (labelsArray.length() > 0) {
                        JSONObject data = labelsArray.getJSONObject(0);
                        if (data != null) {
                            Iterator<String> keys = data.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                campaignLabels.add(new CustomLabel(key, data.optJSONObject(key)));
                            }
                        }
                    }
                }
            } else {
                Logger.error("content promotion of id %s returned empty.");
            }
        } catch (Exception ex) {
            Logger.error("===ERR getAllCampaigns " + ex.getLocalizedMessage());
        }
    }

    public void powerModeLogin(JSONObject data, final ResultCallback callback, String baseEndpoint) {

        // If no auth endpoint is provided, use the private API URL + "auth"
        String endpoint = AbbiSdkCore.getInstance().getEventManager().getPrivateApiUrl() + "auth";
        if (baseEndpoint != null) {
            endpoint = baseEndpoint;
        }

        AbbiSdkCore.getInstance().getEventManager().postJson(data, endpoint, true, new HttpCallback() {
            @Override
            public void onFailure(JSONObject jsonObject, Error error) {
                Logger.error("getPowerModeLogin FAILED");
                // With no failure body the message stays empty. With a body it starts as a generic
                // retry message and is replaced by data.msg. If "data" is missing, the lookup
                // throws, the exception is ignored and the generic message stays; if "data" has no
                // msg, optString gives an empty string.
                String msg = "";
                if (jsonObject != null) {
                    msg = "connection failed please try again";
                    try {
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        msg = dataObject.optString("msg");
                    } catch (Exception exc) {
                    }
                }
                callback.onError(new Error(msg));
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> map) {
                Logger.debug("getPowerModeLogin Success");

                callback.onSuccess(jsonObject);
            }
        });
    }

    /**
     * Sends with postJson, whereas sendCapture and sendReCaptureResult use putJson; the response
     * body goes to onSuccess unchanged.
     */
    public void sendCaptureResult(String url, JSONObject data, final ResultCallback callback) {

        AbbiSdkCore.getInstance().getEventManager().postJson(data, url, false, new HttpCallback() {
            @Override
            public void onFailure(JSONObject jsonObject, Error error) {
                Logger.error("sendCaptureResult FAILED");
                callback.onError(error);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> map) {
                Logger.debug("sendCaptureResult Success");
                callback.onSuccess(jsonObject);
            }
        });
    }

    /**
     * Each entry of the "languages" array adds a name-to-url pair, with missing fields read as
     * empty strings. A non-object entry fails the cast and ends the loop in the catch; entries
     * added before it are kept.
     */
    public final void addLanguages(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                Logger.debug("==========GetAllLanguages Success.");

                JSONArray optJSONArray = jsonObject.optJSONArray("languages");
                if (optJSONArray != null) {
                    for (int i = 0; i < optJSONArray.length(); i++) {
                        JSONObject langObject = (JSONObject) optJSONArray.get(i);
                        if (langObject != null) {
                            languages.put(langObject.optString("name"), langObject.optString("url"));
                        }
                    }
                }
            } else {
                Logger.error("languages returned empty.");
            }
        } catch (Exception ex) {
            Logger.error("===ERR getAllLanguages " + ex.getLocalizedMessage());
        }
    }

    public void sendReCaptureResult(String url, JSONObject data, final ResultCallback callback) {

        AbbiSdkCore.getInstance().getEventManager().putJson(data, url, new HttpCallback() {
            @Override
            public void onFailure(JSONObject jsonObject, Error error) {
                Logger.error("sendReCaptureResult FAILED");
                callback.onError(error);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> map) {
                Logger.debug("sendReCaptureResult Success");
                // A successful HTTP response whose body has status 101 is still reported through
                // onError, with "101" as the message. Any other body, including null, goes to
                // onSuccess.
                if (jsonObject != null && jsonObject.optInt("status") == 101) {
                    callback.onError(new Error("101"));
                } else {
                    callback.onSuccess(jsonObject);
                }
            }
        });
    }

    /**
     * Reads promotions from data[0].promotions, or from the data array itself when that key is
     * absent, and parses each entry with parsePromotion, appending the result even when it is
     * null. A missing "data" array, an empty one or a non-object data[0] throws before the loop,
     * so nothing is added and no event is sent. A failure partway keeps the earlier entries and
     * also skips the broadcast.
     */
    public final void addPromotions(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                Logger.debug("==========getAllCampaigns Success.");

                JSONArray optJSONArray = jsonObject.optJSONArray("data").getJSONObject(0).optJSONArray("promotions");
                if (optJSONArray == null) {
                    // fall back to a plain "data" array
                    optJSONArray = jsonObject.optJSONArray("data");
                }
                for (int i = 0; i < optJSONArray.length(); i++) {
                    JSONObject promotionJson = optJSONArray.getJSONObject(i);
                    Campaign campaign = parsePromotion(promotionJson);
                    promotions.add(campaign);
                }
                EventBus.getInstance().broadcast("walkme.sdk.START_POWER_USER_MODE", null);

            } else {
                Logger.error("content promotion of id %s returned empty.");
            }
        } catch (Exception ex) {
            Logger.error("===ERR getAllCampaigns " + ex.getLocalizedMessage());
        }
    }

    /**
     * Turns every value of the "elements" object in data[0] into a Promotion, in key order. A
     * missing elements object gives an empty list, and a missing data array lands in the catch and
     * also returns an empty list.
     */
    public final List<Promotion> parseElements(JSONObject jsonObject) {

        List<Promotion> elements = new ArrayList<>();

        try {
            JSONObject data = jsonObject.optJSONArray("data").optJSONObject(0);
            JSONObject jSONElements = data.optJSONObject("elements");
            if (jSONElements == null) {
                return elements;
            }

            Iterator<String> elementsIterator = jSONElements.keys();
            while (elementsIterator.hasNext()) {
                String key = elementsIterator.next();
                JSONObject elementJson = jSONElements.optJSONObject(key);
                Promotion element = new Promotion(elementJson);
                elements.add(element);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return elements;
    }

    /**
     * Builds one TaskRecord per entry of data[0].goals: id from "id", goal id from "name", tag
     * from "type", and a missing modification_ts read as 0. The completed flag comes from
     * "enabled" read as text, so JSON true becomes "true" and sets it, while 1 becomes "1" and
     * does not.
     */
    public List<TaskRecord> parseGoals(JSONObject object) {
        List<TaskRecord> goals = new ArrayList<>();
        try {
            JSONObject data = object.optJSONArray("data").optJSONObject(0);
            JSONArray jSONGoals = data.optJSONArray("goals");

            if (jSONGoals == null || jSONGoals.length() == 0) {
                return goals;
            }

            for (int i = 0; i < jSONGoals.length(); i++) {

                TaskRecord goal = new TaskRecord();
                goal.setId(jSONGoals.optJSONObject(i).optString("id"));
                goal.setGoalId(jSONGoals.optJSONObject(i).optString("name"));
                goal.setTag(jSONGoals.optJSONObject(i).optString("type"));
                goal.setModificationTs(jSONGoals.optJSONObject(i).optLong("modification_ts", 0));
                goal.setCompleted(Boolean.parseBoolean(jSONGoals.optJSONObject(i).optString("enabled")));

                goals.add(goal);
            }

        } catch (Exception e) {
            Logger.error("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return goals;
    }

    /**
     * Each callback interface pairs a success method with an error method; LabelsCallback's
     * onError and both WhoAmICallback methods carry no details.
     */
    public interface ElementsAndViewsCallback {
        void onLoaded(List<Promotion> elements, List<ScreenView> views);

        void onError(Error error);
    }

    public interface WhoAmICallback {
        void onSuccess();

        void onFailure();
    }

    public interface PromotionsCallback {
        void onPromotionsLoaded(ArrayList<Campaign> promotionsList);

        void onError(Error error);
    }

    public interface GoalsCallback {
        void onGoalsLoaded(List<TaskRecord> goals);

        void onError(Error error);
    }

    public interface LabelsCallback {
        void onLabelsLoaded(ArrayList<CustomLabel> campaignLabelsList);

        void onError();
    }

    public interface LanguagesCallback {
        void onLanguagesLoaded(HashMap<String, String> languageList);

        void onError(Error error);
    }

    public interface ResultCallback {
        void onSuccess(JSONObject payload);

        void onError(Error error);
    }

}
