/*
 * A TypefaceSpan that loads its family's Typeface through FontCache using the current activity. It
 * applies that Typeface to both measuring and drawing paints, faking bold or italic that the font
 * lacks.
 */
package app.promo;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import abbi.io.abbisdk.ActivityTracker;

public class FontSpan extends TypefaceSpan {
    public Typeface typeface;

    /**
     * With no current activity, typeface stays null and applyTypeface leaves paints untouched.
     */
    public FontSpan(String family) {
        super(family);
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity != null) {
            typeface = FontCache.getInstance().loadTypeface(activity, family);
        }
    }

    public static void applyTypeface(Paint paint, Typeface tf) {
        if (paint != null && tf != null) {
            Typeface old = paint.getTypeface();
            int oldStyle = old == null ? 0 : old.getStyle();
            // Style bits the old typeface had but the new one lacks. Example: an old BOLD_ITALIC
            // (3) with a NORMAL (0) font gives 3, so fake bold and a -0.25 skew are both applied.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(tf);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        applyTypeface(p, typeface);
    }

    @Override
    public void updateDrawState(TextPaint p) {
        applyTypeface(p, typeface);
    }
}
