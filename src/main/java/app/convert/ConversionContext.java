package app.convert;

/**
 * The context a value is converted in by {@link Converter#toSaveable}.
 */
public interface ConversionContext {
}
