/*
 * Holds four int constants assigned in a static initializer; taken from first to fourth, the
 * values increase by one.
 */
package app.res.ids;

public final class AttrIds {
    public static final int ATTR_FIRST;
    public static final int ATTR_FOURTH;
    public static final int ATTR_SECOND;
    public static final int ATTR_THIRD;

    static {
        ATTR_SECOND = 2130771998;
        ATTR_FIRST = 2130771997;
        ATTR_THIRD = 2130771999;
        ATTR_FOURTH = 2130772000;
    }
}
