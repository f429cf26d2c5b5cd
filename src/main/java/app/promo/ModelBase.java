package app.promo;

/**
 * Base of the SDK's model and finder objects.
 */
public class ModelBase {
}
