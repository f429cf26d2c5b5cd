/*
 * Declares an empty final utility class with no fields or methods.
 */
package app.promo;

final public class UiUtils {

}
