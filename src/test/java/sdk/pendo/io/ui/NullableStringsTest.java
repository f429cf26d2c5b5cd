package sdk.pendo.io.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;

public class NullableStringsTest {

    @Test
    public void whenNullOrBlankRunsOnlyForNullOrBlankStrings() {
        List<String> seen = new ArrayList<>();
        for (String value : new String[] {null, " ", "text"}) {
            NullableStringsKt.whenNullOrBlank(value, s -> {
                seen.add(String.valueOf(s));
                return Unit.INSTANCE;
            });
        }
        assertEquals(List.of("null", " "), seen);
    }
}
