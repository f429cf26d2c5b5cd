/*
 * Image view that measures square: onMeasure passes the width spec as the height spec, so height
 * follows width.
 */
package abbi.io.abbisdk;

import android.content.Context;

public class SquareImageView extends androidx.appcompat.widget.AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
