// Replacement for the maker's web-client library (URIUtils), written from the project's calls.
package com.dalbelix.bloxweb;

public class URIUtils {
  /** True for "true", "yes" or "1" (any case); false otherwise, null included. */
  public static boolean getBooleanDefaultFalse(String s) {
    return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.trim().equals("1"));
  }
}
