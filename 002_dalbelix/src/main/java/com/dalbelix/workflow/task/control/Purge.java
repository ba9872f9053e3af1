/*
 * Purges the workflow instances matched by the workflow selector and reports their root ids as
 * "purged_root_ids". Process criteria play no part here.
 */
package com.dalbelix.workflow.task.control;

import com.dalbelix.workflow.control.Control;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.typesystem.Duration;

import java.util.concurrent.CompletableFuture;

public class Purge extends
    AbstractControlTask
{
  @Override
  public void start()
  {
    super.start();
    if (config().containsKey("older_than"))
    {
      // "older_than" is set after the inherited selector load, so it overrides "terminated_before"
      // when both are given.
      _workflowSelector.setTerminatedBefore(getTypedValue("older_than", Duration.class).toLogiQL());
    }
    // Because this check follows "older_than", that parameter alone is enough to scope a purge.
    if (isWorkflowSelectorEmpty() && !getBoolean("all", false))
    {
      throw fail("No parameters were passed to select the workflow instance to be purged. " +
                 "The 'all' parameter must be explicitly set to 'true' if " +
                 "the goal is to purge all instances.");
    }
  }

  public CompletableFuture<ResponseAction> execute()
  {
    return call(Control.Request.newBuilder().setPurge(Control.Purge.newBuilder()
             .setSelector(_workflowSelector)).build())
          .thenApplyAsync((response) ->
    {
      return createSetResponse("purged_root_ids", response.getPurge().getRootUidsList());
    });
  }

}
