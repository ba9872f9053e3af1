package com.dalbelix.workflow.task;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.workflow.Driver;
import com.dalbelix.workflow.util.CloudStoreUtils;
import com.dalbelix.workflow.util.GCSUtils;
import com.dalbelix.workflow.util.S3Utils;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractTask implements Task {

  protected String id = null;
  protected String workspace = null;
  protected String description = null;
  protected Driver driver = null;
  protected Set<String> requiredOutputs = null;
  protected Set<String> optionalOutputs = null;

  // Caches for cloud store utils.
  // Guaranteed non-null. A missing config is indicated by Optional.empty().
  protected static final LoadingCache<Optional<String>,S3Utils> configToS3Utils =
      CacheBuilder.newBuilder()
          .removalListener(x -> ((S3Utils) x.getValue()).cleanup())
          .build(
            new CacheLoader<Optional<String>, S3Utils>() {
              // Guava caches reject null keys, so Optional.empty() stands for a missing
              // credentials path and is turned back into null here.
              public S3Utils load(Optional<String> s3Config) throws Exception {
                return new S3Utils(s3Config.orElse(null), contextLogger);
              }
            });
  /**
   * Built the same way as the S3 cache. Entries stay until cleanupState, and the removal listener
   * calls cleanup on each evicted value.
   */
  protected static LoadingCache<Optional<String>,GCSUtils> configToGSUtils =
      CacheBuilder.newBuilder()
          .removalListener(x -> ((GCSUtils) x.getValue()).cleanup())
          .build(
            new CacheLoader<Optional<String>, GCSUtils>() {
              public GCSUtils load(Optional<String> gsConfig) throws Exception {
                return new GCSUtils(gsConfig.orElse(null), contextLogger);
              }
            });

  // Invalidates all cached cloud store utils, which cleans them up.
  public static void cleanupState() {
    // Invalidation fires the removal listeners, so every cached utils object gets cleanup()
    // called. A later request for the same path builds a fresh instance.
    configToS3Utils.invalidateAll();
    configToGSUtils.invalidateAll();
  }

  protected Map<String, Set<String>> config = null;
  /**
   * Runs during construction on the runtime class, so each subclass gets a logger named after
   * itself.
   */
  protected Logger logger = createLogger(this);

  /**
   * Classes under the task package are renamed with an "lb." prefix, e.g.
   * com.dalbelix.workflow.task.foo.Bar becomes lb.foo.Bar. Any other class is logged under its
   * simple name.
   */
  static Logger createLogger(Object t) {
    // FIXME: not generic
    String fullName = t.getClass().getName();
    String prefix = "com.dalbelix.workflow.task.";
    if (fullName.startsWith(prefix)) {
      return SystemDLogger.getLogger("lb." + fullName.substring(prefix.length()));
    } else {
      return SystemDLogger.getLogger(t.getClass().getSimpleName());
    }
  }

  /**
   * Stores the references as given, with no copy or check. Later changes the caller makes to these
   * maps or sets are visible to the task.
   */
  public void setup(String id, String workspace, String description,
      Driver driver, Map<String, Set<String>> config,
      Set<String> requiredOutputs, Set<String> optionalOutputs) {

    this.id = id;
    this.workspace = workspace;
    this.description = description;
    this.driver = driver;
    this.config = config;
    this.requiredOutputs = requiredOutputs;
    this.optionalOutputs = optionalOutputs;
  }

  /**
   * Reflective deserialization of a {@link Task}.
   * Pass all parameters as expected by the {@link AbstractTask}
   * implementation.
   */
  public void setup(Map<String, Set<String>> config) { this.config = config; }


  @Override
  public Logger logger() { return logger; }

  @Override
  public String id() { return this.id; }

  @Override
  public String description() { return this.description; }

  @Override
  public String workspace() { return this.workspace; }

  @Override
  public Driver driver() { return this.driver; }

  @Override
  public Map<String, Set<String>> config() { return this.config; }

  @Override
  public Set<String> requiredOutputs() { return this.requiredOutputs; }

  @Override
  public Set<String> optionalOutputs() { return this.optionalOutputs; }


  /**
   * Get a CloudStoreUtils that wraps an S3 and GCS instances with the
   * respective provided credentials.  Note that this method reuses
   * instances if they are already loaded for the given credentials.
   *
   * @param s3CredentialsFile The path to the s3 credentials properties file
   * @param gsCredentialsFile The path to the gs credentials properties file
   * @return A CloudStoreUtils instance that wraps an S3 and GCS instances
   */
  @Override
  public CloudStoreUtils getCloudStoreUtils(String s3CredentialsFile, String gsCredentialsFile) {
    // Tasks that pass the same path share one cached S3Utils or GCSUtils. A null path maps to one
    // shared instance with no config. getUnchecked rethrows loader failures as unchecked
    // exceptions.
    return new CloudStoreUtils(
      AbstractTask.configToS3Utils.getUnchecked(Optional.ofNullable(s3CredentialsFile)),
      AbstractTask.configToGSUtils.getUnchecked(Optional.ofNullable(gsCredentialsFile)));
  }



  // Helpers for starting async tasks.

  /** All task instances are expected to use this executor for async work. */
  protected static <T> CompletableFuture<T> submit(Callable<T> f) {
    // Checked exceptions from the callable are wrapped in RuntimeException. The future then
    // completes exceptionally, and the original exception stays in the cause chain.
    return CompletableFuture.<T>supplyAsync(
        () -> {
          try { return f.call(); }
          catch (Exception e) { throw new RuntimeException(e); }
        },
        executor);
  }

  /**
   * Submit work to the shared executor, returning Guava's ListenableFuture.
   * This is used with clients that have not been updated to support
   * CompletableFuture from Java 8.
   */
  protected static <T> ListenableFuture<T> submitLegacy(Callable<T> f) {
    // Builds a new decorator on each call, but every decorator runs on the one shared TaskContext
    // pool.
    ListeningExecutorService listeningExecutor = MoreExecutors.listeningDecorator(executor);
    return listeningExecutor.submit(f);
  }
}
