/*
 * Holds three int constants assigned in a static initializer; the second is the smallest value and
 * the third the largest.
 */
package app.res.styles;

public final class ResourceIdsOne {
    public static final int ID_THIRD;
    public static final int ID_SECOND;
    public static final int ID_FIRST;

    static {
        ID_SECOND = 2131034163;
        ID_FIRST = 2131034168;
        ID_THIRD = 2131034173;
    }
}
