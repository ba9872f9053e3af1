/*
 * Lazily builds one S3 client from the client configuration loaded through LbWebUtils, with two
 * thread pools and an optional key provider. getS3Client loads the config once and copies chunk
 * size, thread limits and key settings into fields. It then sizes the pools from those limits and
 * hands them to the client. cleanup shuts the client down and drops it and the pools so the next
 * call builds new ones. The loaded config and key provider stay cached.
 */
package com.dalbelix.workflow.util;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.s3lib.DirectoryKeyProvider;
import com.dalbelix.s3lib.KeyProvider;
import com.dalbelix.s3lib.S3Client;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * Utility class for connecting to the S3 and loading information from the web
 * client config.
 */
public class S3Utils {
  /**
   * A null or empty value selects the profile "s3:default" in getS3Client.
   */
  private String _s3Config = null;

  private ListeningExecutorService _s3HttpExecutor = null;

  private ListeningScheduledExecutorService _executor = null;

  private Config _config = null;
  private long _chunkSize;
  private int _maxThreadsS3;
  private int _maxThreads;
  private String _keyDir;
  private String _keyName;
  private KeyProvider _keyProvider = null;

  private S3Client _s3Client = null;
  private Logger _logger = null;

  public S3Utils(String s3Config, Logger logger) {
    _s3Config = s3Config;
    _logger = logger;
  }

  public synchronized void cleanup() {
    if (null != _s3Client) {
      _s3Client.shutdown();
    }
    _s3Client = null;
    _s3HttpExecutor = null;
    _executor = null;
  }

  /**
   * Returns the s3 client.
   */
  synchronized S3Client getS3Client() throws CloudStoreException {
    if (null != _s3Client) {
      return _s3Client;
    }

    String profileName = "s3:default";
    if (!StringUtils.isEmpty(_s3Config)) {
      profileName = _s3Config;
    }

    // Throws CloudStoreException when no client config exists; on success it sets the size and key
    // fields used below.
    Config config = loadS3Config();
    if (null == _config) {
      return null;
    }

    if (null == _s3HttpExecutor) {
      // Sizes come from s3_max_concurrent and batch_max_concurrent, each 1 when unset.
      _s3HttpExecutor = MoreExecutors.listeningDecorator(Executors
          .newFixedThreadPool(_maxThreadsS3));
    }
    if (null == _executor) {
      _executor = MoreExecutors.listeningDecorator(Executors
          .newScheduledThreadPool(_maxThreads));
    }
    _s3Client =
        new S3Client(ClientConfigUtils.getAWSCredentials(config, profileName,
            _logger), _s3HttpExecutor, _executor, _chunkSize, getKeyProvider());
    return _s3Client;
  }

  /**
   * Null before the config is loaded or when keyname is unset.
   */
  String getKeyName() {
    return _keyName;
  }

  /**
   * Returns the S3 configuration. Initialize if necessary.
   */
  private Config loadS3Config() throws CloudStoreException {
    if (null != _config) {
      return _config;
    }
    _config = LbWebUtils.loadConfig(_logger);
    if (null == _config) {
      throw new CloudStoreException(
          "Could not find an lb-web-client.config file with S3/GCS configuration information");
    }
    // Runs only on the first successful load, so these fields keep their values across cleanup.
    initConfigParams(_config);
    return _config;
  }

  private void initConfigParams(Config config) {
    _chunkSize = LbWebUtils.getS3ChunkSize(config);
    _maxThreads = LbWebUtils.getMaxBatchThreads(config);
    _maxThreadsS3 = LbWebUtils.getMaxS3Threads(config);
    _keyDir = LbWebUtils.getKeyDir(config);
    _keyName = LbWebUtils.getKeyName(config);
  }

  private KeyProvider getKeyProvider() {
    if (null != _keyProvider) {
      return _keyProvider;
    }
    // When keydir is unset or missing, nothing is cached, so each call checks again and the client
    // gets null.
    if (_keyDir != null) {
      File keyDir = new File(_keyDir);
      if (keyDir.exists()) {
        _keyProvider = new DirectoryKeyProvider(keyDir);
      }
    }
    return _keyProvider;
  }
}
