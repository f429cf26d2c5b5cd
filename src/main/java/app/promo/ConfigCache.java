package app.promo;

/**
 * Another name of the JSON key store; the store is {@link LocalStorage}.
 */
public class ConfigCache extends LocalStorage {
}
