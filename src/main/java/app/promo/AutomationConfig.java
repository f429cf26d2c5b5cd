package app.promo;

import org.json.JSONObject;

/**
 * The automation settings of a walkthrough step: whether the step taps its target by itself, after
 * how many milliseconds, whether that is paused, and whether the tap is drawn.
 */
public class AutomationConfig {
    /**
     * Keys missing from the JSON leave the flags false and the delay 0, since the opt getters fall
     * back to those values.
     */
    public boolean enabled;
    public int delay;
    public boolean paused;
    public boolean tapEffect;

    public AutomationConfig(JSONObject json) {
        enabled = json.optBoolean("enabled");
        delay = json.optInt("delay");
        paused = json.optBoolean("paused");
        // The JSON key is "tap_effect"; toJson writes the same key, so the two must change
        // together to round-trip.
        tapEffect = json.optBoolean("tap_effect");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // put declares a checked JSONException; the keys here are fixed literals, so nothing is
        // expected to reach the catch.
        try {
            json.put("enabled", enabled);
            json.put("delay", delay);
            json.put("paused", paused);
            json.put("tap_effect", tapEffect);
        } catch (Exception e) {
        }
        return json;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean hasTapEffect() {
        return tapEffect;
    }

    public int getDelay() {
        return delay;
    }
}
