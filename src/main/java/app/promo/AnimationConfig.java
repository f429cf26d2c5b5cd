/*
 * Holds an animation's type, direction and duration, read from JSON with defaults of 0, 0 and 300
 * when a key is missing.
 */
package app.promo;

import org.json.JSONObject;

public class AnimationConfig {
    public int type;
    public int direction;
    public int duration;


    public int getDirection() {
        return direction;
    }

    public int getType() {
        return type;
    }
  
    public AnimationConfig(JSONObject config) {
        type = config.optInt("type", 0);
        direction = config.optInt("direction", 0);
        duration = config.optInt("duration", 300);
    }

    /**
     * Direction and duration keep Java's default 0 here, so duration is 0, not the 300 the JSON
     * constructor falls back to.
     */
    public AnimationConfig() {
        type = 0;
    }

}
