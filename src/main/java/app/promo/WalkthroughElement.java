/*
 * Captures one on-screen view as a walkthrough step and serializes it for sending. A constructor
 * snapshots the view's node description, the current screen id, the action, a label, the view's
 * bounds as a JSON string and a readable screen name; setters then add swipe, skip and dismiss
 * options, and toJson assembles them into a document keyed by a CRC32 of the element data. Each
 * step catches and logs its own exceptions, so a failure leaves fields at their defaults rather
 * than throwing.
 */
package app.promo;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import promo.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import abbi.io.abbisdk.ElementDescription;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.WMElementDescription;
import abbi.io.abbisdk.ViewNodeBuilder;

public class WalkthroughElement {
    public WMElementDescription element;
    public String elementLabel;
    public String elementDescription;
    public String currentScreen = "";
    public String action;
    public String position = "";
    public String screenName = "";
    public String swipeDirection;
    public int sensitivity;
    public boolean skippable;
    public boolean dismissOnAnyTap;


    /**
     * Derives the action from the view kind, "input" for an EditText and "click" otherwise, and
     * the label from the view's text. currentScreen must be set before resolveScreenName, which
     * falls back to it; an exception at any step skips the remaining ones.
     */
    public WalkthroughElement(View view, Activity activity) {
        try {
            element  = ViewNodeBuilder.createViewNode(view, true);
            currentScreen = SdkCore.getInstance().getCurrentView();
            action = (view instanceof EditText) ? "input" : "click";
            elementLabel = AppUtils.getViewText(view);
            computePosition(view,activity);
            resolveScreenName(activity);
        } catch (Exception exception) {
            SdkLog.error("failed to create WalkthroughElement " + exception.getMessage());
        }
    }

    /**
     * Variant where the caller supplies action and label, and elemDesc both fills
     * elementDescription and is attached to the node; a null elemDesc throws there, so screen,
     * action, label and position are left at their defaults.
     */
    public WalkthroughElement(View view, Activity activity, ElementDescription elemDesc, String type, String label) {
        try {
            element = ViewNodeBuilder.createViewNode(view, true);
            this.elementDescription = elemDesc.getElemDesc();
            if (element != null) {
                element.setWebElemDesc(elemDesc);
            }
            currentScreen = SdkCore.getInstance().getCurrentView();
            action = type;
            elementLabel = label;
            computePosition(view, activity);
            resolveScreenName(activity);
        } catch (Exception e) {
            SdkLog.error("failed to build WT element " + e.getMessage());
        }
    }

    public String getAction() {
        return action;
    }

    // Inserts a space between a lower-case letter and a following upper-case letter
    public final String splitCamelCase(String s) {
        // For example "UserProfile" becomes "User Profile", while a capital run such as "URLView"
        // has no lower-then-upper pair and is left unchanged.
        return s.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
    }

    /**
     * The swipe sensitivity is sent as 100 minus this value.
     */
    public void setSensitivity(int sensitivity){
        this.sensitivity = sensitivity;
    }

    /**
     * Prefers the action bar title; with none, it strips every "Activity" and "Fragment" from
     * currentScreen and splits the camel case, so "UserProfileActivity" becomes "User Profile".
     */
    public final void resolveScreenName(Activity activity) {
        try {
            String screenName = "";
            try {
                if (activity instanceof AppCompatActivity) {
                    androidx.appcompat.app.ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
                    if (supportActionBar != null && supportActionBar.getTitle() != null) {
                        screenName = supportActionBar.getTitle().toString();
                    }
                } else {
                    ActionBar actionBar = activity.getActionBar();
                    if (actionBar != null) {
                        // A plain action bar with no title makes toString throw here; the
                        // Throwable catch absorbs it and the currentScreen fallback is used.
                        screenName = actionBar.getTitle().toString();
                    }
                }
            } catch (Throwable t) {
                SdkLog.error(t.toString());
            }
            // If currentScreen is null this throws into the outer catch and screenName keeps its
            // earlier value.
            this.screenName = (screenName.isEmpty()) ? splitCamelCase(currentScreen.replace("Activity", "").replace("Fragment", "")) : screenName;
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    public final void computePosition(View source, Activity activity) {
        try {
            // HighlightOverlay supplies the screen size and the view's size and left/top; the
            // result is stored as a JSON string, and on failure position stays empty.
            HighlightOverlay highlight = new HighlightOverlay(activity, source);
            JSONObject data = new JSONObject();
            data.put("screenWidth", highlight.getScreenWidth());
            data.put("screenHeight", highlight.getScreenHeight());
            data.put("elementWidth", highlight.getWidth());
            data.put("elementHeight", highlight.getHeight());
            data.put("x", highlight.getLeft());
            data.put("y", highlight.getTop());
            position = data.toString();
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    public void setDismissOnAnyTap(boolean tap){
        dismissOnAnyTap = tap;
    }
    public WMElementDescription getElement() {
        return element;
    }

    /**
     *
     * @param action - its possible to change action
     */
    public void setAction(String action) {
        this.action = action;
    }

    public void setSkippable(boolean skippable){
        this.skippable = skippable;
    }
    public String getPosition() {
        return position;
    }

    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public JSONObject toJson() {
        JSONObject document = new JSONObject();
        try {
            if (element != null) {
                /*
                  The element description is added as a string under "web_element_description"
                 */
                JSONObject json = element.toJson();
                // From the first constructor elementDescription is null, and org.json's put with a
                // null value removes the key, so the field is left out.
                json.put("web_element_description", elementDescription);

                String artifactData = json.toString();
                String artifactId = Crc32Util.crc32(artifactData);
                document.put("artifact_data", artifactData);
                document.put("artifact_id", artifactId);

                // With no label given, the first path entry with a non-empty "idName" becomes the
                // label; if entries exist but none has one, it ends as an empty string. The result
                // is kept in elementLabel, so later calls reuse it.
                if (elementLabel == null || elementLabel.equals("")) {
                    JSONArray elementsPath = json.optJSONArray("path");
                    if ((elementsPath != null) && (elementsPath.length() > 0)) {
                        String idName;
                        for (int i = 0; i < elementsPath.length(); i++) {
                            JSONObject pathObj = elementsPath.getJSONObject(i);
                            if (pathObj != null) {
                                if (((idName = pathObj.optString("idName")) != null) && (!idName.isEmpty())) {
                                    elementLabel = idName;
                                    break;
                                } else {
                                    elementLabel = "";
                                }
                            }
                        }
                    }
                }
                document.put("artifact_label", elementLabel);

            }
            // These fields are written even without an element, so a failed capture still yields a
            // document with view, action and position.
            document.put("view_id", currentScreen );
            document.put("view_name", screenName);
            document.put("action", action);
            document.put("position", position);
            document.put("type", "element");
            if (element != null){
                document.put("is_hybrid", element.hasWebElemDesc());
            }
            document.put("skippable", skippable);
            document.put("dismiss_on_any_tap", dismissOnAnyTap);
            if ("swipe".equals(action)) {
                document.put("swipe_direction", swipeDirection);
                // For example setSensitivity(30) is sent as "70".
                document.put("swipe_sensitivity", Integer.toString(100 - sensitivity));
            }
        } catch (Exception exception) {
            SdkLog.error("failed to create json object " + exception.getMessage());
        }
        return document;
    }

    @Override
    public String toString() {
        return "WalkthroughElement{" +
                "mElementJson=" + element +
                ", mElementLabel='" + elementLabel + '\'' +
                ", mCurrentScreen='" + currentScreen + '\'' +
                ", mAction='" + action + '\'' +
                ", mPosition='" + position + '\'' +
                '}';
    }
}
