// Replacement for the maker's utility library (Profiler), written from the project's calls.
package com.dalbelix.bloxweb.util;

import com.dalbelix.common.logging.Logger;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.concurrent.CompletableFuture;

public interface Profiler {
  /** Starts (or restarts) the timer. */
  void start();

  /** Milliseconds since start(). */
  double stop();

  /** Milliseconds since start(), also logged under prefix. */
  double stop(Logger logger, String prefix);

  /** Logs under prefix how long f took from this call until it completed; returns f. */
  <A> ListenableFuture<A> profile(ListenableFuture<A> f, Logger logger, String prefix);

  <A> CompletableFuture<A> profile(CompletableFuture<A> f, Logger logger, String prefix);
}
