package comparison;

import java.util.Comparator;

/**
 * Each method forwards its arguments unchanged. maxOf and minOf take a first value plus any number
 * more, so at least one value is always compared.
 */
public final class ComparisonsKt extends ComparisonsKt__ComparisonsKtNIO {
    public static int compareValues(Comparable a, Comparable b) {
        return ComparisonsHelper.compareValues(a, b);
    }

    public static Comparator naturalOrder() {
        return ComparisonsHelper.naturalOrder();
    }

    public static float maxOf(float a, float... floatArray) {
        return FloatComparisons.maxOf(a, floatArray);
    }

    public static float minOf(float a, float... floatArray) {
        return FloatComparisons.minOf(a, floatArray);
    }
}
