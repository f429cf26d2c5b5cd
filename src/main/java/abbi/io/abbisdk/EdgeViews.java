/*
 * Builds and places tooltip bubbles that point at a view or at a rectangle on screen. A Builder
 * gathers the content, anchor edge, gap and look, and attach wraps it in an EdgeView. The EdgeView
 * joins the activity's content view only when bindView is called; reposition then computes its
 * spot from the anchor's window rectangle and tells the BubbleDrawable where to draw the arrow.
 * Taps, removals and tap-dismissals are reported through the builder's EdgeListener, and release
 * drops the builder's references to views.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.promo.AnimationConfig;
import app.promo.ViewUtils2;

/**
 * Tooltips anchored to an edge of a view or of a screen region. A Builder collects the content,
 * anchor and look; attach() adds the tooltip to the activity's content view, where bindView()
 * shows it next to the anchor with an arrow pointing at it.
 */
public class EdgeViews {

    /**
     * The side of the anchor the tooltip is placed on.
     */
    public enum Edge {
        TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * Implemented by EdgeView, where setOffset and setRegion both recompute the position at once.
     */
    public interface EdgeAwareView {
        Edge getEdge();

        void bindView(View host, AnimationConfig animation);

        void dismiss();

        void release();

        void setOffset(int x, int y);

        void setRegion(Rect region);

        void setVisibility(int visibility);
    }

    /**
     * On a tap that dismisses, the calls come in the order onClicked, onRemoved, dismiss2.
     * onRemoved also comes from any other dismiss of a view that is still attached.
     */
    public interface EdgeListener {
        void onClicked();

        void onRemoved();

        void dismiss2();
    }

    /**
     * Look of the bubble drawn by BubbleDrawable.
     */
    public static class Style {
        public float radius;
        public int color;
        public ElementStyle.GradientStyle gradient;
        public int width;
        public int height;
    }

    public static class Builder {
        /**
         * Becomes the view id of the EdgeView.
         */
        public final int id;
        public View content;
        public View anchor;
        /**
         * TOP places the bubble above its anchor; it is also the default branch of reposition's
         * switch.
         */
        public Edge edge = Edge.TOP;
        /**
         * Pixels between the anchor's edge and the near side of the bubble.
         */
        public int gap;
        /**
         * Used as the anchor rectangle only when no anchor view is set, and EdgeView keeps its own
         * copy.
         */
        public Rect bounds;
        public boolean touchable = true;
        public boolean dismissOnTap = true;
        /**
         * Added on every side, on top of the arrow inset.
         */
        public int padding;
        public String title;
        public Typeface typeface;
        public int elevation;
        /**
         * A size in sp; 0 or less keeps the TextView's default size.
         */
        public double textSize;
        /**
         * Becomes the content description, not visible text.
         */
        public String label;
        /**
         * Null means white title text.
         */
        public Integer textColor;
        public int duration = 300;
        public boolean animated;
        public int zIndex;
        public EdgeListener listener;
        public ElementStyle.GradientStyle gradient;
        public ElementStyle.ShadowStyle shadow;
        /**
         * A width or height above 0 fixes that size in pixels; 0 lets the view wrap its content
         * and be measured.
         */
        public int width;
        public int height;

        public Builder(int id) {
            this.id = id;
        }

        public Builder withContent(View content) {
            this.content = content;
            return this;
        }

        /**
         * A null edge falls back to TOP and a null gap to 0, so callers may pass only the anchor.
         */
        public Builder withAnchor(View anchor, Edge edge, Integer gap) {
            this.anchor = anchor;
            this.edge = edge != null ? edge : Edge.TOP;
            this.gap = gap != null ? gap : 0;
            return this;
        }

        public Builder withBounds(Rect bounds) {
            this.bounds = bounds;
            return this;
        }

        public Builder setTouchable(boolean touchable) {
            this.touchable = touchable;
            return this;
        }

        public Builder setDismissOnTap(boolean dismissOnTap) {
            this.dismissOnTap = dismissOnTap;
            return this;
        }

        public Builder withPadding(int padding) {
            this.padding = padding;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder withElevation(int elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder withTextSize(double textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder withLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder withTextColor(Integer textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder withDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder withZIndex(int zIndex) {
            this.zIndex = zIndex;
            return this;
        }

        public Builder withListener(EdgeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withGradient(ElementStyle.GradientStyle gradient) {
            this.gradient = gradient;
            return this;
        }

        public Builder withShadow(ElementStyle.ShadowStyle shadow) {
            this.shadow = shadow;
            return this;
        }

        public Builder withWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder withHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * Returns the same instance. EdgeView keeps the Builder and reads edge, gap, listener and
         * dismissOnTap from it at each use, so later changes to those still take effect.
         */
        public Builder build() {
            return this;
        }
    }

    /**
     * Creates the tooltip for the activity; it is added to the content view by bindView.
     */
    public static EdgeAwareView attach(Activity activity, Builder builder) {
        // Nothing is added to the window here; the view is created detached and waits for
        // bindView.
        return new EdgeView(activity, builder);
    }

    public static class EdgeView extends FrameLayout implements EdgeAwareView {
        public final Activity activity;
        public final Builder builder;
        public final BubbleDrawable bubble;
        /**
         * Space reserved on each side for the arrow, 14 density-scaled units. It is used both in
         * the padding and by BubbleDrawable.
         */
        public final int arrowInset;
        public Rect region;
        /**
         * Extra shift in pixels added after the edge placement; it is kept across repositions.
         */
        public int offsetX;
        public int offsetY;

        public EdgeView(Activity activity, Builder builder) {
            super(activity);
            this.activity = activity;
            this.builder = builder;
            // Copied so that later edits to the builder's Rect do not move the bubble.
            this.region = builder.bounds != null ? new Rect(builder.bounds) : null;
            this.arrowInset = ViewUtils2.scaleToPx(14);
            setId(builder.id);

            Style style = new Style();
            style.radius = ViewUtils2.scaleToPx(8);
            style.gradient = builder.gradient;
            // Without a fill a dark bubble is drawn, so the default white text stays readable.
            style.color = Color.parseColor("#333333");
            style.width = builder.width;
            style.height = builder.height;
            bubble = new BubbleDrawable(style);
            setBackground(bubble);
            // The padding is the same on every side because the arrow's edge is known only at
            // reposition. An inset of 14 px with a padding of 6 gives 20 px on each side.
            setPadding(arrowInset + builder.padding, arrowInset + builder.padding, arrowInset + builder.padding, arrowInset + builder.padding);
            if (builder.elevation > 0) {
                setElevation(builder.elevation);
            }
            setTranslationZ(builder.zIndex);

            if (builder.content != null) {
                // A view can have only one parent, so the content is taken out of its old parent
                // before it is added here.
                if (builder.content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) builder.content.getParent()).removeView(builder.content);
                }
                addView(builder.content);
            } else {
                // Without a content view, a text view built from the title, color, size and
                // typeface is shown instead.
                addView(createTitle(activity, builder));
            }
            if (builder.label != null) {
                setContentDescription(builder.label);
            }
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (EdgeView.this.builder.listener != null) {
                        EdgeView.this.builder.listener.onClicked();
                    }
                    // dismiss reports onRemoved only while the view is attached, but dismiss2 is
                    // called after it either way.
                    if (EdgeView.this.builder.dismissOnTap) {
                        dismiss();
                        if (EdgeView.this.builder.listener != null) {
                            EdgeView.this.builder.listener.dismiss2();
                        }
                    }
                }
            });
            // When neither touch nor tap-dismiss is wanted, the view is left unclickable, so its
            // click listener does not fire.
            setClickable(builder.touchable || builder.dismissOnTap);
        }

        public static TextView createTitle(Context context, Builder builder) {
            TextView text = new TextView(context);
            text.setText(builder.title);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(builder.textColor != null ? builder.textColor : Color.WHITE);
            if (builder.textSize > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) builder.textSize);
            }
            if (builder.typeface != null) {
                text.setTypeface(builder.typeface);
            }
            return text;
        }

        @Override
        public Edge getEdge() {
            return builder.edge;
        }

        /**
         * Adds the tooltip to the activity's content view and places it next to its anchor.
         */
        @Override
        public void bindView(View host, AnimationConfig animation) {
            // Only the activity's content view is used as the parent. If it is missing, the call
            // does nothing and nothing is shown.
            ViewGroup root = activity.findViewById(android.R.id.content);
            if (root == null) {
                return;
            }
            // Attaching is skipped when the view is already attached, so bindView can be called
            // again just to reposition and animate.
            if (getParent() == null) {
                int w = builder.width > 0 ? builder.width : ViewGroup.LayoutParams.WRAP_CONTENT;
                int h = builder.height > 0 ? builder.height : ViewGroup.LayoutParams.WRAP_CONTENT;
                root.addView(this, new FrameLayout.LayoutParams(w, h));
            }
            reposition();
            if (builder.animated) {
                // The animator may be null, in which case the bubble appears without animation.
                ObjectAnimator animator = AnimationFactory.animateTransition(this, animation, true);
                if (animator != null) {
                    animator.start();
                }
            }
        }

        public Rect anchorRect() {
            if (builder.anchor != null) {
                int[] location = new int[2];
                // Read at each call, so the bubble follows the anchor's current position in the
                // window.
                builder.anchor.getLocationInWindow(location);
                return new Rect(location[0], location[1], location[0] + builder.anchor.getWidth(), location[1] + builder.anchor.getHeight());
            }
            // May be null when neither an anchor nor bounds were given; reposition then leaves the
            // view where it is.
            return region;
        }

        /**
         * Places the bubble on its edge of the anchor, centred on it, and points the arrow at the
         * anchor's centre.
         */
        public void reposition() {
            Rect anchor = anchorRect();
            if (anchor == null) {
                return;
            }
            // Measured with no limits, so a wrapping bubble reports its natural size.
            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = builder.width > 0 ? builder.width : getMeasuredWidth();
            int h = builder.height > 0 ? builder.height : getMeasuredHeight();
            int x;
            int y;
            // Take TOP with an anchor of (100, 400, 300, 500), a bubble of 120 by 60 and a gap of
            // 10. Then x = 200 - 60 = 140 and y = 400 - 60 - 10 = 330, so the bubble is centred on
            // the anchor with its bottom 10 px above it.
            switch (builder.edge) {
                case BOTTOM:
                    x = anchor.centerX() - w / 2;
                    y = anchor.bottom + builder.gap;
                    break;
                case LEFT:
                    x = anchor.left - w - builder.gap;
                    y = anchor.centerY() - h / 2;
                    break;
                case RIGHT:
                    x = anchor.right + builder.gap;
                    y = anchor.centerY() - h / 2;
                    break;
                default:
                    x = anchor.centerX() - w / 2;
                    y = anchor.top - h - builder.gap;
                    break;
            }
            x += offsetX;
            y += offsetY;
            // The anchor is in window coordinates; setX/setY place the bubble in its parent's.
            int[] origin = new int[2];
            if (getParent() instanceof View) {
                ((View) getParent()).getLocationInWindow(origin);
            }
            setX(x - origin[0]);
            setY(y - origin[1]);
            // The arrow target is the anchor's centre relative to the bubble's top-left. With the
            // numbers above it is (200 - 140, 450 - 330) = (60, 120). x and y are used before the
            // parent's offset is taken off, so both points are in window coordinates.
            bubble.setArrow(builder.edge, arrowInset, new Point(anchor.centerX() - x, anchor.centerY() - y));
        }

        @Override
        public void dismiss() {
            // Removing and reporting happen only while the view is attached, so a second dismiss
            // does nothing.
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
                if (builder.listener != null) {
                    builder.listener.onRemoved();
                }
            }
        }

        @Override
        public void release() {
            // After this, anchorRect falls back to the region and taps reach no listener. The view
            // itself stays where it is until it is dismissed.
            builder.listener = null;
            builder.content = null;
            builder.anchor = null;
        }

        @Override
        public void setOffset(int x, int y) {
            // New offsets replace the earlier ones rather than adding to them.
            offsetX = x;
            offsetY = y;
            reposition();
        }

        @Override
        public void setRegion(Rect region) {
            this.region = region;
            // Dropping the anchor view makes anchorRect use the new region. A null region leaves
            // the bubble in place at the next reposition.
            builder.anchor = null;
            reposition();
        }
    }
}
