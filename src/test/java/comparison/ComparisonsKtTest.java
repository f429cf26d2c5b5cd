/*
 * Covers the comparison helpers: null sorts before any value, naturalOrder serves as a List.sort
 * comparator, and maxOf and minOf count their first argument.
 */
package comparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ComparisonsKtTest {

    @Test
    public void comparesWithNullFirst() {
        assertTrue(ComparisonsKt.compareValues(null, "a") < 0);
        assertTrue(ComparisonsKt.compareValues("b", "a") > 0);
        assertEquals(0, ComparisonsKt.compareValues(null, null));

        List<String> names = new ArrayList<>(Arrays.asList("c", "a", "b"));
        names.sort(ComparisonsKt.naturalOrder());
        assertEquals(Arrays.asList("a", "b", "c"), names);
    }

    @Test
    public void maxAndMinTakeTheFirstValueToo() {
        // The extreme is the first argument in both calls, so skipping it would give 3 and 1; with
        // a single argument, that argument is returned.
        assertEquals(9f, ComparisonsKt.maxOf(9f, 1f, 3f), 0f);
        assertEquals(-2f, ComparisonsKt.minOf(-2f, 1f, 3f), 0f);
        assertEquals(4f, ComparisonsKt.maxOf(4f), 0f);
    }
}
