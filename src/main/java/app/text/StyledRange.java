package app.text;

import java.util.Collections;
import java.util.List;

/**
 * A text with its span and paragraph ranges.
 */
public final class StyledRange {
    private final String text;
    private final List<RangeItem<?>> spanRanges;
    private final List<RangeItem<?>> paragraphRanges;

    // Bits 2 and 4 of mask mean the span or the paragraph ranges were not given: they are then empty.
    StyledRange(String text, List<RangeItem<?>> spanRanges, List<RangeItem<?>> paragraphRanges, int mask, Object marker) {
        this.text = text;
        // When the bit is set the given list is ignored, even if it is not null.
        this.spanRanges = (mask & 2) != 0 ? Collections.<RangeItem<?>>emptyList() : spanRanges;
        this.paragraphRanges = (mask & 4) != 0 ? Collections.<RangeItem<?>>emptyList() : paragraphRanges;
    }

    /**
     * A value over the text from start to end, of the given kind.
     */
    public static final class RangeItem<T> {
        private final T value;
        private final int start;
        private final int end;
        private final SpanKind kind;

        /**
         * Nothing checks that start <= end or that either one fits the text.
         */
        public RangeItem(T value, int start, int end, SpanKind kind) {
            this.value = value;
            this.start = start;
            this.end = end;
            this.kind = kind;
        }

        public T getValue() {
            return value;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public SpanKind getKind() {
            return kind;
        }
    }
}
