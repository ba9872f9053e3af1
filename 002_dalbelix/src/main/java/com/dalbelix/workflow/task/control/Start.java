/*
 * Starts the workflow named by "workflow_name", passing arguments parsed from the "args" entries,
 * and reports the new root id as the scalar "root_id".
 */
package com.dalbelix.workflow.task.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalbelix.workflow.control.Control;
import com.dalbelix.workflow.task.ResponseAction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Start extends
    AbstractControlTask
{
  final List<Control.Argument> _arguments = Lists.newArrayList();

  @Override
  public void start()
  {
    super.start();
    Map<String, Control.Argument.Builder> args = Maps.newHashMap();
    for (String arg : getOptionalSet("args"))
    {
      // Each entry must split into exactly two parts, so "k=v" is accepted while "a=b=c" and "k="
      // fail.
      String[] parts = arg.split("=");
      if (parts.length != 2)
      {
        throw fail("Start arguments should follow the pattern key=value: '" + arg + "'");
      }
      // Repeated keys gather their values under one argument; "k=1" and "k=2" make a single k with
      // both values.
      if (!args.containsKey(parts[0]))
      {
        args.put(parts[0], Control.Argument.newBuilder().setName(parts[0]));
      }
      args.get(parts[0]).addValue(parts[1]);
    }
    // HashMap iteration means the arguments are sent in no guaranteed order.
    for (Control.Argument.Builder b : args.values())
    {
      _arguments.add(b.build());
    }
  }

  public CompletableFuture<ResponseAction> execute()
  {
    // Only the workflow name is taken from the selector; the other workflow criteria are not sent.
    return call(Control.Request.newBuilder().setStart(Control.Start.newBuilder()
          .setName(_workflowSelector.getName())
          .addAllArg(_arguments)).build())
          .thenApplyAsync((response) ->
    {
      return createScalarResponse("root_id", Long.toString(response.getStart().getRootUid()));
    });
  }
}
