/*
 * Builds layered configurations from the web client's global and deployment files and the workflow
 * driver's files, and reads a few settings with fixed fallbacks. loadConfig caches the client
 * configuration in a shared static field. loadDriverConfig stacks driver files on top of that
 * cached result, each new Config wrapping the previous one. The getters only read keys, so they
 * accept a Config from either loader.
 */
package com.dalbelix.workflow.util;

import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.ConfigLocator;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.s3lib.Utils;

import java.io.File;

/**
 * Utilities related to common configuration files shared between lb-web-client
 * and lb-workflow.
 */
public class LbWebUtils {
  /**
   * Stays null until a client config file is found, so calls made while no file exists search
   * again each time.
   */
  private static Config webClientConfig = null;

  /**
   * Reads the lb-web-client.config file and chains to the global lb-web-client
   * configuration (if specified).
   */
  public synchronized static Config loadConfig(Logger logger) {
    // Synchronized, so concurrent first calls build one instance and later calls return that same
    // object.
    if (webClientConfig == null) {
      Config globalConfig = null;
      File defaultConfigFile = ClientConfigUtils.getDefaultConfigFile();
      if (null != defaultConfigFile) {
        globalConfig = new Config(defaultConfigFile);
      }

      File deploymentConfig = ClientConfigUtils.getDeploymentConfigFile(logger);
      if (null == deploymentConfig) {
        // With no deployment file the global config is used directly, even when it is null.
        webClientConfig = globalConfig;
      } else {
        webClientConfig = new Config(deploymentConfig, globalConfig);
      }
    }
    return webClientConfig;
  }

  /**
   * Loads the lb-workflow-driver configuration file.
   */
  public static Config loadDriverConfig(Logger logger) {
    return loadDriverConfig(logger, null);
  }

  /**
   * Loads the lb-workflow-driver configuration file.
   */
  public static Config loadDriverConfig(Logger logger, String configFile) {
    Config baseConfig = loadConfig(logger);

    // Load the defaults from $LB_WORKFLOW_HOME/config/lb-workflow-driver.config
    String lbWorkflowHome = System.getenv("LB_WORKFLOW_HOME");

    // Checked before the path is built, so a missing variable fails with a usage error.
    if (lbWorkflowHome == null) {
      throw new UsageException("LB_WORKFLOW_HOME environment variable is " +
                               "not defined");
    }

    File lbWorkflowConfig = new File(new File(lbWorkflowHome, "config"),
                                     "lb-workflow-driver.config");

    if (!lbWorkflowConfig.exists()) {
      throw new UsageException("default configuration file does not exist: " +
                               lbWorkflowConfig.getPath());
    }

    // Layer order, bottom to top: client config, driver defaults, deployment driver file, caller's
    // file.
    Config driverConfig = new Config(lbWorkflowConfig, baseConfig);

    // Now load the deployment config if it exists.
    lbWorkflowConfig = ConfigLocator.getDeploymentConfigFile(
        "lb-workflow-driver.config", logger);
    if (lbWorkflowConfig != null) {
      driverConfig = new Config(lbWorkflowConfig, driverConfig);
    }

    // Now add overrides to the config via a passed in file.
    if (configFile != null) {
      // The caller's file gets no existence check, unlike the default file above.
      driverConfig = new Config(new File(configFile), driverConfig);
    }

    return driverConfig;
  }

  public static long getS3ChunkSize(Config config) {
    if (config.contains("s3_chunk_size")) {
      // Keys are read only when present, so an absent key falls back instead of raising.
      return config.getIntError("s3_chunk_size");
    }
    return Utils.getDefaultChunkSize();
  }

  public static int getMaxBatchThreads(Config config) {
    if (config.contains("batch_max_concurrent")) {
      return config.getIntError("batch_max_concurrent");
    }
    // The batch, S3 and GS thread limits each default to one thread when unset.
    return 1;
  }

  public static int getMaxS3Threads(Config config) {
    if (config.contains("s3_max_concurrent")) {
      return config.getIntError("s3_max_concurrent");
    }
    return 1;
  }

  public static int getMaxGSThreads(Config config) {
    if (config.contains("gs_max_concurrent")) {
      return config.getIntError("gs_max_concurrent");
    }
    return 1;
  }

  public static String getKeyDir(Config config) {
    if (config.contains("keydir")) {
      return config.getStringError("keydir");
    }
    // Null means no key directory, so S3Utils builds no key provider.
    return null;
  }

  public static String getKeyName(Config config) {
    if (config.contains("keyname")) {
      return config.getStringError("keyname");
    }
    return null;
  }

}
