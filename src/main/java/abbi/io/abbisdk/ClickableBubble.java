/*
 * A fully transparent tap area, 136 by 96 scaled units, that reports each click to its step
 * listener with a null argument and carries a TextValue that callers can set and read.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import app.promo.TextValue;
import app.promo.ViewUtils2;

/**
 * Invisible view that keeps its size and position and forwards clicks to its listener.
 */
public class ClickableBubble extends RelativeLayout implements View.OnClickListener {

    public CampaignStepView.StepClickListener listener;
    public TextValue currentObject;

    public ClickableBubble(Context context, CampaignStepView.StepClickListener listener) {
        super(context);
        this.listener = listener;
        setLayoutParams(new RelativeLayout.LayoutParams(ViewUtils2.scaleToPx(136), ViewUtils2.scaleToPx(96)));
        setOnClickListener(this);
        // Alpha zero hides the drawing, but the view still receives touches, so taps still reach
        // onClick.
        setAlpha(0f);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The listener receives null rather than the clicked view, so it cannot tell which
            // bubble fired.
            listener.onStepClick(null);
        }
    }

    public TextValue getCurrentObject() {
        return currentObject;
    }

    public void setCurrentObject(TextValue currentObject) {
        this.currentObject = currentObject;
    }
}
