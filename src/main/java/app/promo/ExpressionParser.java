/*
 * Rewrites a condition string by replacing APP_PUBLIC(...), APP(...), ABBI(...) and
 * GOAL_COUNT(...) tokens with literal values, so text values come out single-quoted and numbers
 * and booleans bare. expandExpressions runs the four passes in that order. Each token is cut open
 * by extractArgument and handed to a resolver that reads device data, app data and preferences
 * from DeviceContext, session timing from SdkDataManager, or goal counts from EventTracker. Most
 * resolvers catch their own failures and fall back to an empty or default value, so the rest of
 * the expansion goes on. The find* helpers resolve standalone tokens and return only the last
 * match.
 */
package app.promo;

import android.text.TextUtils;

import abbi.io.abbisdk.DeviceContext;
import abbi.io.abbisdk.ScreenTracker;
import abbi.io.abbisdk.SdkLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionParser {

    /**
     * Assumes input starts with the keyword followed by '(' and returns everything up to the last
     * ')'. For example, keyword ABBI and input ABBI(network) give start 5, end 12 and the result
     * network. Input without that shape makes substring throw, which most callers catch.
     */
    public static String extractArgument(String keyword, String input) {
        int startIndex = keyword.length() + 1;
        int endIndex = input.lastIndexOf(')');
        return input.substring(startIndex, endIndex);
    }

    /**
     * Returns the milliseconds since the stored end of the last session as a decimal string. For
     * example, now 10000 and stored 4000 give "6000". A missing, empty or unparsable stored value
     * leaves "0".
     */
    public static String getTimeSinceLastSession() {
        String result = "0";

        try {
            Long now = System.currentTimeMillis();
            String val = SdkDataManager.getInstance().getStringValue("io.abbi.app", "user.last_session_end_ts");
            if (val != null && !val.isEmpty()) {
                Long lastEnd = Long.parseLong(val);
                String msAgo = Long.toString(now - lastEnd);
                result = msAgo;
            }

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Each pass finds tokens with a Matcher but replaces them with String.replaceFirst on the same
     * regex, which rewrites the leftmost remaining token. Because each replaced token leaves the
     * string, the n-th match lines up with the n-th replacement.
     */
    public static String expandExpressions(String expression) {
        String result = expression;

        if (result.contains("APP_PUBLIC")) {

            // Allows one level of nested parentheses inside the argument, so
            // APP_PUBLIC(getSharedPreferences("p", "k")) is matched whole instead of stopping at
            // the first ')'.
            String regex = "APP_PUBLIC\\(((?:[^()]|\\([^()]*\\))*)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(result);
            while (matcher.find()) {
                // Dollar signs are escaped because replaceFirst reads '$' in a replacement as a
                // group reference.
                result = result.replaceFirst(regex, resolvePublicValue(matcher.group()).replace("$", "\\$"));
            }
        }


        // This pass and the ABBI pass scan the original expression but rewrite result. APP_PUBLIC(
        // is not matched here because the regex needs '(' directly after APP.
        if (expression.contains("APP")) {
            // The lazy group stops at the first ')', so an APP or ABBI argument cannot itself
            // contain parentheses.
            String regex = "APP\\((.*?)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);

            while (matcher.find()) {
                result = result.replaceFirst(regex, resolveAppValue(matcher.group()).replace("$", "\\$"));
            }
        }

        if (expression.contains("ABBI")) {
            String regex = "ABBI\\((.*?)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);

            while (matcher.find()) {
                // ABBI values are quoted so '$' and '\' are inserted literally.
                result = result.replaceFirst(regex, Matcher.quoteReplacement(resolveAbbiExpression(matcher.group())));
            }
        }

        // Goal counts are inserted as bare integers, such as 3, or -1 when the lookup fails.
        if (result.contains("GOAL_COUNT")) {
            String regex = "GOAL_COUNT\\((.*?)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(result.trim());

            while (matcher.find()) {
                result = result.replaceFirst(regex, resolveGoalCount(matcher.group()));
            }
        }
        return result;
    }


    /**
     * Maps the argument of an ABBI(...) token to a device or session value. Text values are
     * single-quoted, and several are lower-cased. The numeric fields sessions_cnt,
     * session_duration, app_was_used and time_on_screen stay bare and get any text after the last
     * ')' appended. An unknown field returns "". A failure, such as a null from a getter before
     * toLowerCase, is logged instead of thrown.
     */
    public static String resolveAbbiExpression(String exp) {
        String result = "";

        try {
            String fieldName = extractArgument("ABBI", exp);
            switch (fieldName) {
                case "network":
                    result = "'" + DeviceContext.getInstance().getNetworkType().toLowerCase() + "'";
                    break;
                case "language":
                    String language = DeviceContext.getInstance().getLanguage();
                    if (language == null) {
                        language = "";
                    }
                    result = "'" + language + "'";
                    break;
                case "time":
                    // Uses a 24-hour clock in the default locale, so 2:05 PM gives '14:05'.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    Calendar calendar = Calendar.getInstance();
                    result = "'" + dateFormat.format(calendar.getTime()) + "'";
                    break;
                case "screen_width":
                    // Takes the usable screen size in pixels, converts it to dp and quotes it like
                    // the text values.
                    result = "'" + ViewUtils2.pxToDp(ViewUtils2.getUsableScreenSize().x) + "'";
                    break;
                case "screen_height":
                    result = "'" + ViewUtils2.pxToDp(ViewUtils2.getUsableScreenSize().y) + "'";
                    break;
                case "did":
                    result = DeviceContext.getInstance().getDeviceId();
                    if (result == null) {
                        result = "";
                    }
                    result = "'" + result.toLowerCase() + "'";
                    break;
                case "osid":
                    result = "'" + DeviceContext.getInstance().getOsId().toLowerCase() + "'";
                    break;
                case "appvid":
                    result = "'" + DeviceContext.getInstance().getAppVersionId().toLowerCase() + "'";
                    break;
                case "app_user_id":
                    String userID = DeviceContext.getInstance().getAppUserId();
                    if (userID == null) {
                        userID = "";
                    }
                    result = "'" + userID + "'";
                    break;
                // Counts stay unquoted so they compare as numbers. For example, exp
                // ABBI(sessions_cnt) > 3 with a count of 7 yields 7 > 3. A bare token, as passed
                // from expandExpressions, gets nothing appended.
                case "sessions_cnt":
                    result = DeviceContext.getInstance().getSessionsCount();
                    if (result == null) {
                        result = "";
                    }
                    result = appendRemainder(result, exp);
                    break;
                case "session_duration":
                    result = String.valueOf(DeviceContext.getInstance().getSessionDuration());
                    result = appendRemainder(result, exp);
                    break;
                case "app_was_used":
                    result = getTimeSinceLastSession();
                    result = appendRemainder(result, exp);
                    break;
                case "time_on_screen":
                    result = String.valueOf(ScreenTracker.getInstance().getTimeOnScreen());
                    result = appendRemainder(result, exp);
                    break;
                case "device_orientation":
                    result = "'" + DeviceContext.getInstance().getDeviceOrientation().toLowerCase() + "'";
                    break;
                case "locale":
                    String locale = DeviceContext.getInstance().getLocale();
                    if (locale == null) {
                        locale = "";
                    }
                    result = "'" + locale.toLowerCase() + "'";
                    break;
                case "accessibility":
                    result = "'" + DeviceContext.getInstance().getAccessibility().toLowerCase() + "'";
                    break;
                case "is_camera_enabled":
                    result = "'" + DeviceContext.getInstance().getCameraEnabled().toLowerCase() + "'";
                    break;
                case "is_contacts_enabled":
                    result = "'" + DeviceContext.getInstance().getContactsEnabled().toLowerCase() + "'";
                    break;
                case "is_location_enabled":
                    result = "'" + DeviceContext.getInstance().getLocationEnabled().toLowerCase() + "'";
                    break;
                case "is_biometric_enabled":
                    result = "'" + DeviceContext.getInstance().getBiometricEnabled().toLowerCase() + "'";
                    break;
                // Unlike the other flags, this value is not wrapped in quotes.
                case "is_push_enabled":
                    result = DeviceContext.getInstance().getPushEnabled().toLowerCase();
                    break;
            }
        } catch (Exception e) {
            SdkLogger.error("Failed to parse ABBI Expression : " + exp + " , ERR " + e.getLocalizedMessage());
        }



        return result;
    }

    /**
     * Returns result followed by whatever comes after the last ')' in expression. For a token that
     * ends with ')', this adds nothing.
     */
    public static String appendRemainder(String result, String expression) {
        // expression.lastIndexOf(')') + 1 gives the position right after the ')'
        int startIndex = expression.lastIndexOf(')') + 1;
        String remainingExpression = expression.substring(startIndex);
        return result + remainingExpression;
    }

    /**
     * Resolves every ABBI token in turn but keeps only the last result, and returns "" when there
     * is none.
     */
    public static String findAbbiValue(String expression) {
        String abbiValue = "";
        if (expression.contains("ABBI")) {
            String regex = "ABBI\\((.*?)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);

            while (matcher.find()) {
                abbiValue = resolveAbbiExpression(matcher.group());
            }
        }
        return abbiValue;
    }

    /**
     * Looks up the APP(...) argument in the app data values map. Integer and Boolean values stay
     * bare, and any other non-empty value is quoted, so a String abc becomes 'abc' and a Long 5
     * becomes '5'. A missing or empty value gives "".
     */
    public static String resolveAppValue(String exp) {
        String result = "";

        try {
            String fieldName = extractArgument("APP", exp);
            Object obj = DeviceContext.getInstance().getAppData().getValues().get(fieldName);
            if (obj != null) {
                result = obj.toString();
            }
            if (!TextUtils.isEmpty(result)) {
                if (obj instanceof Integer || obj instanceof Boolean) {
                    // integers and booleans stay unquoted
                } else {
                    result = "'" + result + "'";
                }
            } else {
                result = "";
            }
        } catch (Exception e) {
            SdkLogger.error(e.toString());
        }

        return result;
    }


    /**
     * The argument must be a run of non-whitespace, so a token whose argument holds a space is not
     * matched. Only the last resolved match is returned.
     */
    public static String findAppValue(String expression) {
        String appValue = "";
        if (expression.contains("APP")) {
            String regex = "APP\\(([^\\s]+)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);

            while (matcher.find()) {
                appValue = resolveAppValue(matcher.group());
            }
        }
        return appValue;
    }

    /**
     * Strips the APP_PUBLIC( ) wrapper and resolves the inner text as a preference reference.
     * extractArgument runs outside any try here.
     */
    public static String resolvePublicValue(String publicKey) {
        String key = extractArgument("APP_PUBLIC", publicKey);
        return resolvePreferenceValue(key);
    }

    /**
     * Works like findAppValue for APP_PUBLIC tokens: the last match wins, and "" is returned if
     * there is none.
     */
    public static String findPublicValue(String expression) {
        String publicValue = "";
        if (expression.contains("APP_PUBLIC")) {
            String regex = "APP_PUBLIC\\(([^\\s]+)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);

            while (matcher.find()) {
                publicValue = resolvePublicValue(matcher.group());
            }
        }
        return publicValue;
    }

    /**
     * Replaces GOAL_COUNT(name) with the tracker's count for name plus any trailing text. For
     * example, GOAL_COUNT(buy) with a count of 2 gives 2. Any exception gives -1 instead.
     */
    public static String resolveGoalCount(String fullExpression) {

        try {
            String goalName = extractArgument("GOAL_COUNT", fullExpression);
            int count = EventTracker.getInstance().getGoalCount(goalName);
            return appendRemainder(String.valueOf(count), fullExpression);
        } catch (Exception e) {
            SdkLogger.error(e.getMessage());
            return appendRemainder(String.valueOf(-1), fullExpression);
        }
    }

    /**
     * Turns a preference reference into a literal. A plain key is looked up as given, while the
     * getSharedPreferences form is first rewritten to scope.key. A missing or empty value gives ''
     * (two quotes), a Number or Boolean stays bare, and anything else is quoted. On failure the
     * quoted empty literal is returned early, so the debug line is logged only on success.
     */
    public static String resolvePreferenceValue(String exp) {

        String expOut = "''";
        try {
            String lookupKey = exp;

            if (exp.startsWith("getSharedPreferences")) {
                // e.g. getSharedPreferences("prefs", "age") becomes prefs.age
                int lastParamIndex = exp.indexOf(',');
                // Trace for getSharedPreferences("prefs", "age"): the text between '(' and ',' is
                // "prefs", which strips to prefs. The text from ',' to ')' is , "age", which
                // strips to age.
                String scope = exp.substring(exp.indexOf('(') + 1, lastParamIndex);
                scope = scope.substring(scope.indexOf('"') + 1, scope.lastIndexOf('"'));

                String key = exp.substring(lastParamIndex, exp.indexOf(')'));
                key = key.substring(key.indexOf('"') + 1, key.lastIndexOf('"'));

                lookupKey = scope + "." + key;
            }

            Object obj = DeviceContext.getInstance().getAppData().getPreferenceValue(lookupKey);
            String value = obj == null ? null : obj.toString();
            if (!TextUtils.isEmpty(value)) {
                if (obj instanceof Number || obj instanceof Boolean) {
                    // numbers and booleans stay unquoted
                    expOut = value;
                } else {
                    expOut = "'" + value + "'";
                }
            }
        } catch (Exception e) {
            SdkLogger.error("Failed to parse ABBI Expression : " + exp + " , ERR " + e.getLocalizedMessage());
            return "''";
        }
        SdkLogger.debug("ABBI Expression [" + exp + "], output : [" + expOut + "]");
        return expOut;
    }
}
