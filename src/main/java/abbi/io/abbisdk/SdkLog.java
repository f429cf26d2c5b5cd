package abbi.io.abbisdk;

/**
 * The name most of the SDK logs through; the logging itself is {@link Logger}'s.
 */
public class SdkLog extends Logger {
}
