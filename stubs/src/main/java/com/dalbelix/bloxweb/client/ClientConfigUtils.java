// Replacement for the maker's web-client library (ClientConfigUtils), written from the project's
// calls: where lb-web-client.config lives, credentials from its sections, and TCP transports.
package com.dalbelix.bloxweb.client;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.ConfigLocator;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.common.logging.Logger;

import java.io.File;

public class ClientConfigUtils {
  /** $LB_WEB_CLIENT_CONFIG, else $LB_WORKFLOW_HOME/stubs/config/lb-web-client.config; null if absent. */
  public static File getDefaultConfigFile() {
    String named = System.getenv("LB_WEB_CLIENT_CONFIG");
    String home = System.getenv("LB_WORKFLOW_HOME");
    File f = named != null ? new File(named)
        : home != null ? new File(home, "stubs/config/lb-web-client.config") : null;
    return f != null && f.exists() ? f : null;
  }

  /** $LB_DEPLOYMENT_HOME/config/lb-web-client.config; null if absent. */
  public static File getDeploymentConfigFile(Logger logger) {
    return ConfigLocator.getDeploymentConfigFile("lb-web-client.config", logger);
  }

  /** Keys access_key and secret_key of the section (empty when the section or a key is absent). */
  public static AWSCredentialsProvider getAWSCredentials(Config config, String section, Logger logger) {
    if (config == null || !config.hasSection(section)) {
      logger.warn("No [" + section + "] section in the web client configuration; using empty credentials");
      return credentials("", "");
    }
    return getAWSCredentials(config.getSection(section));
  }

  public static AWSCredentialsProvider getAWSCredentials(ConfigMap section) {
    return credentials(section.getString("access_key", ""), section.getString("secret_key", ""));
  }

  public static AWSCredentialsProvider getGCSXMLCredentials(Config config, String section, Logger logger) {
    return getAWSCredentials(config, section, logger);
  }

  private static AWSCredentialsProvider credentials(String accessKey, String secretKey) {
    return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
  }

  public static void configureTCPThreadPool(int maxThreads) {
    TCPTransport._sharedPool.setMaxThreads(maxThreads);
  }

  public static TCPTransport getTCPTransport(Batch.TCPTransportConfig config) {
    return new TCPTransport(config.getTimeout(), config.getIdleTimeout(),
                            config.getMaxConnectionsPerAddress());
  }

  public static TCPTransport getTCPTransport() {
    return Transports.tcp();
  }
}
