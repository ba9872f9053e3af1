package com.dalbelix.workflow.task;

/**
 * A file or row does not satisfy its validation spec.
 */
public class ValidationException extends Exception {
  public ValidationException(String message) {
    super(message);
  }

  public ValidationException(String message, Throwable cause) {
    super(message, cause);
  }
}
