package animation;

import android.animation.TimeInterpolator;

/**
 * Starts slowly and speeds up (cubic ease-in).
 */
public class EaseInInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        // Input 0.5 gives 0.125. Input 0 maps to 0 and input 1 maps to 1.
        return input * input * input;
    }
}
