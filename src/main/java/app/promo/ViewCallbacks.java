/*
 * Callbacks for a view being shown, dismissed, hidden or clicked.
 */
package app.promo;

public interface ViewCallbacks {
    void onShow3();

    void onDismiss2();

    void onHide2();

    void onClick2();
}
