/*
 * Declares one no-argument method, onDone, for implementers to supply as a notification hook.
 */
package app.promo;

public interface Callback {
    void onDone();
}
