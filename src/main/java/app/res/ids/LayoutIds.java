/*
 * Holds one int constant, assigned in a static initializer.
 */
package app.res.ids;

public final class LayoutIds {
    public static final int LAYOUT_MAIN;

    static {
        LAYOUT_MAIN = 2131623936;
    }
}
