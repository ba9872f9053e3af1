// Replacement for the maker's web-client library (HandlerUtils), written from the project's calls.
package com.dalbelix.bloxweb;

import com.dalbelix.common.logging.Logger;

public class HandlerUtils {
  public static void logMessage(Logger logger, String header, String body) {
    logger.info(header + "\n" + body);
  }
}
