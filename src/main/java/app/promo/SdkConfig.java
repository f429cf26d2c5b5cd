package app.promo;

/**
 * Another name of the flow-state holder and the highlight colour; they are
 * {@link FlowStateHolder}'s and {@link UiDefaults}'s.
 */
public class SdkConfig extends FlowStateHolder {
    public static String highlightColor = UiDefaults.highlightColor;
}
