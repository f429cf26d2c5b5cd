package app.promo;

/**
 * The name most of the SDK reaches the view helpers through: {@link ViewUtils} and {@link promo.AppUtils}.
 */
public class ViewUtils2 extends ViewUtils {
}
