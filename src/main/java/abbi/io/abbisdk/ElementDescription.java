/*
 * Describes one screen element for matching: a key, a JSON descriptor, a label and type, a pixel
 * frame, a visibility state and an optional ElementSelector. One constructor parses a serialized
 * element string, converting its frame to pixels and merging ignore options into the descriptor.
 * The other builds the description directly from a frame and a selector. toJson writes the
 * matching fields back out, and equals compares two descriptions by that serialized form.
 * setIgnoreOptions rebuilds the ignore options from a web rule and merges them into the descriptor
 * again.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import promo.AppUtils;
import app.promo.ElementSelector;

import java.util.Iterator;

import org.json.JSONObject;

public class ElementDescription {
    public String elemKey;
    public String elemDesc;
    public String label;
    /**
     * Starts as an empty rect, so a parse failure before the frame is assigned still leaves a
     * non-null frame.
     */
    public RectF frame = new RectF();
    public String elemType;
    public ElementSelector compElemDesc;
    public final String compElemDescKey = "compElemDesc";
    public boolean verified = false;
    /**
     * These default ignore options are merged into elemDesc by the JSON constructor;
     * setIgnoreOptions replaces them.
     */
    public String ignoreConfig = "{\"IsIgnoreId\":true,\"IsIdentifyByText\":false,\"IsIgnoreText\":false,\"StepSensitivity\":1,\"IgnorePosition\":1}";
    public int visibleState;
    public boolean inputAutoFocus;

    public ElementDescription(String elemStr, int[] offset)  {
        // A failure anywhere is logged, and fields assigned before it keep their values while
        // later ones stay at their defaults.
        try {
            JSONObject elemJson = new JSONObject(elemStr);

            elemKey = elemJson.optString("elemKey");
            frame = parseFrame(elemJson.optString("elemFrame"), offset);
            // mergeJson returns null when the element has no elemDesc, so elemDesc is null in that
            // case.
            elemDesc = mergeJson(elemJson.optString("elemDesc"), ignoreConfig);


            JSONObject elemProps = elemJson.optJSONObject("elemProps");
            if (elemProps != null) {
                label = elemProps.optString("label");
                elemType = elemProps.optString("type");
            }

            // A missing visibleState reads as 0 and maps to INVISIBLE. Any value other than -1, 0
            // or 1 leaves the field at its default 0, which is View.VISIBLE.
            int visibleState = elemJson.optInt("visibleState");
            switch (visibleState) {
                case -1:
                    this.visibleState = View.GONE;
                    break;
                case 0:
                    this.visibleState = View.INVISIBLE;
                    break;
                case 1:
                    this.visibleState = View.VISIBLE;
                    break;
            }
            String compStr = elemJson.optString(compElemDescKey);
            // When a selector is present, its text and text-field flag override the label and type
            // read from elemProps.
            if (!TextUtils.isEmpty(compStr)){
                compElemDesc = new ElementSelector(compStr);
                label = compElemDesc.getText();
                elemType = compElemDesc.isTextField() ? "input" : "click";
            }


        } catch (Exception e) {
            Logger.debug(e.toString());
        }
    }

    /**
     * Converts a frame string such as "{10,20,30,40}" into "10 20 30 40". Each number is truncated
     * to an int before scaling, so 10.9 becomes 10. With an offset of {5, 7}, left is
     * scaleToPx(10)+5, top is scaleToPx(20)+7, right is left+scaleToPx(30) and bottom is
     * top+scaleToPx(40). Fewer than four numbers, or a space after a comma (which leaves an empty
     * token), throws and returns an empty rect.
     */
    public static RectF parseFrame(String frame, int[] offset) {
        if (frame == null || frame.isEmpty()) {
            return new RectF();
        }

        try {
            int offsetH = 0;
            int offsetV = 0;
            // A null offset means no shift, while a non-null array must hold at least two entries.
            if (offset != null) {
                offsetH = offset[0];
                offsetV = offset[1];
            }

            // "{x,y,width,height}" -> "x y width height"
            frame = frame.replace("{", "");
            frame = frame.replace("}", "");
            frame = frame.replace(",", " ");
            frame = frame.replace("\"", "");

            String[] values = frame.split(" ");

            int left = AppUtils.scaleToPx((int) Float.parseFloat(values[0])) + offsetH;
            int top = AppUtils.scaleToPx((int) Float.parseFloat(values[1])) + offsetV;
            int width = AppUtils.scaleToPx((int) Float.parseFloat(values[2]));
            int height = AppUtils.scaleToPx((int) Float.parseFloat(values[3]));

            return new RectF(left, top, left + width, top + height);
        } catch (Exception e) {
            return new RectF();
        }
    }

    /**
     * Copies every key of ignoreOptions into descJson and overwrites keys that are already there.
     * For example, {"a":1,"IsIgnoreId":false} merged with the defaults keeps a and ends with
     * IsIgnoreId true. Returns null for empty input or if either string is not valid JSON.
     */
    public static String mergeJson(String descJson, String ignoreOptions){
        if (TextUtils.isEmpty(descJson)){
            return null;
        }
        try {
            JSONObject elemDescJson = new JSONObject(descJson);
            JSONObject ignoreJson = new JSONObject(ignoreOptions);
            Iterator<String> iterator = ignoreJson.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                elemDescJson.put(key, ignoreJson.get(key));
            }

            return elemDescJson.toString();

        } catch (Exception e){
            Logger.debug(e.toString());
        }

        return null;


    }

    /**
     * Sets elemKey and elemDesc to empty strings so toJson leaves them out. Without a selector,
     * the label and type stay null.
     */
    public ElementDescription(RectF frame, ElementSelector compElemDesc) {
        try {
            elemKey = "";
            this.frame = frame;
            elemDesc = "";
            if (compElemDesc != null){
                label = compElemDesc.getText();
                elemType = compElemDesc.isTextField() ? "input" : "click";
            }
            visibleState = View.VISIBLE;
            this.compElemDesc = compElemDesc;
        } catch (Exception e) {
            Logger.debug(e.toString());
        }
    }

    /**
     * Leaves out empty fields, adds elemProps only when a label or type exists, and stores the
     * selector as a nested JSON string. The frame, visibility, verified flag and auto-focus flag
     * are not written.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(elemKey)){
                json.put("elemKey", elemKey);
            }

            if (!TextUtils.isEmpty(elemDesc)) {
                json.put("elemDesc", elemDesc);
            }

            if (!TextUtils.isEmpty(label) || !TextUtils.isEmpty(elemType)) {
                JSONObject elemProps = new JSONObject();
                if (!TextUtils.isEmpty(label)) {
                    elemProps.put("label", label);
                }

                if (!TextUtils.isEmpty(elemType)) {
                    elemProps.put("type", elemType);
                }

                json.put("elemProps", elemProps);
            }

            if (compElemDesc != null){
                json.put(compElemDescKey, compElemDesc.toJson().toString());
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return json;
    }

    public JSONObject toElemJsonMinimal() {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null elemDesc or elemKey is
            // simply absent from the result.
            json.put("elemDesc", elemDesc);
            json.put("elemKey", elemKey);
            return json;
        } catch (Exception e) {
            Logger.debug(e.toString());
        }
        return null;
    }

    /**
     * Because equality goes through toJson, two descriptions with different frames or visibility
     * are equal when their key, descriptor, label, type and selector match.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            if (!(obj instanceof ElementDescription)) {
                return false;
            }

            ElementDescription elemDesc = (ElementDescription) obj;
            JSONObject actual = elemDesc.toJson();
            JSONObject expected = this.toJson();

            return expected.toString().equals(actual.toString());
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return false;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        // Never returns null, which lets callers compare the type without a null check.
        return elemType == null ? "" : elemType;
    }

    public boolean hasCompElemDesc(){
        return compElemDesc != null;
    }

    public boolean isInput() {
        return (elemType != null && elemType.equals("input"));
    }

    public boolean isClickable() {
        return (elemType != null && elemType.equals("click"));
    }

    public void setInputAutoFocus(boolean inputAutoFocus) {
        this.inputAutoFocus = inputAutoFocus;
    }

    public String getElemKey() {
        return elemKey;
    }

    public RectF getRect() {
        return getFrame();
    }

    public String getUuid() {
        return getElemKey();
    }

    public String getValue() {
        return getLabel();
    }

    public RectF getBounds() {
        return getFrame();
    }

    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF frame) {
        this.frame = frame;
    }

    public String getElemDesc() {
        return this.elemDesc;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public int getVisibleState() {
        return visibleState;
    }

    /**
     * Rebuilds the ignore options from the rule's three flags, keeps StepSensitivity and
     * IgnorePosition at 1, and merges them into the current elemDesc. An empty or null elemDesc
     * becomes null here.
     */
    public void setIgnoreOptions(ScreenRules.WebRule webRule) {
        ignoreConfig = String.format("{\"IsIgnoreId\":%b,\"IsIdentifyByText\":%b,\"IsIgnoreText\":%b,\"StepSensitivity\":1,\"IgnorePosition\":1}", webRule.isIgnoreId(), webRule.isIdentifyByText(), webRule.isIgnoreText());
        elemDesc = mergeJson(elemDesc, ignoreConfig);
    }

    public ElementSelector getCompElemDesc() {
        return compElemDesc;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
