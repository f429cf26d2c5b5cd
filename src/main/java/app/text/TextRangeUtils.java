/*
 * Selects the styled ranges that touch a window and rebases them onto it. clipRanges keeps each
 * item that overlaps [start, end], in list order, then clamps it to the window and shifts it so
 * the window's start becomes zero, keeping its value and kind. overlaps accepts a real
 * intersection or containment either way, so empty ranges can match at some boundaries.
 */
package app.text;

import java.util.ArrayList;
import java.util.List;

public final class TextRangeUtils {
    private static final StyledRange EMPTY;

    public static final List sliceRanges(List list, int start, int end) {
        return clipRanges(list, start, end);
    }

    // Whether [start, end] contains [innerStart, innerEnd]; when both end together, both or neither must be empty.
    public static final boolean containsRange(int start, int end, int innerStart, int innerEnd) {
        // For example, (0,5,5,5) is false because the inner range is empty but the outer is not,
        // while (0,5,2,5) is true.
        return start <= innerStart && innerEnd <= end && (end != innerEnd || innerStart == innerEnd == (start == end));
    }

    private static final <T> List<StyledRange.RangeItem<T>> clipRanges(List<? extends StyledRange.RangeItem<? extends T>> list, int start, int end) {
        if (!(start <= end)) {
            throw new IllegalArgumentException(("start (" + start + ") should be less than or equal to end (" + end + ")").toString());
        }
        List<StyledRange.RangeItem<? extends T>> overlapping = new ArrayList<>(list.size());
        int outIndex = 0;
        int index = 0;

        int size = list.size();
        while (index < size) {
            StyledRange.RangeItem<? extends T> item = list.get(index);
            if (overlaps(start, end, item.getStart(), item.getEnd())) {
                overlapping.add(item);
            }
            ++index;
        }
        List<StyledRange.RangeItem<T>> destination = new ArrayList<>(overlapping.size());
        while (outIndex < overlapping.size()) {
            StyledRange.RangeItem<? extends T> item = overlapping.get(outIndex);
            // For example, window [3,8] and item [1,5] give [0,2]: max(3,1)-3 and min(8,5)-3.
            destination.add(new StyledRange.RangeItem<>(item.getValue(), Math.max(start, item.getStart()) - start, Math.min(end, item.getEnd()) - start, item.getKind()));
            ++outIndex;
        }
        return destination;
    }

    public static final boolean overlaps(int start, int end, int otherStart, int otherEnd) {
        // For example, with window (3,8) the empty range (3,3) overlaps through containment, but
        // (8,8) does not, since it ends with the window while only one of the two is empty.
        return Math.max(start, otherStart) < Math.min(end, otherEnd) || containsRange(start, end, otherStart, otherEnd) || containsRange(otherStart, otherEnd, start, end);
    }

    static {
        EMPTY = new StyledRange("", null, null, 6, null);
    }
}
