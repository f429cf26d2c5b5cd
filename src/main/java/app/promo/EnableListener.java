/*
 * Callback contract for receiving an enabled or disabled flag.
 */
package app.promo;

public interface EnableListener {
    void setIsEnabled(boolean flag);
}
