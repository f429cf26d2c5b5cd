package abbi.io.abbisdk;

/**
 * Another name the SDK logs through; the logging itself is {@link Logger}'s.
 */
public class SdkLogger extends Logger {

  /**
   * Forwards to info, so these messages log at info level.
   */
  public static void log(String msg) {
    info(msg);
  }
}
