package animation;

import android.animation.TimeInterpolator;

/**
 * Starts fast and slows down towards the end (cubic ease-out).
 */
public class EaseOutInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        float t = input - 1;
        // Input 0.5 gives t = -0.5 and a result of 0.875. Input 0 maps to 0 and input 1 maps to 1.
        return t * t * t + 1;
    }
}
