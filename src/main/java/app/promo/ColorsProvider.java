package app.promo;

/**
 * Another name of the power-mode colours; they are {@link UiDefaults}'s.
 */
public class ColorsProvider extends UiDefaults {
}
