package com.dalbelix.workflow.task;

import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.workflow.Driver;
import com.dalbelix.workflow.util.CloudStoreUtils;
import com.dalbelix.workflow.util.LbWebUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Common context of a task: its names, handles, logging and setup.
 */
public interface TaskContext {

  /**
   * Interface fields are implicitly static and final and are shared by all tasks. The AbstractTask
   * cache loaders log through this logger.
   */
  static final Logger contextLogger = SystemDLogger.getLogger("TaskContext");
  /**
   * Unbounded pool: threads are created on demand and reused, and threads idle for sixty seconds
   * are discarded.
   */
  static final ExecutorService executor = Executors.newCachedThreadPool();

  // Names, these account as read-only inputs.
  public String id();
  public String workspace();
  public String description();

  // Handles.
  public Driver driver();
  public Set<String> requiredOutputs();
  public Set<String> optionalOutputs();

  /**
   * Get a CloudStoreUtils that wraps an S3 and GCS instances with the
   * respective provided credentials.  Note that this method reuses
   * instances if they are already loaded for the given credentials.
   *
   * @param s3CredentialsFile The path to the s3 credentials properties file
   * @param gsCredentialsFile The path to the gs credentials properties file
   * @return A CloudStoreUtils instance that wraps an S3 and GCS instances
   */
  public CloudStoreUtils getCloudStoreUtils(String s3CredentialsFile, String gsCredentialsFile);

  // Logging.

  public Logger logger();

  // Setup.

  public void setup(String id, String workspace, String description,
    Driver driver, Map<String, Set<String>> config,
    Set<String> requiredOutputs, Set<String> optionalOutputs);

  // Default local utilities, computed from the unique information above.

  /** Client config loaded through LbWebUtils. */
  default public Config clientConfig() { return LbWebUtils.loadConfig(logger()); }

  /**
   * e.g. workspace "ws" and id "t1" give "ws:t1".
   */
  default public String globalId() { return computeGlobalId(workspace(), id()); }

  default public String className() { return this.getClass().getSimpleName(); }

  default public String ref() {
    // e.g. description "Load data" and id "t1" give 'Load data' (t1).
    return "'" + description() + "' (" + id() + ")";
  }

  /** Qualifies the id with the workspace, unless the workspace is empty. */
  public static String computeGlobalId(String workspace, String id) {
    // A null workspace throws NullPointerException. e.g. ("", "t1") gives "t1".
    if (workspace.isEmpty()) {
      return id;
    } else {
      return workspace + ":" + id;
    }
  }

  /** All task instances are expected to use this executor for async work. */
  public static <T> CompletableFuture<T> submit(Supplier<T> f) {
    // Takes a Supplier, so unlike AbstractTask.submit there are no checked exceptions to wrap.
    return CompletableFuture.supplyAsync(f, executor);
  }
}
