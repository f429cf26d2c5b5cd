/*
 * Thin static forwards to Kotlin's standard comparison helpers, so Java callers can compare
 * comparables that may be null, get a natural-order comparator, and take the largest or smallest
 * of one or more floats.
 */
package comparison;

import java.util.Comparator;

public final class ComparisonsKt {
    public static int compareValues(Comparable a, Comparable b) {
        return kotlin.comparisons.ComparisonsKt.compareValues(a, b);
    }

    public static Comparator naturalOrder() {
        return kotlin.comparisons.ComparisonsKt.naturalOrder();
    }

    public static float maxOf(float a, float... floatArray) {
        return kotlin.comparisons.ComparisonsKt.maxOf(a, floatArray);
    }

    public static float minOf(float a, float... floatArray) {
        return kotlin.comparisons.ComparisonsKt.minOf(a, floatArray);
    }
}
