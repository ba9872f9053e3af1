// Replacement for the maker's logging library (SystemDLogger): a Logger handing on to log4j 1.x.
package com.dalbelix.common.logging;

public class SystemDLogger implements Logger {
  private final org.apache.log4j.Logger log;

  private SystemDLogger(String name) {
    log = org.apache.log4j.Logger.getLogger(name);
  }

  public static Logger getLogger(String name) {
    return new SystemDLogger(name);
  }

  public void info(String msg) { log.info(msg); }
  public void warn(String msg) { log.warn(msg); }
  public void error(String msg) { log.error(msg); }
  public void debug(String msg) { log.debug(msg); }
}
