/*
 * Checks how a text range is packed into one long and the helpers built on it. The tests cover
 * start and end placement, rejection of negative offsets, clamping, slicing styled ranges to a
 * window with offsets rebased to its start, and the overlap rule for empty ranges.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TextRangeCodecTest {

    @Test
    public void packsStartHighAndEndLow() {
        long range = TextRangeCodec.packRange(3, 7);

        // For 3 and 7 the long is 0x0000000300000007, and a collapsed range is the same as start
        // equal to end.
        assertEquals((3L << 32) | 7L, range);
        assertEquals(TextRangeCodec.packRange(5, 5), TextRangeCodec.packCollapsed(5));
    }

    @Test
    public void negativeValuesThrow() {
        assertThrows(IllegalArgumentException.class, () -> TextRangeCodec.packRange(-1, 4));
        assertThrows(IllegalArgumentException.class, () -> TextRangeCodec.packRange(4, -1));
    }

    @Test
    public void coerceRangeClampsBothEnds() {
        long range = TextRangeCodec.packRange(2, 20);

        // Clamping 2..20 into 5..10 moves each end on its own, and a range already inside 0..30
        // comes back unchanged.
        assertEquals(TextRangeCodec.packRange(5, 10), TextRangeCodec.coerceRange(range, 5, 10));
        assertEquals(range, TextRangeCodec.coerceRange(range, 0, 30));
    }

    @Test
    public void sliceKeepsOverlappingRangesShifted() {
        List<StyledRange.RangeItem<String>> ranges = Arrays.asList(
                new StyledRange.RangeItem<>("bold", 0, 4, SpanKind.Span),
                new StyledRange.RangeItem<>("link", 6, 9, SpanKind.Url),
                new StyledRange.RangeItem<>("far", 12, 15, SpanKind.Span));

        // Window 2..8: bold 0..4 is cut to 2..4 and shifted to 0..2, link 6..9 is cut to 6..8 and
        // becomes 4..6 while keeping Url, and far 12..15 lies outside and is dropped.
        List<StyledRange.RangeItem<String>> sliced = TextRangeUtils.sliceRanges(ranges, 2, 8);

        assertEquals(2, sliced.size());
        assertEquals("bold", sliced.get(0).getValue());
        assertEquals(0, sliced.get(0).getStart());
        assertEquals(2, sliced.get(0).getEnd());
        assertEquals(SpanKind.Url, sliced.get(1).getKind());
        assertEquals(4, sliced.get(1).getStart());
        assertEquals(6, sliced.get(1).getEnd());
    }

    @Test
    public void emptyRangesOverlapOnlyWhereContained() {
        // An empty range counts when it sits at 0 or 2 inside 0..5, but not at 5, the end, and
        // 5..8 only touches 0..5.
        assertTrue(TextRangeUtils.overlaps(2, 2, 0, 5));
        assertTrue(TextRangeUtils.overlaps(0, 5, 0, 0));
        assertFalse(TextRangeUtils.overlaps(0, 5, 5, 5));
        assertFalse(TextRangeUtils.overlaps(0, 5, 5, 8));
        // A window whose start is after its end is rejected even for an empty list.
        assertThrows(IllegalArgumentException.class, () -> TextRangeUtils.sliceRanges(Arrays.asList(), 4, 2));
    }
}
