/*
 * A rating control made of round numbered buttons, one for each integer from min to max inclusive.
 * layoutButtons creates the buttons in one row for fewer than 7 values, and in two rows otherwise.
 * Each button's tag holds its number. A click stores that number, restyles every button so the
 * matching one is filled, and reports the value to the RatingBar listener. setValue before
 * layoutButtons only stores the value, since there are no buttons to restyle yet.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.core.widget.TextViewCompat;

import app.promo.Decoration;
import app.promo.RatingControl;
import app.promo.ViewUtils2;

public class NumberRatingView extends LinearLayout implements RatingControl, View.OnClickListener {

    /**
     * -1 means nothing has been chosen; getValue returns it until a click or setValue.
     */
    public int selectedValue = -1;
    /**
     * Also the ring color of unselected buttons, while textColor fills the selected one, so the
     * two colors swap roles on selection.
     */
    public int selectedTextColor = Color.WHITE;
    public int textColor =Color.BLUE;
    public int strokeWidth = ViewUtils2.scaleToPx(1);
    public RatingBar.OnRatingBarChangeListener ratingListener;

    /**
     * Colors are replaced only by non-empty decoration strings. If parsing fails, the error is
     * logged and any color not yet parsed keeps its default.
     */
    public NumberRatingView(Context context, ElementStyle elementStyle) {
        super(context);
        try {
            if (elementStyle.getDecoration() != null){
                Decoration decoration = elementStyle.getDecoration();
                if (!TextUtils.isEmpty(decoration.getSelectedTextColor()))
                    selectedTextColor = Color.parseColor(decoration.getSelectedTextColor());
                if (!TextUtils.isEmpty(decoration.getTextColor()))
                    textColor = Color.parseColor(decoration.getTextColor());
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }

    }

    /**
     * Direct children are either buttons (one-row layout) or row LinearLayouts whose children are
     * all buttons (two-row layout). Both shapes are walked so every button is restyled.
     */
    private void setSelectedNumber(int value){

        LinearLayout linearLayout;

        for (int i = 0; i < this.getChildCount(); i++) {
            if (this.getChildAt(i) instanceof Button){
                Button temp = (Button) this.getChildAt(i);
                this.updateButtonStyle(temp, value);
            }else {
                linearLayout = (LinearLayout) this.getChildAt(i);

                for (int k = 0; k < linearLayout.getChildCount(); k++) {
                    View childView = linearLayout.getChildAt(k);
                    Button tempView= (Button) childView;
                    updateButtonStyle(tempView, value);
                }
            }
        }
    }

    /**
     * An oval with a strokeWidth ring (1 scaled to pixels), used as each button's background.
     */
    public final Drawable createBackground(int color, int strokeColor){
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        shape.setStroke(this.strokeWidth, strokeColor);
        return shape;
    }

    /**
     * availableSpace is the count of values. With min 1, max 5, controlSize 500 and an 8 px
     * margin, each slot is 100 and the button 84; with controlHeight 60, the button becomes 60 -
     * 16 = 44. With 7 or more values, two rows of controlHeight/2 - 4 each are used, and both rows
     * share one button size.
     */
    public void layoutButtons(int min, int max, int controlSize, int controlHeight){

        try {
            int margin = ViewUtils2.scaleToPx(4);
            int availableSpace = max + 1 - min;
            if (availableSpace < 7){
                this.setOrientation(LinearLayout.HORIZONTAL);
                this.setGravity(Gravity.CENTER);
                int buttonSize = controlSize / availableSpace;
                int w = buttonSize - (2 * margin);
                if (w > controlHeight) {
                    w = controlHeight - (2 * margin);
                }
                addButtons(min, max, w, margin, this);
            }else{
                this.setOrientation(LinearLayout.VERTICAL);
                LinearLayout row = new LinearLayout(this.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                int rowHeight = controlHeight / 2 - 4;
                row.setLayoutParams(new LayoutParams(controlSize, rowHeight));
                // The first row takes the ceiling of half: min 0 and max 10 give 11 values, so the
                // first row holds 0..5 and the second 6..10.
                int firstRowLimit = availableSpace % 2 == 0 ? availableSpace / 2 : ((availableSpace / 2) + 1);
                int buttonSize = controlSize / firstRowLimit;
                int w = buttonSize - (2 * margin);
                if (w > rowHeight) {
                    w = rowHeight - (2 * margin);
                }
                addButtons(min, firstRowLimit - 1 +min, w, margin, row);
                addView(row);

                row = new LinearLayout(this.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                row.setLayoutParams(new LayoutParams(controlSize, rowHeight));
                addButtons(firstRowLimit + min, max, w, margin, row);
                addView(row);
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }


    /**
     * One square button per value from min to max inclusive, with padding a quarter of its size.
     * Its text is allowed to shrink down to 10. It starts transparent with a selectedTextColor
     * ring, matching the unselected style in updateButtonStyle.
     */
    public final void addButtons(int min, int max, int buttonSize,int margin, LinearLayout linearLayout){
        Typeface typeface = WidgetFactory2.getRobotoTypeface("regular");

        for (int i = min; i <= max; i++) {
            Button button = new Button(this.getContext());
            // Clearing the tint keeps the theme from recoloring the oval background set below.
            button.setBackgroundTintList(null);
            button.setText(String.valueOf(i));
            int buttonPadding = buttonSize / 4;
            button.setPadding(buttonPadding,buttonPadding,buttonPadding,buttonPadding);
            button.setTypeface(typeface);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            lp.setMargins(margin,margin,margin,margin);
            button.setTag(i);
            button.setOnClickListener(this);
            button.setTextColor(this.textColor);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 10, (int) button.getTextSize(), 1, 1);
            ViewUtils2.setBackground(button, createBackground(Color.TRANSPARENT,this.selectedTextColor));
            linearLayout.addView(button, lp);
        }

    }

    /**
     * The button whose tag equals value gets selectedTextColor text on a textColor fill and ring.
     * All others get textColor text, a transparent fill and a selectedTextColor ring.
     */
    public final void updateButtonStyle(Button button, int value){
        int newTextColor = (int) button.getTag() == value ? this.selectedTextColor : this.textColor;
        button.setTextColor(newTextColor);
        int newColor = (int) button.getTag() == value ? this.textColor : Color.TRANSPARENT;
        int newStrokeColor = (int) button.getTag() == value ? this.textColor : this.selectedTextColor;
        ViewUtils2.setBackground(button, createBackground(newColor,newStrokeColor));
    }

    @Override
    public int getValue() {
        return this.selectedValue;
    }

    @Override
    public void onClick(View v) {
        try {
            // The tag was set to the button's number in addButtons. The listener receives a null
            // RatingBar and fromUser false.
            this.selectedValue = (int) v.getTag();
            this.setSelectedNumber(this.selectedValue);
            if (this.ratingListener != null) {
                this.ratingListener.onRatingChanged(null, this.selectedValue, false);
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void setListener(RatingBar.OnRatingBarChangeListener ratingBarChangeListener) {
        this.ratingListener = ratingBarChangeListener;
    }

    @Override
    public void setValue(int value) {
        // Unlike onClick, this does not notify ratingListener.
        this.selectedValue = value;
        this.setSelectedNumber(value);
    }
}
