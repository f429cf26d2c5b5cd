/*
 * Packs a text range's start and end into one long, and clamps ranges. packRange checks that both
 * offsets are non-negative, packs them and hands the long to TextRange.create, while packCollapsed
 * builds an empty range at a single offset. coerceRange clamps both ends into the given bounds and
 * returns the input unchanged when neither end moved.
 */
package app.text;

import kotlin.ranges.RangesKt;

public final class TextRangeCodec {
    public static final long packCollapsed(int offset) {
        return packRange(offset, offset);
    }

    public static final long packRange(int start, int end) {
        long packChecked = packChecked(start, end);
        return TextRange.create(packChecked);
    }

    public static final long coerceRange(long range, int minimumValue, int maximumValue) {
        int coercedStart = RangesKt.coerceIn(TextRange.getStart(range), minimumValue, maximumValue);
        int coercedEnd = RangesKt.coerceIn(TextRange.getEnd(range), minimumValue, maximumValue);
        return coercedStart == TextRange.getStart(range) && coercedEnd == TextRange.getEnd(range) ? range : packRange(coercedStart, coercedEnd);
    }

    // Packs start into the upper and end into the lower 32 bits.
    private static final long packChecked(int start, int end) {
        boolean startValid = start >= 0;
        if (!startValid) {
            throw new IllegalArgumentException(("start cannot be negative. [start: " + start + ", end: " + end + ']').toString());
        } else if ((end >= 0 ? 1 : 0) == 0) {
            throw new IllegalArgumentException(("end cannot be negative. [start: " + start + ", end: " + end + ']').toString());
        } else {
            // For example, start 2 and end 5 give 0x0000000200000005.
            return (long) end & 4294967295L | ((long) start << 32);
        }
    }
}
