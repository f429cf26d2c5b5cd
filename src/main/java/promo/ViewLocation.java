package promo;

import app.promo.ViewUtils2;

/**
 * The name some callers reach the view helpers through: {@link ViewUtils2}.
 */
public class ViewLocation extends ViewUtils2 {
}
