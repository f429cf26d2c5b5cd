/*
 * Single no-argument callback, onComplete, used to signal that some work has finished.
 */
package app.promo;

public interface CompletionListener {
    void onComplete();
}
