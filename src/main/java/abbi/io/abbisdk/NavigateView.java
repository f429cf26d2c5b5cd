/*
 * A full-screen overlay lets the user pick a view in the current activity by tapping or by
 * dragging a cursor image. Each position goes to onPositionChanged, which finds the view under
 * that point on a background worker and passes it to ElementHolder. The holder reports back
 * through onElementFocused, which draws or moves a border on the main thread and tells the
 * SelectionListener the selection level and whether a parent exists. The highlight field is read
 * from several threads, so each main-thread post checks it again before using it. Hiding the
 * overlay removes the border.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import abbi.io.abbisdk.ScreenUtils;
import app.promo.SdkConfig;
import app.promo.ViewUtils2;
import app.promo.WorkerThread;

import java.lang.ref.WeakReference;

public class NavigateView extends RelativeLayout implements DraggableImageView.PositionListener, View.OnTouchListener, ElementHolder.NavigationListener {
    public SelectionBorderView highlight;
    public DraggableImageView cursor;
    public ElementHolder capture;
    public SelectionListener listener;
    public WorkerThread worker;

    public NavigateView(Context context, SelectionListener listener) {
        super(context);
        this.setClickable(true);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        cursor = new DraggableImageView(context, this);
        capture = new ElementHolder(this);

        this.addView(cursor);
        this.setOnTouchListener(this);

        this.listener = listener;

        worker = new WorkerThread("PreciseCapture", true);
    }

    @Override
    public void onDone() {
        View view = highlight;
        if (view != null && view.getParent() != null) {
            // Removal is posted to the main looper because onDone may run off the UI thread. The
            // check is repeated inside because highlight can change before the post runs.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (highlight != null && highlight.getParent() != null) {
                        ((ViewGroup) highlight.getParent()).removeView(highlight);
                        highlight = null;
                    }
                } catch (Exception e) {
                    SdkLogger.log(e.getMessage());
                }
            });
        }
    }

    @Override
    public void onPositionChanged(int x, int y, boolean touched) {
        // x and y are raw screen coordinates. If there is no current activity or no view at the
        // point, the task returns and the old highlight stays.
        worker.addTask(() -> {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }
            View root = ViewUtils2.getRootView(activity);
            View found;
            if (root != null) {
                found = ViewFinder2.findViewAt(new WeakReference<>((ViewGroup) root), x, y);
            } else {
                found = null;
            }
            if (found != null) {
                if (touched) {
                    // A tap reports level 0 at once. hasParent is true only when the found view's
                    // parent is itself a View.
                    this.listener.didChangeSelection(0, found.getParent() != null && found.getParent() instanceof View);
                }
                capture.select(new WeakReference<>(found), x, y, touched);
            }
        });
    }

    @Override
    public void onElementFocused(WeakReference<View> reference, RectF bounds, boolean confirmed) {
        // With no live view and no bounds there is nothing to draw.
        if (reference.get() == null && bounds == null) {
            return;
        }
        if (reference.get() != null) {
            int[] location = ScreenUtils.getLocationOnScreen(reference.get());
            int left = location[0];
            int top = location[1];
            // A live view's current screen rectangle replaces the passed bounds. For example,
            // location (40,100) and size 200x50 give the rect 40,100,240,150.
            bounds = new RectF(left, top, left + reference.get().getWidth(), top + reference.get().getHeight());
        }
        // The alpha prefix gives a valid color only for a six-digit "#RRGGBB" value. For example,
        // "#FF0000" becomes "#7DFF0000".
        String baseColor = SdkConfig.highlightColor;
        // Unconfirmed selections get a semi-transparent border
        int color = Color.parseColor(!confirmed ? baseColor.replace("#", "#7D") : baseColor);
        SelectionBorderView current = highlight;
        // && binds tighter than ||. So a redraw happens when there is no highlight, when both
        // rects are non-null and differ, or when the color changed.
        if (current == null || current.getRect() != null && bounds != null && !highlight.getRect().equals(bounds) || color != highlight.getColor()) {
            RectF rect = bounds;
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (highlight == null) {
                        // The border is created lazily on the main thread. The first time
                        // onElementFocused runs, it always goes through this path.
                        highlight = new SelectionBorderView(this.getContext(), 10);
                    }
                    // A null rect leaves the border as it was.
                    if (rect != null) {
                        highlight.setBorderColor(color);
                        highlight.setRect(rect);
                        if (highlight.getParent() == null) {
                            this.addView(highlight);
                        }
                    }
                } catch (Exception e) {
                    SdkLogger.log(e.getMessage());
                }
            });
        }
        // This runs on the calling thread, not on the posted main-thread task.
        this.listener.didChangeSelection(this.capture.getLevel(), this.capture.hasParent());
    }

    public void selectParent() {
        capture.selectParent();
    }

    public ElementHolder getResult() {
        ElementHolder result = this.capture;
        // refreshDescription runs before hasResult on every call. A failed refresh gives null.
        return result != null && result.refreshDescription() && result.hasResult() ? this.capture : null;
    }

    public void selectChild() {
        capture.selectChild();
    }

    public void reset() {
        // This centers the cursor. For example, a width of 1080 and a cursor width of 100 give x =
        // 490.
        cursor.setX((getWidth() - cursor.getWidth()) / 2.0F);
        cursor.setY((getHeight() - cursor.getHeight()) / 2.0F);
        onDone();
        capture.reset();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN moves the cursor. Returning true consumes every event, so touches never
        // reach the app underneath.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) motionEvent.getRawX();
            int y = (int) motionEvent.getRawY();
            cursor.setCenterPosition(x, y);
            onPositionChanged(x, y, true);
        }
        return true;
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any hide, including stopCapture's GONE, removes the border.
        if (visibility != VISIBLE) {
            onDone();
        }
    }

    public interface SelectionListener {
        void didChangeSelection(int level, boolean hasParent);
    }

    public void centerCursor() {
        reset();
    }

    public void startCapture() {
        setVisibility(VISIBLE);
    }

    public void stopCapture() {
        setVisibility(GONE);
    }
}
