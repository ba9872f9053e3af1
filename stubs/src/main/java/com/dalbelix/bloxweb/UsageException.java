// Replacement for the maker's web-client library (UsageException), written from the project's calls.
package com.dalbelix.bloxweb;

public class UsageException extends RuntimeException {
  public UsageException(String message) {
    super(message);
  }
}
