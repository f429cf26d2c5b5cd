/*
 * Draws a speech-bubble shape: a rounded rectangle shrunk by `inset` on every side, with an
 * optional triangular arrow whose tip reaches out into that margin toward a requested point. The
 * constructor picks the fill from the style. A gradient shader comes first and a solid colour is
 * the fallback. borderPaint is always null, so only the fill is painted. setArrow and
 * onBoundsChange both rebuild the shared Path through buildPath, and draw only paints that cached
 * path, so the path has to be rebuilt whenever the bounds, inset or arrow change. getOutline
 * exposes the same inset rounded rectangle for elevation shadows.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import app.promo.ViewUtils2;

public class BubbleDrawable extends Drawable {
    /**
     * Corner radius in pixels, shared by the path corners and the outline.
     */
    public final float radius;
    public final float arrowRatio;

    @Nullable
    public Paint fillPaint;
    @Nullable
    public final Paint borderPaint;

    public final RectF rect;
    public final Path path;

    /**
     * Half-width of the arrow base, derived in setArrow as inset / arrowRatio.
     */
    public int arrowSize;
    public EdgeViews.Edge arrowSide;
    /**
     * Scratch point reused on every rebuild to hold the arrow position after adjustment and
     * clamping; buildPath adds it to left/top.
     */
    public final Point arrowPosition = new Point();
    /**
     * Requested arrow target as passed to setArrow (copied); null means the bubble has no arrow.
     */
    public Point arrowPoint;
    /**
     * Margin between the drawable bounds and the bubble body; the arrow tip reaches out to the
     * bounds edge across this margin.
     */
    public int inset;
    public final Rect insetBounds = new Rect();

    public BubbleDrawable(EdgeViews.Style style) {
        inset = 0;
        arrowSize = 0;

        radius = style.radius;

        int solidColor = style.color;

        ElementStyle.GradientStyle gradient = style.gradient;
        arrowRatio = 1.4f;

        rect = new RectF();

        // A gradient wins. If its shader can't be built, the solid colour is used instead. With
        // neither, fillPaint is dropped and draw paints nothing.
        if (gradient != null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);

            Shader shader = createGradientShader(style, gradient);
            if (shader != null) {
                fillPaint.setShader(shader);
            } else if (solidColor != 0) {
                fillPaint.setColor(solidColor);
            } else {
                fillPaint = null;
            }
        } else if (solidColor != 0) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(solidColor);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        this.borderPaint = null;
        path = new Path();
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Returns null when the type or colours are missing, when the type is neither "linear" nor
     * "radial", when a radial gradient has no position, or when building throws (logged). Passing
     * null stop positions makes Android spread the colours evenly.
     */
    public final Shader createGradientShader(@NonNull EdgeViews.Style style, @NonNull ElementStyle.GradientStyle gradientStyle) {
        try {
            Shader shader;
            if (gradientStyle.getType() == null || gradientStyle.getColors() == null) {
                return null;
            }

            int[] intColors = gradientStyle.getColors();

            if (gradientStyle.getType().equals("linear")) {
                // The four values from paddingForRotation are used as start x, start y, end x and
                // end y of the gradient line.
                int[] padding = ViewUtils2.paddingForRotation(gradientStyle.getAngle(), style.width, style.height);

                shader = new LinearGradient(padding[0], padding[1], padding[2], padding[3],
                        intColors, null, Shader.TileMode.CLAMP);
            } else if (gradientStyle.getType().equals("radial") && gradientStyle.getPosition() != null) {

                int[] coord = ViewUtils2.getAnchorPosition(gradientStyle.getPosition(), style.width, style.height);

                // The radius is the shorter side, scaled by 1.5 unless the anchor is "center"; for
                // a 300x200 style that gives 200 when centred and 300 otherwise.
                int radius = Math.min(style.width, style.height);

                if (gradientStyle.getPosition() != null
                        && gradientStyle.getPosition().equals("center")) {
                    shader = new RadialGradient(
                            coord[0],
                            coord[1],
                            radius,
                            intColors,
                            null,
                            Shader.TileMode.CLAMP);
                } else {
                    shader = new RadialGradient(
                            coord[0],
                            coord[1],
                            (int) (radius * 1.5),
                            intColors,
                            null,
                            Shader.TileMode.CLAMP);
                }
            } else {
                return null;
            }
            return shader;
        } catch (Exception e) {
            SdkLog.error("failed to create gradient color " + e.getMessage());
        }
        return null;
    }

    @SuppressLint("RtlHardcoded")
    public void setArrow(EdgeViews.Edge edge, int arrowInset, Point point) {
        if (edge != arrowSide || arrowInset != inset || !Objects.equals(arrowPoint, point)) {
            arrowSide = edge;
            inset = arrowInset;
            arrowSize = (int) (arrowInset / arrowRatio);
            arrowPoint = (point != null ?  new Point(point) : null);
            if (!getBounds().isEmpty()) {
                buildPath(getBounds());
                invalidateSelf();
            }
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Rebuilt on every resize, because draw only uses the cached path.
        buildPath(bounds);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (fillPaint != null) {
            canvas.drawPath(path, fillPaint);
        }
        if (borderPaint != null) {
            canvas.drawPath(path, borderPaint);
        }
    }

    /**
     * Shrinks the bounds by inset on each side and precomputes where the straight edges meet the
     * rounded corners. Without both an arrow point and an arrow side, it uses a plain round rect.
     */
    public void buildPath(@NonNull Rect bounds) {
        int left = bounds.left + inset;
        int top = bounds.top + inset;
        int right = bounds.right - inset;
        int bottom = bounds.bottom - inset;

        float btmRight = bottom - radius;
        float rightXForRadius = right - radius;
        float leftXForRadius = left + radius;
        float topForRadius = top + radius;

        boolean hasArrow = (arrowPoint != null && arrowSide != null);

        if (hasArrow) {
            buildArrowPath(bounds, left, top, right, bottom, btmRight, rightXForRadius, topForRadius, leftXForRadius);
        } else {
            rect.set(left, top, right, bottom);
            path.reset();
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        }
    }

    /**
     * Traces the outline clockwise from just right of the top-left corner, using quadratic curves
     * for the corners. It inserts a three-point arrow on the one edge matching arrowSide. Arrow
     * offsets are relative to left/top, while the tip sits on the outer bounds edge, so the
     * arrow's height equals inset.
     */
    public final void buildArrowPath(@NonNull Rect bounds, int left, int top, int right, int bottom, float btmRight, float rightXForRadius, float topForRadius, float leftXForRadius) {
        boolean drawArrow = arrowPoint != null && computeArrowPoint(left, top, right, bottom, btmRight, rightXForRadius, topForRadius, leftXForRadius, arrowPosition, arrowPoint, arrowSide, arrowSize);

        // Clamping runs even when drawArrow is false; the position is then simply unused.
        clampPoint(left, top, right, bottom, arrowPosition);

        path.reset();
        path.moveTo(left + radius, top);

        // Edge BOTTOM puts the arrow on the top edge with its tip at bounds.top. LEFT, TOP and
        // RIGHT likewise draw on the right, bottom and left edges respectively.
        if (drawArrow && arrowSide == EdgeViews.Edge.BOTTOM) {
            path.lineTo(left + arrowPosition.x - arrowSize, top);
            path.lineTo(left + arrowPosition.x, bounds.top);
            path.lineTo(left + arrowPosition.x + arrowSize, top);
        }

        path.lineTo(right - radius, top);
        path.quadTo(right, top, right, top + radius);

        if (drawArrow && arrowSide == EdgeViews.Edge.LEFT) {
            path.lineTo(right, top + arrowPosition.y - arrowSize);
            path.lineTo(bounds.right, top + arrowPosition.y);
            path.lineTo(right, top + arrowPosition.y + arrowSize);
        }

        path.lineTo(right, bottom - radius);
        path.quadTo(right, bottom, right - radius, bottom);

        if (drawArrow && arrowSide == EdgeViews.Edge.TOP) {

            path.lineTo(left + arrowPosition.x + arrowSize, bottom);
            path.lineTo(left + arrowPosition.x, bounds.bottom);
            path.lineTo(left + arrowPosition.x - arrowSize, bottom);
        }

        path.lineTo(left + radius, bottom);
        path.quadTo(left, bottom, left, bottom - radius);

        if (drawArrow && arrowSide == EdgeViews.Edge.RIGHT) {
            path.lineTo(left, top + arrowPosition.y + arrowSize);
            path.lineTo(bounds.left, top + arrowPosition.y);
            path.lineTo(left, top + arrowPosition.y - arrowSize);
        }

        path.lineTo(left, top + radius);
        path.quadTo(left, top, left + radius, top);
    }

    /**
     * Clamps the point in place into the rectangle [left, right] x [top, bottom].
     */
    public static void clampPoint(int left, int top, int right, int bottom, Point point) {

        if (point.y < top) {
            point.y = top;
        } else if (point.y > bottom) {
            point.y = bottom;
        }

        if (point.x < left) {
            point.x = left;
        }
        if (point.x > right) {
            point.x = right;
        }
    }

    /**
     * Copies the requested point into arrowPosition. It returns false (no arrow) when the
     * coordinate along the arrow's edge lies outside top..bottom for side edges, or outside
     * left..right for the top and bottom edges. Otherwise it shifts that coordinate so the arrow
     * base stays clear of the corner curves, then returns true.
     */
    public static boolean computeArrowPoint(int left, int top, int right, int bottom, float btmRight, float rightXForRadius, float topForRadius, float leftXForRadius, Point arrowPosition, Point arrowPoint, EdgeViews.Edge arrowSide, int arrowSize) {
        arrowPosition.set(arrowPoint.x, arrowPoint.y);

        if (arrowSide == EdgeViews.Edge.RIGHT || arrowSide == EdgeViews.Edge.LEFT) {
            if (arrowPosition.y < top || arrowPosition.y > bottom) {
                return false;
            }

            // Take top 10, bottom 210, radius 16 (so btmRight 194), arrowSize 20 and y 170. Then
            // 170+10+20 = 200 > 194, so y becomes 194-20-10 = 164. In path space the base spans
            // 154..194, ending exactly where the bottom corner starts.
            if (arrowPosition.y + top + arrowSize > btmRight) {
                arrowPosition.y = (int) (btmRight - arrowSize - top);
            } else if (arrowPosition.y + top - arrowSize < topForRadius) {
                arrowPosition.y = (int) (topForRadius + arrowSize - top);
            } else {
                //we are good!
                return true;
            }
        } else {
            if (arrowPosition.x < left || arrowPosition.x > right) {
                return false;
            }

            if (arrowPosition.x < left || arrowPosition.x > right) {
                return false;
            }

            if (arrowPosition.x + left + arrowSize > rightXForRadius) {
                arrowPosition.x = (int) (rightXForRadius - arrowSize - left);
            } else if (arrowPosition.x + left - arrowSize < leftXForRadius) {
                arrowPosition.x = (int) (leftXForRadius + arrowSize - left);
            } else {
                //we are good!
                return true;
            }
        }
        return true;
    }

    @Override
    public int getAlpha() {
        // Without a fill the reported alpha is 1, which also makes getOutline suppress the shadow.
        return fillPaint != null ? fillPaint.getAlpha() : 1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (fillPaint != null) {
            fillPaint.setAlpha(alpha);
        }
        if (borderPaint != null) {
            borderPaint.setAlpha(alpha);
        }
    }

    /**
     * Colour filters are ignored; the paints are left unchanged.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent; everything outside the path stays unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void getOutline(@NonNull Outline outline) {
        // The outline is only the inset body, without the arrow, with the same corner radius.
        copyBounds(insetBounds);
        insetBounds.inset(inset, inset);
        outline.setRoundRect(insetBounds, getRadius());

        int alpha = getAlpha();
        if (alpha < 255) {
            // If we have alpha, never trigger shadows
            outline.setAlpha(0f);
        }
    }
}
