/*
 * Static helpers for Android views: reading window and screen positions, clamping visible
 * rectangles, finding the highest child elevation, tinting drawables with a color-inverting filter
 * and wrapping a context in a theme. Several helpers log exceptions or handle a null reference and
 * return an empty or zero result instead of throwing.
 */
package app.promo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;

import java.lang.ref.WeakReference;

import abbi.io.abbisdk.SdkLog;
import res.Styles;

/** Utils for dealing with Android Views **/
public class ViewUtils extends promo.AppUtils {

    public static float maxChildZ(ViewGroup viewGroup) {
        // Starting at 0 means a group with no children, or whose children all have zero or
        // negative Z, reports 0.
        float maxZ = 0;
        for(int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if(androidx.core.view.ViewCompat.getZ(view) > maxZ)
                maxZ = androidx.core.view.ViewCompat.getZ(view);
        }
        return maxZ;
    }

   /**
    * In the 4x5 ColorMatrix layout, each row produces one output channel: red, green and blue
    * become 255 minus the input and alpha passes through unchanged, so a red value of 200 becomes
    * 55.
    */
   public static final float[] INVERT_MATRIX = {
        -1, 0, 0, 0, 255,
        0, -1, 0, 0, 255,
        0, 0, -1, 0, 255,
        0, 0, 0, 1, 0};

    /** wraps the context with a new theme holding the wrapper style **/
    @SuppressLint("RestrictedApi")
    public static Context wrapWithTheme(Context context) {
        // A theme created from the resources starts with no styles, so it holds only the wrapper
        // style, not the context's current theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(Styles.wrapperTheme, true);
        return new ContextThemeWrapper(context, theme);
    }

    /** like getGlobalVisibleRect, but logs exceptions instead of throwing */
    public static Rect getGlobalVisibleRect(View v) {
        Rect r = new Rect();
        try {
            v.getGlobalVisibleRect(r);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return r;
    }

    public static void applyInvertFilter(Drawable drawable) {
        drawable.setColorFilter(new ColorMatrixColorFilter(INVERT_MATRIX));
    }

    /** returns view position in window **/
    public static int[] getWindowLocation(WeakReference<? extends View> viewRef) {
        // A missing or cleared reference gives {0,0}, the same as a view at the window origin.
        if (viewRef == null || viewRef.get() == null)
            return new int[]{0,0};
        return getLocationInWindow(viewRef.get());
    }

    /** like getWindowVisibleDisplayFrame, but clamped to the screen and logs exceptions instead of throwing */
    public static Rect getVisibleWindowRect(View v) {
        Rect r = new Rect();
        try {
            v.getWindowVisibleDisplayFrame(r);
            Point screenSize = ViewUtils2.getRealScreenSize();
            // The frame is clamped to the screen size from ViewUtils2; for example, a bottom of
            // 2400 on a 2340-pixel-high screen becomes 2340.
            if (r.left<0)
                r.left = 0;
            // A negative top is replaced by the status bar height rather than 0, so the rectangle
            // starts below the status bar.
            if (r.top<0)
                r.top = ViewUtils2.getStatusBarHeight(v.getContext());
            if (r.right>screenSize.x)
                r.right = screenSize.x;
            if (r.bottom>screenSize.y)
                r.bottom = screenSize.y;
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return r;
    }

    public static boolean isViewAttached(View view) {
        return view != null && view.isAttachedToWindow();
    }

    /** returns the view location in its window as new int[x,y] **/
    public static int[] getLocationInWindow(View view) {
        int location[] = new int[2];
        // A null view throws here, unlike getWindowLocation, which checks its reference first.
        view.getLocationInWindow(location);
        return location;
    }

    public static int[] getLocationOnScreen(View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }
}
