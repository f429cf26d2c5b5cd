/*
 * Holds per-screen rules for identifying elements: a flag to ignore the screen, an optional web
 * rule and an optional native rule. Each rule can be read from JSON, written back to JSON and
 * deep-copied. NativeRule keeps its settings boxed, so null means "unset". merge() keeps the
 * screen rule's values and fills its gaps from the scope rule, and the getters turn remaining
 * nulls into defaults. WebRule uses plain booleans with fixed defaults for absent JSON keys.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ScreenRules {
    public NativeRule nativeRule;
    public WebRule webRule;
    public boolean ignoreScreen;

    // Used by native rules that carry no fe_method of their own
    public static int defaultFeMethod = 2;

    public ScreenRules() {
        ignoreScreen = false;
        webRule = null;
        // Every native setting is filled in except the regex, so merging this rule with a scope
        // rule only takes the scope's regex.
        nativeRule = new NativeRule(false, null, false, false, false, 2);
    }

    public ScreenRules(JSONObject json) {
        // Missing sections become null; a missing ignore_screen reads as false.
        ignoreScreen = json.optBoolean("ignore_screen");
        webRule = json.optJSONObject("web") != null ? new WebRule(json.optJSONObject("web")) : null;
        nativeRule = json.optJSONObject("native") != null ? new NativeRule(json.optJSONObject("native")) : null;
    }

    public ScreenRules(ScreenRules other) {
        ignoreScreen = other.isIgnoreScreen();
        webRule = other.getWebRule() != null ? new WebRule(other.getWebRule()) : null;
        // Copies go through the getters, so null native fields become concrete defaults (false, ""
        // and defaultFeMethod) and the copy no longer inherits anything when merged.
        nativeRule = other.getNativeRule() != null ? new NativeRule(other.getNativeRule()) : null;
    }

    public NativeRule getNativeRule() {
        return nativeRule;
    }

    public NativeRule getNativeRules() {
        return getNativeRule();
    }

    public WebRule getWebRule() {
        return webRule;
    }

    public WebRule getIgnoreOptions() {
        return getWebRule();
    }

    public boolean isAlwaysActive() {
        return isIgnoreScreen();
    }

    public boolean isIgnoreScreen() {
        return ignoreScreen;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ignore_screen", ignoreScreen);
            // Null sections are left out, so parsing the output yields null for them again.
            if (webRule != null)
                json.put("web", webRule.toJson());
            if (nativeRule != null)
                json.put("native", nativeRule.toJson());
        } catch (Exception e) {
            SdkLog.error("Exception: " + e.getMessage());
        }

        return json;
    }

    public static class NativeRule {
        /**
         * Boxed fields: null means unset, which mergeFrom() fills and toJson() omits.
         */
        public Integer feMethod;
        public String textMatchRegex;
        public Boolean textIgnoreValue;
        public Boolean ignoreId;
        public Boolean matchAccessibilityId;
        public Boolean ignoreClassName;

        public NativeRule(Boolean textIgnoreValue, String textMatchRegex, Boolean ignoreId, Boolean matchAccessibilityId, Boolean ignoreClassName, Integer feMethod) {
            this.textIgnoreValue = textIgnoreValue;
            this.textMatchRegex = textMatchRegex;
            this.ignoreId = ignoreId;
            this.matchAccessibilityId = matchAccessibilityId;
            this.ignoreClassName = ignoreClassName;
            this.feMethod = feMethod;
        }

        public NativeRule(JSONObject json) {
            // has() keeps absent keys null instead of letting the opt defaults (false, "" or 0)
            // look like explicit settings.
            this(json.has("ignore_text") ? json.optBoolean("ignore_text") : null,
                    json.has("text_match_regex") ? json.optString("text_match_regex") : null,
                    json.has("ignore_id") ? json.optBoolean("ignore_id") : null,
                    json.has("match_accessibility_id") ? json.optBoolean("match_accessibility_id") : null,
                    json.has("ignore_class_name") ? json.optBoolean("ignore_class_name") : null,
                    json.has("fe_method") ? json.optInt("fe_method") : null);
        }

        public NativeRule(NativeRule other) {
            this(other.isIgnoreText(), other.getTextMatchRegex(), other.isIgnoreId(), other.isMatchAccessibilityId(), other.isIgnoreClassName(), other.getFeMethod());
        }

        /**
         * Modifies and returns the screen object rather than a new one; if either side is null the
         * other is returned as is. Example: scope {ignoreId: true, feMethod: 3} and screen
         * {ignoreId: false, feMethod: null} give screen {ignoreId: false, feMethod: 3}.
         */
        public static NativeRule merge(NativeRule scope, NativeRule screen) {
            if (scope == null) {
                return screen;
            }
            if (screen == null) {
                return scope;
            }
            screen.mergeFrom(scope);
            return screen;
        }

        public int getFeMethod() {
            return feMethod != null ? feMethod : defaultFeMethod;
        }

        public final void mergeFrom(NativeRule other) {
            // Fills only null fields, through the other rule's getters, so afterwards every field
            // is non-null: a value the other rule also lacks becomes false, "" or defaultFeMethod.
            if (textIgnoreValue == null)
                textIgnoreValue = other.isIgnoreText();
            if (textMatchRegex == null)
                textMatchRegex = other.getTextMatchRegex();
            if (ignoreId == null)
                ignoreId = other.isIgnoreId();
            if (matchAccessibilityId == null)
                matchAccessibilityId = other.isMatchAccessibilityId();
            if (ignoreClassName == null)
                ignoreClassName = other.isIgnoreClassName();
            if (feMethod == null)
                feMethod = other.getFeMethod();
        }

        public void setIgnoreText(Boolean textIgnoreValue) {
            this.textIgnoreValue = textIgnoreValue;
        }

        public String getTextMatchRegex() {
            return textMatchRegex != null ? textMatchRegex : "";
        }

        public boolean isIgnoreClassName() {
            return ignoreClassName != null ? ignoreClassName : false;
        }

        public boolean isIgnoreId() {
            return ignoreId != null ? ignoreId : false;
        }

        public boolean isIgnoreText() {
            return textIgnoreValue != null ? textIgnoreValue : false;
        }

        public boolean isMatchAccessibilityId() {
            return matchAccessibilityId != null ? matchAccessibilityId : false;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                // org.json's put() removes the key when the value is null, so unset fields are
                // omitted and read back as null.
                json.put("ignore_text", textIgnoreValue);
                json.put("text_match_regex", textMatchRegex);
                json.put("ignore_id", ignoreId);
                json.put("match_accessibility_id", matchAccessibilityId);
                json.put("ignore_class_name", ignoreClassName);
                json.put("fe_method", feMethod);
            } catch (Exception e) {
                SdkLog.error("Exception: " + e.getMessage());
            }

            return json;
        }
    }

    public static class WebRule {
        public boolean identifyByText;
        public boolean ignoreId;
        public boolean ignoreText;

        public WebRule(JSONObject json) {
            // Arguments follow the constructor's order (ignoreText, identifyByText, ignoreId); a
            // missing IsIgnoreId defaults to true, the other two to false.
            this(json.optBoolean("IsIgnoreText"),
                    json.optBoolean("IsIdentifyByText"),
                    json.optBoolean("IsIgnoreId", true));
        }

        public WebRule(boolean ignoreText, boolean identifyByText, boolean ignoreId) {
            this.ignoreText = ignoreText;
            this.identifyByText = identifyByText;
            this.ignoreId = ignoreId;
        }

        public WebRule(WebRule other) {
            this(other.isIgnoreText(), other.isIdentifyByText(), other.isIgnoreId());
        }

        public boolean isIdentifyByText() {
            return identifyByText;
        }

        public boolean isIgnoreId() {
            return ignoreId;
        }

        public boolean isIgnoreText() {
            return ignoreText;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("IsIgnoreText", ignoreText);
                json.put("IsIdentifyByText", identifyByText);
                // All three fields are written, so a round trip through the JSON constructor keeps
                // every value.
                json.put("IsIgnoreId", ignoreId);
            } catch (Exception e) {
                SdkLog.error("Exception: " + e.getMessage());
            }
            return json;
        }
    }
}
