/*
 * Makes an entire SpannableString clickable as a call-to-action and reports each click to a
 * CtaEventListener, along with the CTA text and id that callers set. The listener is read at click
 * time, so it can be attached after construction; with none attached, a click does nothing.
 */
package abbi.io.abbisdk;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class CtaSpan implements CtaProvider {

    public String cta;
    public long ctaId;
    public String ctaLabel;
    public CtaEventListener listener;

    public CtaSpan(SpannableString spannableString) {
        // ctaLabel starts as an empty string rather than null.
        this.ctaLabel = "";
        makeClickable(spannableString);
    }

    public static CtaEventListener getListener(CtaSpan parent) {
        return parent.listener;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setListener(CtaEventListener listener) {
        this.listener = listener;
    }

    /**
     * The span covers the string's length at this moment. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * later inserted at either end outside it. updateDrawState keeps the inherited link styling
     * but turns the underline off.
     */
    public final void makeClickable(SpannableString spannableString) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (getListener(CtaSpan.this) != null) {
                    getListener(CtaSpan.this).onCtaBound(CtaSpan.this);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(
                clickableSpan,
                0,
                spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaLabel(String spanLabel) {
        this.ctaLabel = spanLabel;
    }

    @Override
    public String getCta() {
        return this.cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }
}
