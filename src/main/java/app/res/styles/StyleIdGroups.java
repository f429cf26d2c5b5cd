/*
 * Holds two position constants, 0 and 1, and two public arrays of three int values, each array in
 * ascending order.
 */
package app.res.styles;

public final class StyleIdGroups {
    public static final int POS_FIRST = 0;
    public static final int POS_SECOND = 1;

    public static final int[] IDS_GROUP_A = new int[] { 2130903217, 2130903527, 2130903528 };
    public static final int[] IDS_GROUP_B = new int[] { 2130903167, 2130903277, 2130903890 };
}
