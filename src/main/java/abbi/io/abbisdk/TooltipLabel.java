/*
 * A small label made of a coloured strip plus a rounded, centred text badge, both starting in the
 * default error colour. The strip and the badge background are coloured separately. setHighlighted
 * therefore repaints both together, gray when highlighted and the error colour otherwise, so they
 * always match.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.promo.UiDefaults;
import app.promo.ViewUtils2;

public class TooltipLabel extends RelativeLayout {

    public View divider;
    public GradientDrawable background;
    public TextView textView;

    public TooltipLabel(Context context) {
        super(context);

        // -2 is WRAP_CONTENT; the strip's height is a fixed 12 pixels, not scaled.
        LayoutParams layoutParams = new LayoutParams(-2, 12);
        divider = new View(context);
        divider.setBackgroundColor(Color.parseColor(UiDefaults.errorColor));
        divider.setLayoutParams(layoutParams);

        background = new GradientDrawable();
        background.setCornerRadius(8f);
        background.setColor(Color.parseColor(UiDefaults.errorColor));

        layoutParams = new LayoutParams(-2, -2);
        // -1 is RelativeLayout.TRUE, so the badge is centred in this layout and sits over the
        // strip.
        layoutParams.addRule(CENTER_IN_PARENT, -1);

        textView = new TextView(context);
        textView.setLayoutParams(layoutParams);
        ViewUtils2.setBackground(textView, background);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(12f);
        // The side padding of 25 is in raw pixels, and the badge is set not to take clicks or
        // focus.
        textView.setPadding(25, 0, 25, 0);
        textView.setClickable(false);
        textView.setFocusableInTouchMode(false);
        textView.setFocusable(false);

        addView(divider);
        addView(textView);
    }

    public void setHighlighted(boolean shouldHighlight) {


        if  (!shouldHighlight)
        {

            //default
            divider.setBackgroundColor(Color.parseColor(UiDefaults.errorColor));
            background.setColor(Color.parseColor(UiDefaults.errorColor));
        }
        else
        {
            //gray
            divider.setBackgroundColor(Color.GRAY);
            background.setColor(Color.GRAY);
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

}
