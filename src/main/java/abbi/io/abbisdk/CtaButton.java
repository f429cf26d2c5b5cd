/*
 * Button that shows a call-to-action for a promotion, can show a bitmap icon beside its text, and
 * reports clicks to a CtaEventListener. The icon appears only once both style and icon are set,
 * because applyIcon runs from setIcon but not from setStyle, so setStyle must be called first.
 * Enabling and disabling the button also changes how dim it looks.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import app.promo.EnableListener;
import app.promo.IconConfig;
import app.promo.ViewUtils2;

public class CtaButton extends AppCompatButton implements ActionHost, EnableListener {
    public Bitmap icon;
    public IconConfig style;
    /**
     * Starts as an empty string rather than null, so getPromotionId returns "" until
     * setPromotionId is called.
     */
    public String promotionId = "";
    public String cta;
    public long ctaId;
    public CtaEventListener ctaListener;

    public CtaButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Wraps the icon in an InsetDrawable whose reported width is the scaled icon size plus both
     * horizontal paddings and whose height is the icon size; for example, a 24 px icon with 8 px
     * left and 4 px right padding reports 36 by 24. It then replaces the compound drawables,
     * putting the icon on the left when the direction is "left" and on the right for any other
     * value. When icon or style is null nothing changes, and any exception, such as one from a
     * null direction, is swallowed.
     */
    public final void applyIcon() {
        try {
        	if (icon != null && style != null) {
				final boolean left = style.getDirection().equals("left");
				final BitmapDrawable drawable = new BitmapDrawable(this.getResources(), icon);
				final int size = ViewUtils2.scaleToPx(style.getSize());
				final int paddingLeft = ViewUtils2.scaleToPx(style.getPaddingLeft());
				final int paddingRight = ViewUtils2.scaleToPx(style.getPaddingRight());

				InsetDrawable insetLeft = new InsetDrawable(drawable, paddingLeft,0, paddingRight, 0) {
					@Override public int getIntrinsicWidth()
					{
						return size + paddingLeft + paddingRight;
					}

					@Override public int getIntrinsicHeight()
					{
						return size;
					}
				};

				if (left) {
					setCompoundDrawablesWithIntrinsicBounds(insetLeft, null, null, null);
				} else {
					setCompoundDrawablesWithIntrinsicBounds(null, null, insetLeft, null);
				}
			}
        } catch (Exception e) {
            //ignore
        }
    }

    public final void init() {
        // Zero padding leaves the text and icon placed by gravity alone.
        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while no listener is set.
                if (ctaListener != null) {
                    ctaListener.onCtaBound(CtaButton.this);
                }
            }
        });
    }

    public String getCta() {
        return cta;
    }

    public long getCtaId() {
        return ctaId;
    }

    public String getPromotionId() {
        return this.promotionId;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(CtaEventListener listener) {
        this.ctaListener = listener;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
        applyIcon();
    }

    @Override
    public void setIsEnabled(boolean enabled) {
        // A disabled button is drawn at 40% opacity and an enabled one at full opacity.
        setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }

    public void setPromotionId(String id) {
        this.promotionId = id;
    }

    public void setStyle(IconConfig style) {
        this.style = style;
    }
}
