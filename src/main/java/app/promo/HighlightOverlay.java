/*
 * Works out the on-screen box around a target view and draws a highlight for it onto a Canvas. The
 * geometry comes either from the live view, measured by refresh, or from explicit bounds given to
 * the second constructor, which marks the object initialized so refresh leaves it alone. From the
 * box it derives the circular flag, a corner radius, a center and an extra oval radius. When the
 * flag is true draw paints a rounded rectangle, when false an oval. setTop recomputes all of these
 * values, but setLeft does not.
 */
package app.promo;

import abbi.io.abbisdk.ActivityUtils;
import abbi.io.abbisdk.SdkLog;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class HighlightOverlay {

    /**
     * Both references are weak, so once the activity or view is gone refresh returns early and
     * getView returns null.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<View> viewRef;
    private int top;
    private int left;
    private int width;
    private int height;
    private int screenWidth;
    private int screenHeight;
    private int padding;
    private boolean circular;
    private Point center;
    private int radius;
    private int maxRadius;
    private RectF bounds;
    private boolean initialized;
    private Integer radiusX = null;
    private Integer radiusY = null;

    /**
     * refresh never sets initialized, so an overlay built this way measures the view again on
     * every draw.
     */
    public HighlightOverlay(Activity activity, View view) {
        this.activityRef = new WeakReference<>(activity);
        View decor = (ViewGroup) ViewUtils2.getDecorView(activity);

        if (decor != null) {
            screenWidth = decor.getWidth();
            screenHeight = decor.getHeight();
        } else {
            Point resolution = ViewUtils2.getUsableScreenSize();
            screenWidth = resolution.x;
            screenHeight = resolution.y;
        }

        this.bounds = new RectF();
        this.center = new Point();
        this.initialized = false;

        this.viewRef = new WeakReference<>(view);
        refresh();
    }

    public HighlightOverlay(Activity activity, View view, RectF bounds) {
        this.activityRef = new WeakReference<>(activity);
        this.viewRef = new WeakReference<>(view);

        Point pointInContent;
        // With an action bar and no permanent menu key, only the status bar offset is subtracted
        // from the given top; otherwise ViewUtils2 converts the point into content coordinates.
        if (ActivityUtils.hasActionBar(activity) && !ViewConfiguration.get(activity.getApplicationContext()).hasPermanentMenuKey()) {
            pointInContent = new Point((int) bounds.left, (int) bounds.top - ViewUtils2.getStatusBarOffset(activity));
        } else {
            pointInContent = ViewUtils2.getPointInContent((int) bounds.left, (int) bounds.top);
        }
        this.left = pointInContent.x;
        this.top = pointInContent.y;

        this.width = (int)bounds.width();
        this.height = (int)bounds.height();
        this.padding = ViewUtils2.scaleToPx(Constants.DEFAULT_HIGHLIGHT_PADDING_DP);

        View decor = (ViewGroup) ViewUtils2.getDecorView(activity);
        if (decor != null) {
            screenWidth = decor.getWidth();
            screenHeight = decor.getHeight();
        } else {
            Point resolution = ViewUtils2.getUsableScreenSize();
            screenWidth = resolution.x;
            screenHeight = resolution.y;
        }

        this.circular = computeCircular();
        this.center = new Point(this.left + this.width / 2, this.top + this.height / 2);
        this.radius = computeRadius();
        this.bounds = computeBounds();
        this.maxRadius = computeMaxRadius();
        // Setting initialized makes refresh a no-op, so the view's measured position does not
        // replace these explicit bounds.
        initialized = true;
    }

    /**
     * Unlike setTop, this does not recompute center, bounds or radius, which keep the old left
     * until setTop or a refresh runs.
     */
    public void setLeft(int left) {
        this.left = left;
    }

    public void draw(Canvas canvas, Paint highlightPaint) {
        // Computes the view coordinates unless they were given to the constructor
        refresh();

        if (isCircular()) {
            int rx = radiusX != null ? radiusX : radius;
            int ry = radiusY != null ? radiusY : radius;

            // Each axis is padded by the radius only if the padded shape stays strictly inside the
            // screen on both sides; otherwise that axis uses the bare view extent. For example,
            // with left 10 and rx 16, xFit is false and the rectangle starts at 10. Clamping below
            // then keeps every edge between 0 and the screen size.
            boolean xFit = (left - rx) > 0 && (left + rx + width) < screenWidth;
            boolean yFit = (top - ry) > 0 && (top + ry + height) < screenHeight;

            int l = xFit ? left - rx : left;
            int t = yFit ? top - ry : top;
            int r = xFit ? left + width + rx : l + width;
            int b = yFit ? top + height + ry : t + height;

            l = l < 0 ? 0 : l;
            t = t < 0 ? 0 : t;
            r = r > screenWidth ? screenWidth : r;
            b = b > screenHeight ? screenHeight : b;

            RectF bounds = new RectF(l, t, r, b);
            canvas.drawRoundRect(bounds, rx, ry, highlightPaint);
        } else {
            int cx = center.x;
            int cy = center.y;
            // Each half-axis is half the corner radius (or the explicit radius) plus maxRadius, so
            // the oval extends past the view. For example, a 200x100 view with padding 8 gives
            // radius 8 and maxRadius 141, so rx is 145 and the oval is 290 wide.
            int rx = (radiusX != null ? radiusX : radius / 2) + maxRadius;
            int ry = (radiusY != null ? radiusY : radius / 2) + maxRadius;
            RectF rect = new RectF(cx - rx, cy - ry, cx + rx, cy + ry);
            canvas.drawOval(rect, highlightPaint);
        }
    }

    /**
     * Returns true at once when the mean side is more than four tenths of the shorter screen side.
     * Otherwise it is true only when the sides differ by more than about 20 percent and the mean
     * side reaches the default radius in pixels. On a 1080x1920 screen the threshold is 432, so a
     * 500x400 view (mean 450) is true straight away.
     */
    private boolean computeCircular() {
        int total = (width + height) / 2;
        int squareSize = Math.min(screenHeight, screenWidth) / 10 * 4;
        if (total > squareSize)
            return true;

        int squaredRadius = ViewUtils2.scaleToPx(Constants.DEFAULT_HIGHLIGHT_RADIUS_DP);

        return !(((width * 1.2 > height) && (height > width * 0.8))
                || ((height * 1.2 > width) && (width > height * 0.8))) &&
                total >= squaredRadius;
    }

    private int computeRadius() {
        // The larger of one twentieth of the shorter side and the padding; a 400x100 view gives
        // max(5, padding).
        return Math.max(Math.min(width, height) / Constants.DEFAULT_RADIUS_RATIO, padding);
    }

    /**
     * Reads the stored bounds, so computeBounds must run first, and the constructors, setTop and
     * refresh keep that order. The result is about 0.707 times the longer side of the bounds: 141
     * for a box 200 wide.
     */
    private int computeMaxRadius() {
        double diagInscribedWidth = (Math.sqrt(2d) / 2.0d);
        return (int) (diagInscribedWidth  * (Math.max(((int)this.bounds.width()) / 2, ((int)this.bounds.height()) / 2)) * 2);
    }

    private RectF computeBounds() {
        return new RectF(left, top, left + width, top + height);
    }

    public void setTop(int top) {
        this.top = top;

        this.circular = computeCircular();
        this.center = new Point(this.left + this.width / 2, this.top + this.height / 2);
        this.radius = computeRadius();
        this.bounds = computeBounds();
        this.maxRadius = computeMaxRadius();
    }

    public void setRadiusX(Integer radiusX) {
        // A radius given in dp is converted to pixels once, here; null brings back the computed
        // radius.
        this.radiusX = radiusX != null ? ViewUtils2.scaleToPx(radiusX) : null;
    }

    public void setRadiusY(Integer radiusY) {
        this.radiusY = radiusY != null ? ViewUtils2.scaleToPx(radiusY) : null;
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public int getRadius() {
        return radius;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public View getTargetView() {
        return getView();
    }

    public View getView() {
        return this.viewRef.get();
    }

    public Rect getRect() {
        Rect rect = new Rect();
        bounds.round(rect);
        return rect;
    }

    public RectF getBounds() {
        return this.bounds;
    }

    private boolean isCircular() {
        return circular;
    }

    public void refresh() {
        try {
            // Returns early once initialized, or when either reference has been cleared, and keeps
            // the previous geometry.
            if (viewRef.get() == null || this.initialized || activityRef.get() == null)
                return;

            Activity activity = activityRef.get();
            View view = viewRef.get();
            int[] points = ViewUtils.getLocationInWindow(view);
            Point pointInContent;
            // With an action bar and no partial window, the landscape navigation bar height is
            // subtracted from x and the status bar offset from y.
            if (ActivityUtils.hasActionBar(activity) && !ViewUtils2.hasPartialWindow()) {
                int navbarHeight = ViewUtils2.getNavBarHeightIfLandscape(view.getContext());
                pointInContent = new Point(points[0] - navbarHeight, points[1] - ViewUtils2.getStatusBarOffset(activity));
            } else {
                pointInContent = ViewUtils2.getPointInContent(points[0], points[1]);
            }
            this.width = view.getWidth();
            this.height = view.getHeight();
            this.left = pointInContent.x;
            this.top = pointInContent.y;
            this.padding = ViewUtils2.scaleToPx(Constants.DEFAULT_HIGHLIGHT_PADDING_DP);
            this.circular = computeCircular();
            this.center = new Point(this.left + this.width / 2, this.top + this.height / 2);
            this.radius = computeRadius();
            this.bounds = computeBounds();
            maxRadius = computeMaxRadius();
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }
}
