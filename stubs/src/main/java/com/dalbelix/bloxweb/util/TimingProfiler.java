// Replacement for the maker's utility library (TimingProfiler): logs elapsed times.
package com.dalbelix.bloxweb.util;

import com.dalbelix.common.logging.Logger;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import java.util.concurrent.CompletableFuture;

public class TimingProfiler implements Profiler {
  private volatile long started = System.nanoTime();

  private static double since(long t) {
    return (System.nanoTime() - t) / 1e6;
  }

  private static void log(Logger logger, String prefix, double ms) {
    logger.info(prefix + " " + TimeUtils.formatDuration((long) ms));
  }

  public void start() {
    started = System.nanoTime();
  }

  public double stop() {
    return since(started);
  }

  public double stop(Logger logger, String prefix) {
    double ms = stop();
    log(logger, prefix, ms);
    return ms;
  }

  public <A> ListenableFuture<A> profile(ListenableFuture<A> f, Logger logger, String prefix) {
    long t = System.nanoTime();
    f.addListener(() -> log(logger, prefix, since(t)), MoreExecutors.directExecutor());
    return f;
  }

  public <A> CompletableFuture<A> profile(CompletableFuture<A> f, Logger logger, String prefix) {
    long t = System.nanoTime();
    f.whenComplete((v, e) -> log(logger, prefix, since(t)));
    return f;
  }
}
