package com.dalbelix.workflow.task;

import java.util.concurrent.CompletableFuture;

/**
 * Combines parameter access, context and logging from TaskInput with the response builders from
 * TaskOutput.
 */
public interface Task extends TaskInput, TaskOutput {

  /**
   * Locally validate the task before starting the execution. Any
   * parameters can be logged or error messages thrown at this point to
   * help the end user resolve any problems before any execution tasks
   * start.
   */
  default public void start() { }

  /**
   * Run the Task asynchronously.
   * It is expected that the Task will dispatch long running computations
   * asynchronously, and this method should return without any delay.
   * Wherever possible consider using {@link SyncTask} instead.
   * @return A future representing the result of execution.
   */
  public CompletableFuture<ResponseAction> execute() throws Exception;
}
