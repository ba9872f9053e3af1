// Replacement for the maker's config library (Configurations): finds a `key = value` file in
// $LB_DEPLOYMENT_HOME/config/, then $LB_WORKFLOW_HOME/stubs/config/, and reads it as a Config.
package com.dalbelix.common.config;

import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.ConfigLocator;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.File;
import java.util.Optional;

public class Configurations {
  public static Optional<Configuration> loadConfiguration(String fileName) {
    File f = ConfigLocator.getDeploymentConfigFile(fileName, SystemDLogger.getLogger("Configurations"));
    String home = System.getenv("LB_WORKFLOW_HOME");
    if (f == null && home != null) {
      f = new File(new File(home, "stubs/config"), fileName);
    }
    return f != null && f.isFile() ? Optional.of(new Configuration(new Config(f))) : Optional.empty();
  }
}
