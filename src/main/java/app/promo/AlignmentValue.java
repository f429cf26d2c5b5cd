/*
 * Stores one alignment string, combining "horizontal" with a "left" or "right" set before or after
 * it into a single merged value.
 */
package app.promo;

import java.util.ArrayList;
import java.util.List;

public class AlignmentValue {

    public String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        if (this.value != null) {
            List<String> values = new ArrayList<>();
            values.add(this.value);
            values.add(value);

            // Order doesn't matter: "left" followed by "horizontal" also gives "left_horizontal".
            // The first set never merges because there is no earlier value.
            if (values.contains("horizontal") && values.contains("left")) {
                value = "left_horizontal";
            } else if (values.contains("horizontal") && values.contains("right")) {
                value = "right_horizontal";
            }
        }

        this.value = value;
    }
}
