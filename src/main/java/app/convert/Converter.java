package app.convert;

/**
 * Pairs a conversion into a saveable form with its reverse.
 */
public interface Converter<Original, Saveable> {
    /**
     * Restores the original value from its saveable form.
     */
    Original fromSaveable(Saveable save);

    /**
     * Converts the original value into its saveable form within the given context.
     */
    Saveable toSaveable(ConversionContext conversionContext, Original original);
}
