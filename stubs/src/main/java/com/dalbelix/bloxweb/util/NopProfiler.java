// Replacement for the maker's utility library (NopProfiler): a Profiler that measures nothing.
package com.dalbelix.bloxweb.util;

import com.dalbelix.common.logging.Logger;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.concurrent.CompletableFuture;

public class NopProfiler implements Profiler {
  public void start() {}

  public double stop() { return 0; }

  public double stop(Logger logger, String prefix) { return 0; }

  public <A> ListenableFuture<A> profile(ListenableFuture<A> f, Logger logger, String prefix) {
    return f;
  }

  public <A> CompletableFuture<A> profile(CompletableFuture<A> f, Logger logger, String prefix) {
    return f;
  }
}
