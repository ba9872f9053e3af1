// Replacement for the maker's web-client library (LogUtils): sets up the log4j 1.x root logger.
package com.dalbelix.bloxweb;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogUtils {
  /** Root logger to stderr, timestamps in timeZone; systemd adds its own, so none then. */
  public static void setUpRootLogger(String timeZone, boolean debug, boolean systemd) {
    String pattern = systemd ? "%-5p %c - %m%n"
                             : "%d{yyyy-MM-dd HH:mm:ss,SSS}{" + timeZone + "} %-5p %c - %m%n";
    Logger root = Logger.getRootLogger();
    root.removeAllAppenders();
    root.addAppender(new ConsoleAppender(new EnhancedPatternLayout(pattern), ConsoleAppender.SYSTEM_ERR));
    root.setLevel(debug ? Level.DEBUG : Level.INFO);
  }
}
