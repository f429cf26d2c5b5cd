/*
 * A vertically scrolling list that can paint thin coloured dividers between rows. The constructor
 * installs a linear layout manager and tries to enable a vertical scrollbar. setDivider adds a
 * DividerDecoration only when the settings mark the divider visible. That decoration reserves a
 * gap above every row but the first and paints a band of the same height under each laid-out child
 * except the last.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.promo.ColorSettings;

public class DividerRecyclerView extends RecyclerView {

    public DividerRecyclerView(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));


        //Vertical Scrollbar
        try {
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {});
            // Invokes View's hidden initializeScrollbars through reflection with an empty
            // attribute array, since a view built in code has no XML scrollbar attributes. Any
            // failure, including the method being absent, is caught and logged, and the list is
            // then left without a scrollbar.
            View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class).invoke(this, a);
            setVerticalScrollBarEnabled(true);
            a.recycle();
        }catch (Throwable e)
        {
            SdkLogger.error(e.getMessage());
        }
    }

    public void setDivider(ColorSettings settings) {
        try {
            if (settings.isVisible()) {
                ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
                // Two pixels is both the gap reserved in getItemOffsets and the band height
                // painted in onDraw.
                shapeDrawable.setIntrinsicHeight(2);
                // A colour string that Color.parseColor rejects throws here, and the exception is
                // logged, so no decoration is added.
                shapeDrawable.getPaint().setColor(Color.parseColor(settings.getColor()));
                addItemDecoration(new DividerDecoration(shapeDrawable));
            }
        }
        catch (Exception ex)
        {
            SdkLogger.error(ex.getMessage());
        }
    }

    public static class DividerDecoration extends ItemDecoration {

        public Drawable drawable;

        public DividerDecoration(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // no divider space above the first item
            if (parent.getChildAdapterPosition(view) == 0) {
                return;
            }
            // The top offset equals the drawable's intrinsic height, so the space left matches the
            // band drawn in onDraw.
            outRect.top = this.drawable.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left;
            int right;
            View child;
            int top;
            int bottom;

            int size;

            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            size = parent.getChildCount();
            // The loop stops one short of the child count, so nothing is painted below the last
            // laid-out child; with 3 children, bands go under children 0 and 1. Each band starts
            // at the child's bottom plus its bottom margin and fills the gap reserved above the
            // next row.
            for (int i = 0; i < size - 1; i++) {
                child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                top = child.getBottom() + params.bottomMargin;
                bottom = top + drawable.getIntrinsicHeight();

                drawable.setBounds(left, top, right, bottom);
                drawable.draw(c);
            }
        }
    }
}
