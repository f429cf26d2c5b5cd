/*
 * Empty final class with no members or behavior.
 */
package app.promo;

public final class Placeholder {}
