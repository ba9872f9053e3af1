package com.dalbelix.workflow.task;

import java.util.concurrent.CompletableFuture;

public interface SyncTask extends Task {

  /** Base class for all synchronous tasks. Doesn't define new methods. */
  public abstract static class AbstractSyncTask
      extends AbstractTask
      implements SyncTask { }

  /**
   * Run the Task synchronously.
   * @return The response of the task.
   */
  public ResponseAction executeSync() throws Exception;

  @Override
  default public CompletableFuture<ResponseAction> execute() throws Exception {
    // executeSync runs on the calling thread. Its exceptions are thrown by execute() itself, not
    // carried in the future.
    return CompletableFuture.completedFuture(executeSync());
  }
}
