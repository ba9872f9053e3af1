// Replacement for the maker's logging library (Logger), written from the project's calls.
package com.dalbelix.common.logging;

public interface Logger {
  void info(String msg);
  void warn(String msg);
  void error(String msg);
  void debug(String msg);
}
