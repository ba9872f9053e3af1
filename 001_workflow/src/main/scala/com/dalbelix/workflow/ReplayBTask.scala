package com.dalbelix.workflow

import com.dalbelix.workflow.status.StatusService.ProcessInstance
import com.dalbelix.workflow.task.AsyncTask.AbstractAsyncTask
import com.dalbelix.workflow.task.ResponseAction
import java.util.concurrent.CompletableFuture

/**
 * Instantiation of R(eplay)Task. Used when the task to be replayed is
 * asynchronous, though the AsyncTask does only the completable future, but
 * invokes a synchronous replay, as this class extends from ReplayTask.
 */
class ReplayBTask(val task: Option[ProcessInstance]) extends AbstractAsyncTask with ReplayTask {
  override def execute(): CompletableFuture[ResponseAction] = {
    // executeSync runs on the calling thread, so the future is already complete when returned;
    // nothing runs asynchronously.
    CompletableFuture.completedFuture(executeSync())
  }
}
