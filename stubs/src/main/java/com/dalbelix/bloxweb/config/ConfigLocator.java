// Replacement for the maker's config library (ConfigLocator), written from the project's calls.
package com.dalbelix.bloxweb.config;

import com.dalbelix.common.logging.Logger;
import java.io.File;

public class ConfigLocator {
  /** $LB_DEPLOYMENT_HOME/config/fileName if it exists, else null. */
  public static File getDeploymentConfigFile(String fileName, Logger logger) {
    String home = System.getenv("LB_DEPLOYMENT_HOME");
    if (home == null) {
      return null;
    }
    File f = new File(new File(home, "config"), fileName);
    if (!f.isFile()) {
      logger.debug("no deployment config file " + f);
      return null;
    }
    return f;
  }
}
