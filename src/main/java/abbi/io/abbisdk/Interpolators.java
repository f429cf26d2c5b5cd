package abbi.io.abbisdk;

/**
 * The ease interpolators under the names the overlays use.
 */
public class Interpolators {

    /**
     * Both classes add nothing and only re-export the animation base classes in this package.
     */
    public static class EaseInInterpolator extends animation.EaseInInterpolator {
    }

    public static class EaseOutInterpolator extends animation.EaseOutInterpolator {
    }
}
