// Replacement for the maker's web-client library (GlobalConfig), written from the project's calls.
package com.dalbelix.bloxweb;

public class GlobalConfig {
  /** Read from the environment variable LB_LOG_CONNECTBLOX ("true", "yes" or "1" turns it on). */
  public static boolean getLogConnectBlox() {
    return URIUtils.getBooleanDefaultFalse(System.getenv("LB_LOG_CONNECTBLOX"));
  }
}
