/*
 * Sends a named action to the process instances matched by the inherited process selector, whose
 * workflow criteria were copied in during start. start refuses to run when both selectors are
 * empty, unless "all" is explicitly true.
 */
package com.dalbelix.workflow.task.control;

import com.dalbelix.workflow.control.Control;
import com.dalbelix.workflow.task.ResponseAction;

import java.util.concurrent.CompletableFuture;

public class Action extends
    AbstractControlTask
{
  String _action = null;

  @Override
  public void start()
  {
    super.start();
    _action = getString("action");
    if (isWorkflowSelectorEmpty() && isProcessSelectorEmpty() && !getBoolean("all", false))
    {
      throw fail("No parameters were passed to select the workflow instance " +
                 "and the process instance to receive the action. " +
                 "The 'all' parameter must be explicitly set to 'true' if " +
                 "the goal is to send a global action to all instances.");
    }
  }

  public CompletableFuture<ResponseAction> execute()
  {
    return call(Control.Request.newBuilder().setAction(Control.Action.newBuilder()
                           .setAction(_action)
                           .setSelector(_processSelector)).build())
          .thenApplyAsync((response) ->
    {
      // The process ids returned in the reply become a set response under "target_process_ids".
      return createSetResponse("target_process_ids",
                               response.getAction().getUidsList());
    });
  }
}
