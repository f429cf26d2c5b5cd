package app.promo;

/**
 * Another name of the power-mode colours; they are {@link Constants4}'s.
 */
public class ColorsProvider extends Constants4 {
}
