/*
 * Builds a promotion container whose background comes from the campaign's style and which holds
 * one PromotionView when that style parses.
 */
package abbi.io.abbisdk;

import promotion.Campaign;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import app.promo.UiDefaults;
import app.promo.StyleParser;
import app.promo.ViewUtils2;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class StyledView extends PromotionBaseView {

    /**
     * The target must be null or a Step, since it is cast directly; a null target or a missing
     * style leaves the view transparent and empty.
     */
    public StyledView(Context context, RelativeLayout.LayoutParams params, Campaign target, ActionHost.CtaEventListener listener) {
        super(context, params);
        Step promotion = (Step) target;

        JSONObject contentJson = promotion!=null?promotion.getPromotionStyle():null;
        ElementStyle content = null;
        if(contentJson!=null){
            content = StyleParser.parse(contentJson);
        }

        int backgroundColor = Color.TRANSPARENT;

        // When the style is selected, getUrl is parsed as a colour and its alpha is scaled by
        // getTitle parsed as a float. A missing url, a bad colour or an unparsable title falls
        // back to UiDefaults.overlayColor.
        if (content != null && content.isSelected()) {
            if (content.getUrl() != null) {
                try {
                    int frameBackgroundColor = Color.parseColor(content.getUrl());
                    backgroundColor = ViewUtils2.multiplyAlpha(frameBackgroundColor, Float.parseFloat(content.getTitle()));
                } catch (Exception e) {
                    backgroundColor = UiDefaults.overlayColor;
                }
            } else {
                backgroundColor = UiDefaults.overlayColor;
            }
        }
        setBackgroundColor(backgroundColor);

        if (content != null) {
            addView(new PromotionView(context, promotion, content, null, listener));
        }
    }
}
