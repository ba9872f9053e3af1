/*
 * Logging helpers that prefix every message with ref(), the quoted description followed by the id
 * in parentheses. critical adds a [CRITICAL] tag at error level, and fail logs an error and then
 * returns a RuntimeException, which the caller must throw.
 */
package com.dalbelix.workflow.task;

public interface TaskLogging extends TaskContext {

  default public void critical(String message) {
    logger().error("[CRITICAL] " + ref() + ": " + message);
  }

  default public void error(String message) {
    logger().error(ref() + ": " + message);
  }

  default public void warn(String message) {
    logger().warn(ref() + ": " + message);
  }

  default public void info(String message) {
    logger().info(ref() + ": " + message);
  }

  default public void debug(String message) {
    logger().debug(ref() + ": " + message);
  }

  default public RuntimeException fail(String message) {
    error(message);
    return new RuntimeException(message);
  }

  default public RuntimeException fail(String message, Throwable cause) {
    error(message);
    return new RuntimeException(message, cause);
  }

}
