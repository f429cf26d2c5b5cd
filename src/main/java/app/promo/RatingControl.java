/*
 * Contract for an integer rating input that reports changes through a RatingBar listener.
 */
package app.promo;

import android.widget.RatingBar;

public interface RatingControl {

    void setValue(int value);
    int getValue();
    void setListener(RatingBar.OnRatingBarChangeListener listener);
}
