package abbi.io.abbisdk;

/**
 * Another name the SDK logs through; the logging itself is {@link Logger}'s.
 */
public class WalkMeLog extends Logger {
}
