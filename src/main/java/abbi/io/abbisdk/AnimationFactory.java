/*
 * Builds, but does not start, ObjectAnimator instances that show or hide a view by fading it, by
 * sliding it across the whole usable screen, or by sliding it 100 px while fading.
 * animateTransition is the entry point. It reads the config's type and direction and turns
 * direction 4 into a concrete side. For edge-aware views it uses the view's reported edge, and for
 * other views it uses the view's size and position. It then dispatches to the fade or slide
 * builders. Every slide path ends in createSlideIn or createSlideOut, which differ in where the
 * translation starts and in the easing used.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;

import animation.EaseInInterpolator;
import animation.EaseOutInterpolator;
import app.promo.AnimationConfig;
import app.promo.ViewUtils2;

public class AnimationFactory {

    // Directions: 0 = left, 1 = top, 2 = right, 3 = bottom, 4 = chosen from the view's position
    public static boolean isHorizontalSide(int direction) {
        return direction == 0 || direction == 2;
    }

    /**
     * Edge-aware views fade in over 700 ms and all other views over 200 ms, both easing out.
     * Fading out is always a quicker 100 ms ease-in.
     */
    public static ObjectAnimator fadeIn(View modal) {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(modal,
            PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1));
        anim.setDuration(modal instanceof EdgeViews.EdgeAwareView ? 700 : 200);
        anim.setInterpolator(new EaseOutInterpolator());
        return anim;
    }

    public static ObjectAnimator fadeOut(View modal) {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(modal,
            PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0));
        anim.setDuration(100);
        anim.setInterpolator(new EaseInInterpolator());
        return anim;
    }

    /**
     * Returns null for a null view or for any config type other than 0 (fade) or 1 (slide). A null
     * config is replaced by a default AnimationConfig, so its type and direction come from that
     * class. isTransientIn picks the showing animation over the hiding one.
     */
    public static ObjectAnimator animateTransition(View view, AnimationConfig config, boolean isTransientIn) {
        if (view == null) return null;
        if (config == null) config = new AnimationConfig();
        switch (config.getType()) {
            case 0: return isTransientIn ? fadeIn(view) : fadeOut(view);
            case 1:
                // Edge-aware views take the short 100 px slide with a fade, in the direction
                // opposite their edge. Other views slide the full usable width or height with no
                // fade.
                if (view instanceof EdgeViews.EdgeAwareView) {
                    int anchor = config.getDirection();
                    int direction = resolveDirection(view, anchor);
                    return isTransientIn
                        ? slideInWithFade(view, direction)
                        : slideOutWithFade(view, direction);
                }
                int edge = resolveEdge(view, config.getDirection());
                return isTransientIn
                    ? slideInFromEdge(view, edge)
                    : slideOutToEdge(view, edge);
            default: return null;
        }
    }

    /**
     * Only an explicit top (1) or bottom (3) counts as vertical, so direction 4 returns false even
     * when resolveEdge would pick a vertical edge.
     */
    public static boolean isVerticalSlide(AnimationConfig config) {
        return config.getType() == 1 &&
            (config.getDirection() == 1 || config.getDirection() == 3);
    }

    /**
     * The distance is the usable width for left or right and the usable height for any other edge
     * value. The slide takes 300 ms.
     */
    public static ObjectAnimator slideInFromEdge(View modal, int edge) {
        Point screen = ViewUtils2.getUsableScreenSize();
        final int SLIDE_DISTANCE = isHorizontalSide(edge) ? screen.x : screen.y;
        return createSlideIn(modal, edge, 300L, SLIDE_DISTANCE, false);
    }

    public static ObjectAnimator slideInWithFade(View modal, int edge) {
        return createSlideIn(modal, edge, 250L, 100, true);
    }

    /**
     * The animation starts slideDistance away on the given side and ends at the view's current
     * translation, which is read when the animator is built. For example, edge 0 with distance
     * 1080 and translationX 0 animates X from -1080 to 0. Any unlisted edge, such as an unresolved
     * 4, behaves like right.
     */
    public static ObjectAnimator createSlideIn(View modal, int edge, long duration, float slideDistance, boolean includeFade) {
        PropertyValuesHolder slideProp;

        switch (edge) {
            case 0: // left
                slideProp = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -slideDistance, modal.getTranslationX());
                break;
            case 2: // right
                slideProp = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, slideDistance, modal.getTranslationX());
                break;
            case 1: // top
                slideProp = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -slideDistance, modal.getTranslationY());
                break;
            case 3: // bottom
                slideProp = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, slideDistance, modal.getTranslationY());
                break;
            default:
                slideProp = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, slideDistance, modal.getTranslationX());
        }

        // With includeFade, alpha runs from 0 to 1 alongside the slide over the same duration and
        // easing.
        ObjectAnimator anim = includeFade
            ? ObjectAnimator.ofPropertyValuesHolder(modal, slideProp, PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1))
            : ObjectAnimator.ofPropertyValuesHolder(modal, slideProp);

        anim.setDuration(duration);
        anim.setInterpolator(new EaseOutInterpolator());
        return anim;
    }

    public static ObjectAnimator slideOutToEdge(View modal, int edge) {
        Point screen = ViewUtils2.getUsableScreenSize();
        final int SLIDE_DISTANCE = isHorizontalSide(edge) ? screen.x : screen.y;
        return createSlideOut(modal, edge, 250L, SLIDE_DISTANCE, false);
    }

    public static ObjectAnimator slideOutWithFade(View modal, int edge) {
        return createSlideOut(modal, edge, 200L, 100, true);
    }

    /**
     * Unlike createSlideIn, this always starts from translation 0 rather than the current one,
     * then moves slideDistance away. For example, edge 3 with distance 100 moves Y from 0 to 100.
     * Unlisted edges behave like right.
     */
    public static ObjectAnimator createSlideOut(View modal, int edge, long duration, float slideDistance, boolean includeFade) {
        PropertyValuesHolder slideProp;

        switch (edge) {
            case 0: // left
                slideProp = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -slideDistance);
                break;
            case 2: // right
                slideProp = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, slideDistance);
                break;
            case 1: // top
                slideProp = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -slideDistance);
                break;
            case 3: // bottom
                slideProp = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, slideDistance);
                break;
            default:
                slideProp = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, slideDistance);
        }

        ObjectAnimator anim = includeFade
            ? ObjectAnimator.ofPropertyValuesHolder(modal, slideProp, PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0))
            : ObjectAnimator.ofPropertyValuesHolder(modal, slideProp);

        anim.setDuration(duration);
        anim.setInterpolator(new EaseInInterpolator());
        return anim;
    }

    /**
     * Any anchor other than 4 is returned as given. A view with zero width or height, such as one
     * not yet laid out, falls back to left (0).
     */
    public static int resolveEdge(View modal, int anchor) {
        if (anchor != 4) return anchor;
        Point screen = ViewUtils2.getUsableScreenSize();
        if (modal.getWidth() <= 0 || modal.getHeight() <= 0)
            return 0;
        // Slides vertically only when the view leaves less free space horizontally than
        // vertically. It then takes the edge of the screen half its top lies in. For example, on
        // a 1080x1920 screen a 1000x400 view has 80 px free across and 1520 px free vertically, so
        // it slides vertically, from the top or the bottom.
        if (((screen.x - modal.getWidth()) < (screen.y - modal.getHeight())))
            return modal.getY() > (screen.y / 2) ? 3 : 1;
        // This is reached when the horizontal free space is at least the vertical free space. For
        // example, a 200x1800 view on a 1080x1920 screen has 880 px free across and 120 px
        // vertically, so it slides from the left.
        return 0;  // left
    }

    /**
     * v must be an EdgeAwareView, as the cast requires. The view's edge maps to the opposite side:
     * LEFT gives right (2), TOP gives bottom (3), BOTTOM gives top (1) and any other edge gives
     * left (0). A null edge returns 4 unchanged, which the slide builders handle in their default
     * branch.
     */
    public static int resolveDirection(View v, int anchor) {
        if (anchor != 4) return anchor;
        EdgeViews.Edge edge = ((EdgeViews.EdgeAwareView) v).getEdge();
        if (edge == null) return anchor;
        switch (edge) {
            case LEFT:   return 2;
            case TOP:    return 3;
            case BOTTOM: return 1;
            default:     return 0;
        }
    }
}
