/*
 * Lazily builds a single GCS client from the lb-web-client.config file and caches it until
 * cleanup. The first getGCSClient call loads the config, which also sets the thread counts, key
 * directory and key name. Only after that are the two thread pools sized and created, a key
 * provider chosen and credentials attached. getGCSClient and cleanup synchronize on the instance,
 * so the cached client and pools are not built twice at once. The loaded config outlives cleanup,
 * so a later call rebuilds only the client and pools.
 */
package com.dalbelix.workflow.util;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.s3lib.AmazonS3ClientForGCS;
import com.dalbelix.s3lib.DirectoryKeyProvider;
import com.dalbelix.s3lib.GCSClient;
import com.dalbelix.s3lib.GCSClientBuilder;
import com.dalbelix.s3lib.KeyProvider;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executors;

/**
 * Utilities for working with Google Cloud Storage files.
 * Wrapper over
 * {@link com.dalbelix.s3lib.Utils} and
 * {@link com.dalbelix.s3lib.GCSClient}.
 */
public class GCSUtils {

  private String _gsConfig = null;
  private ListeningExecutorService _gsHttpExecutor = null;
  private ListeningScheduledExecutorService _executor = null;
  private Config _config = null;
  /**
   * Both are zero until initConfigParams runs from loadGSConfig, so the pools can only be sized
   * after the config is loaded.
   */
  private int _maxThreadsGS;
  private int _maxThreads;
  /**
   * Both come from the config, so _keyName stays null until the first getGCSClient call has loaded
   * it.
   */
  private String _keyDir;
  private String _keyName;
  /**
   * Cached only once a key directory was found; otherwise it stays null.
   */
  private KeyProvider _keyProvider = null;
  private GCSClient _gsClient = null;
  private Logger _logger = null;

  /**
   * Constructor
   * 
   * @param gsConfig
   *   Google Cloud Storage Configuration name
   *
   * @param logger
   *   For error reporting
   */
  public GCSUtils(String gsConfig, Logger logger) {
    _gsConfig = gsConfig;
    _logger = logger;
  }

  /**
   * Drops the client and both pool references so the next getGCSClient call creates new ones;
   * _config and _keyProvider are kept.
   */
  public synchronized void cleanup() {
    if (null != _gsClient) {
      _gsClient.shutdown();
    }
    _gsClient = null;
    _gsHttpExecutor = null;
    _executor = null;
  }

  /**
   * Lazily creates the GCSClient from the lb-web-client.config settings.
   */
  synchronized GCSClient getGCSClient()
      throws CloudStoreException, IOException, GeneralSecurityException {
    if (null != _gsClient) {
      return _gsClient;
    }
    GCSClientBuilder builder = new GCSClientBuilder();
    // The section name falls back to gs:default when no config name was given.
    String gsConfigName = "gs:default";
    
    if (!StringUtils.isEmpty(_gsConfig)) {
      gsConfigName = _gsConfig;
    }
    // This must come before pool creation, because loading the config is what sets _maxThreadsGS
    // and _maxThreads.
    Config config = loadGSConfig();
    if (null == _config) {
      // No lb-web-client.config
      return null;
    }
    if (null == _gsHttpExecutor) {
      _gsHttpExecutor =
          MoreExecutors.listeningDecorator(Executors
              .newFixedThreadPool(_maxThreadsGS));
    }
    builder.setApiExecutor(_gsHttpExecutor);

    if (null == _executor) {
      _executor =
          MoreExecutors.listeningDecorator(Executors
              .newScheduledThreadPool(_maxThreads));
    }
    builder.setInternalExecutor(_executor);

    builder.setKeyProvider(getKeyProvider());
    
    AWSCredentialsProvider credentials =
        ClientConfigUtils.getGCSXMLCredentials(config, gsConfigName, _logger);
    builder.setInternalS3Client(new AmazonS3ClientForGCS(credentials));

    Section gsConfigSection = 
        getGSConfigSection(config, gsConfigName);
    String credentialsFileString = gsConfigSection.getString("google_application_credentials");
    // The credentials file is optional; without this key no credential file is set on the builder.
    if(credentialsFileString != null) {
    	File credentialsFile = new File(credentialsFileString);
    	builder.setCredentialFromFile(credentialsFile);
    }
    
    _gsClient = builder.createGCSClient();

    return _gsClient;
  }

  String getKeyName() {
    return _keyName;
  }

  private Config loadGSConfig() throws CloudStoreException {
    if (null != _config) {
      return _config;
    }
    // A missing config throws instead of being cached as null, so a later call tries loading it
    // again.
    _config = LbWebUtils.loadConfig(_logger);
    if (null == _config) {
      throw new CloudStoreException("Could not find an lb-web-client.config "
          + "file with GS configuration information");
    }
    initConfigParams(_config);
    return _config;
  }

  private Section getGSConfigSection(Config config, String gsConfigName)
      throws CloudStoreException {
    if (config.hasSection(gsConfigName)) {
      return config.getSection(gsConfigName);
    }
    throw new CloudStoreException("Could not find an lb-web-client.config "
        + "file with GS configuration information");
  }

  private void initConfigParams(Config config) {
    _maxThreads = LbWebUtils.getMaxBatchThreads(config);
    _maxThreadsGS = LbWebUtils.getMaxGSThreads(config);
    _keyDir = LbWebUtils.getKeyDir(config);
    _keyName = LbWebUtils.getKeyName(config);
  }

  /**
   * Returns null when no key directory is configured or it does not exist; nothing is cached then,
   * so the check repeats on the next call.
   */
  private KeyProvider getKeyProvider() {
    if (null != _keyProvider) {
      return _keyProvider;
    }

    // key dir. Key dir and key name would be null maybe for
    // non-encrypted keys.
    if (null != _keyDir) {
      File keyDir = new File(_keyDir);
      if (keyDir.exists()) {
        _keyProvider = new DirectoryKeyProvider(keyDir);
      }
    }

    return _keyProvider;
  }
}
