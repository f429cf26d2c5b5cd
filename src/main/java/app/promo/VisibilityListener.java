/*
 * Callback contract for loading-state changes and show and hide notifications.
 */
package app.promo;

public interface VisibilityListener {
    void setLoading(boolean flag);
    void onShow2();
    void onHide();
}
