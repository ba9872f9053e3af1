package com.dalbelix.workflow.task;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface AsyncTask extends Task {

  /** Base class for all asynchronous tasks. */
  public abstract static class AbstractAsyncTask
      extends AbstractTask
      implements AsyncTask { }

  /**
   * Stop a running task, usually by cancelling an inner future.
   * @param optionalFuture A result of task.execute() if available, empty otherwise.
   * @return When returned CompletableFuture is completed the task is considered to have finished.
   */
  default public CompletableFuture<Void> cancel(Optional<CompletableFuture<?>> optionalFuture) {
    // map is used only for its side effect. It cancels the future if one is present, allowing
    // interruption, and discards the result.
    optionalFuture.map(completableFuture -> completableFuture.cancel(true));
    // Completes at once, so the task counts as finished without waiting for the cancelled work to
    // stop.
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Once a Task is completed this method is called for cleanup.
   * Cleanup happens both in the case of an exception or a normal completion.
   */
  default public CompletableFuture<Void> cleanup() { return CompletableFuture.completedFuture(null); }
}
