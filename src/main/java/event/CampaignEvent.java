package event;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * What the host's campaign listener gets about a campaign: the user data, the campaign's stored
 * value and its time, its id and type, the session's attributes and the campaign's filter.
 */
public class CampaignEvent {

    public final JSONObject user;
    public final String value;
    public final String timestamp;
    public final String campaignId;
    public final String type;
    public final HashMap userAttributes;
    public final HashMap sessionAttributes;
    public final String filterExpression;

    /**
     * The fields are final, but the JSON and the maps are held as passed, so changes made to them
     * after construction show through. The maps are raw HashMaps, so keys and values are untyped.
     */
    public CampaignEvent(JSONObject user, String value, String timestamp, String campaignId, String type,
                         HashMap userAttributes, HashMap sessionAttributes, String filterExpression) {
        this.user = user;
        this.value = value;
        this.timestamp = timestamp;
        this.campaignId = campaignId;
        this.type = type;
        this.userAttributes = userAttributes;
        this.sessionAttributes = sessionAttributes;
        this.filterExpression = filterExpression;
    }
}
