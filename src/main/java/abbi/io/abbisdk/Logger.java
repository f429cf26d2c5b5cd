/*
 * Sends SDK log lines to LogCat and to a FileLogger, but only while the static enabled flag is
 * set. The level-named helpers all funnel into log. log tags each line with the first calling
 * class and method outside Logger, and the WithSource variants add the category to the tag.
 */
package abbi.io.abbisdk;

import android.util.Log;

import app.promo.LogEntry;

import java.io.File;

/**
 * Helper class for LogCat and file logging.
 */
public class Logger {

  /**
   * The tag is built by string concatenation, which uses the constant's name rather than label;
   * here the two are the same text.
   */
  public enum LogCategory {
    FIND_ELEMENT("FIND_ELEMENT"),
    NETWORK("NETWORK"),
    SEGMENTATION("SEGMENTATION"),

    SWT("SWT");

    public final String label;

    LogCategory(String label) {
      this.label = label;
    }

  }
  /**
   * While false, log, printIfEnabled and printStackTrace do nothing.
   */
  public static boolean enabled;
  public static FileLogger fileLogger = new FileLogger();
  private static final String ABBI_LOG_PREFIX = "WalkMeSDK: ";

  public static void log(String prefix, final int priority, final String msg, Object... replacements) {
    if (msg == null) {
      return;
    }
    if (enabled) {
      try {

        String logPrefix = prefix;
        String method = "noMethodFound() ";
        // The scan starts at index 2 and skips every Logger frame, so a call made through error is
        // tagged with the class and method that called error. If every frame belongs to Logger,
        // nothing is logged.
        final StackTraceElement[] st = Thread.currentThread().getStackTrace();
        if (st.length > 2) {
          StackTraceElement caller = null;
          for (int i = 2; i < st.length; ++i) {
            if (!st[i].getClassName().equals(Logger.class.getCanonicalName())) {
              caller = st[i];
              break;
            }
          }

          if (caller == null) {
            return;
          }

          logPrefix += caller.getClassName();
          method = caller.getMethodName() + "(): ";
        }

        // String.format runs only when replacements are given, so a message containing % with no
        // arguments is printed as is. A format error is caught below and reported with the raw
        // message.
        String finalMsg = method + msg;
        if (replacements != null && replacements.length > 0) {
          Log.println(priority, logPrefix, String.format(finalMsg, replacements));
        } else {
          Log.println(priority, logPrefix, finalMsg);
        }

        fileLogger.log(new LogEntry(priority, logPrefix + ": " + (replacements != null && replacements.length > 0 ? String.format(finalMsg, replacements) : finalMsg), System.currentTimeMillis()));
      } catch (Exception e) {
        Log.e(prefix, "Failed to show log.\npriority: " + priority + ".\nmsg: " + msg + ".\nerror: " + e.getMessage());
      }
    }
  }

  public static void debug(String msg, Object... replacements) {
    log(ABBI_LOG_PREFIX, Log.DEBUG, msg, replacements);
  }

  public static void debugWithSource(LogCategory category, String msg, Object... replacements) {
    log(ABBI_LOG_PREFIX + category + ": ", Log.DEBUG, msg, replacements);
  }

  public static void error(String msg, Object... replacements) {
    log(ABBI_LOG_PREFIX, Log.ERROR, msg, replacements);
  }

  public static void errorWithSource(LogCategory category, String msg, Object... replacements) {
    log(ABBI_LOG_PREFIX + category + ": ", Log.ERROR, msg, replacements);
  }

  /**
   * Clears the file log through the FileLogger rather than writing it out.
   */
  public static void flush() {
    fileLogger.clear();
  }

  public static void info(String msg, Object... replacements) {
    log(ABBI_LOG_PREFIX, Log.INFO, msg, replacements);
  }

  public static void infoWithSource(LogCategory category, String msg, Object... replacements) {
    log(ABBI_LOG_PREFIX + category + ": ", Log.INFO, msg, replacements);
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static File getLogFile() {
    return fileLogger.getLogFile();
  }
  public static void printIfEnabled(Exception ex) {
    if (enabled) {
      ex.printStackTrace();
    }
  }
  public static void printStackTrace(final Throwable ex1) {
    if (enabled) {
      ex1.printStackTrace();
    }
  }

  public static void verbose(String msg, Object... replacements) {
    log(ABBI_LOG_PREFIX, Log.VERBOSE, msg, replacements);
  }

  public static void verboseWithSource(LogCategory category, String msg, Object... replacements) {
    log(ABBI_LOG_PREFIX + category + ": ", Log.VERBOSE, msg, replacements);
  }

  public static void warn(String msg, Object... replacements) {
    log(ABBI_LOG_PREFIX, Log.WARN, msg, replacements);
  }
}
