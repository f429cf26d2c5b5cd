/*
 * Reports the count stored under "yes" or "no" in a step's next-step map, chosen by positive, and
 * returns -1 when the map or that key is missing.
 */
package app.promo;

import abbi.io.abbisdk.Step;

public class OptionCounter implements CountProvider {
    public boolean positive;
    public Step question;

    public OptionCounter(Step question, boolean positive) {
        this.positive = positive;
        this.question = question;
    }

    @Override
    public int getCount() {
        if (question.getNextStepMap() != null) {
            Integer count = question.getNextStepMap().get((positive?"yes":"no"));
            return count !=null? count : -1;
        } else {
            return -1;
        }
    }
}
