/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package com.dalbelix.workflow.util;

public class CloudStoreException extends Exception {
  public CloudStoreException(String message) {
    super(message);
  }
  
  public CloudStoreException(String message, Throwable e) {
    super(message, e);
  }
}
