package app.promo;

/**
 * Another name of the flow-state holder and the highlight colour; they are
 * {@link FlowStateHolder}'s and {@link Constants4}'s.
 */
public class SdkConfig extends FlowStateHolder {
    public static String highlightColor = Constants4.highlightColor;
}
