/*
 * Holds three int constants assigned in a static initializer, increasing from first to third but
 * not consecutive.
 */
package app.res.ids;

public final class ViewIds {
    public static final int VIEW_FIRST;
    public static final int VIEW_SECOND;
    public static final int VIEW_THIRD;

    static {
        VIEW_SECOND = 2131296303;
        VIEW_FIRST = 2131296258;
        VIEW_THIRD = 2131296315;
    }
}
