/*
 * Group element that also reads an optional "doneStyle" object into an ElementStyle; a parse
 * failure is only logged, so getDoneStyle returns null both then and when the key is absent.
 */
package app.promo;

import org.json.JSONObject;

import abbi.io.abbisdk.ElementStyle;
import abbi.io.abbisdk.SdkLog;

public class OnboardingListItemElement extends WidgetGroup{
    public ElementStyle doneStyle;

    public OnboardingListItemElement(JSONObject data, String assetsBaseUrl) {
        super(data, assetsBaseUrl);
        try{
            JSONObject doneStyleData = data.optJSONObject("doneStyle");
            if(doneStyleData!=null){
                doneStyle = StyleParser.parse(doneStyleData);
            }
        }
        catch (Exception e){
            SdkLog.error(e.getMessage());
        }

    }
    public ElementStyle getDoneStyle(){
        return doneStyle;
    }
}
