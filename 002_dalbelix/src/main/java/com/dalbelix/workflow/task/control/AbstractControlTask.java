/*
 * Base for tasks that talk to the workflow control service with protobuf messages. start reads the
 * timeout and the target service, builds the workflow selector from config, then embeds it in the
 * process selector. That order matters, because setWorkflow with a builder stores a built copy, so
 * later changes to _workflowSelector do not reach _processSelector. call posts a request
 * asynchronously, and exceptionHandler turns any exceptions listed in the reply into a task
 * failure.
 */
package com.dalbelix.workflow.task.control;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.client.ProtobufServiceClient;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.workflow.control.Control;
import com.dalbelix.workflow.task.ServiceTask;
import com.dalbelix.workflow.typesystem.Duration;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractControlTask
   extends ServiceTask
{
  /**
   * Service path from the "service" parameter; it stays null until start runs.
   */
  String _service = null;
  /**
   * Filled from config in start; subclasses read or extend it after calling super.start().
   */
  final Control.WorkflowInstanceSelector.Builder _workflowSelector = Control.WorkflowInstanceSelector.newBuilder();
  final Control.ProcessInstanceSelector.Builder _processSelector = Control.ProcessInstanceSelector.newBuilder();

  @Override
  public void start()
  {
    super.start();

    // Falls back to a 320 second transaction timeout when "timeout" is not configured.
    _txnTimeout = getTypedValue("timeout", "320s", Duration.class);

    _service = getString("service");

    loadWorkflowSelector();
    loadProcessSelector();
  }

  void loadWorkflowSelector()
  {
    if (config().containsKey("workflow_name"))
    {
      _workflowSelector.setName(getString("workflow_name"));
    }
    if (config().containsKey("root_ids"))
    {
      // Each root id string is parsed by getLong; a bad entry fails the task with an error naming
      // "root_id".
      for (String rid : getOptionalSet("root_ids"))
      {
        _workflowSelector.addRootUid(getLong("root_id", rid));
      }
    }
    if (config().containsKey("started_before"))
    {
      // Each bound is stored as LogiQL text from Duration.toLogiQL rather than as a Duration.
      _workflowSelector.setStartedBefore(getTypedValue("started_before", Duration.class).toLogiQL());
    }
    if (config().containsKey("terminated_before"))
    {
      _workflowSelector.setTerminatedBefore(getTypedValue("terminated_before", Duration.class).toLogiQL());
    }
    if (config().containsKey("started_after"))
    {
      _workflowSelector.setStartedAfter(getTypedValue("started_after", Duration.class).toLogiQL());
    }
    if (config().containsKey("terminated_after"))
    {
      _workflowSelector.setTerminatedAfter(getTypedValue("terminated_after", Duration.class).toLogiQL());
    }
  }

  /**
   * True only when none of the six workflow criteria is set; subclasses use it to refuse an
   * unscoped request unless "all" is true.
   */
  boolean isWorkflowSelectorEmpty()
  {
    return !(_workflowSelector.hasName()
          || _workflowSelector.getRootUidCount() > 0
          || _workflowSelector.hasStartedBefore()
          || _workflowSelector.hasTerminatedBefore()
          || _workflowSelector.hasStartedAfter()
          || _workflowSelector.hasTerminatedAfter());
  }

  void loadProcessSelector()
  {
    // This copies the workflow criteria as they are now, so it must follow loadWorkflowSelector.
    _processSelector.setWorkflow(_workflowSelector);
    if (config().containsKey("workflow_source_names"))
    {
      _processSelector.addAllWorkflowSourceName(getOptionalSet("workflow_source_names"));
    }
    if (config().containsKey("process_id"))
    {
      for (String pid : getOptionalSet("process_id"))
      {
        _processSelector.addId(getLong("process_id", pid));
      }
    }
    if (config().containsKey("process_states"))
    {
      _processSelector.addAllState(getOptionalSet("process_states"));
    }
  }

  /**
   * Only the three process criteria count here; the embedded workflow selector is not considered.
   */
  boolean isProcessSelectorEmpty()
  {
    return !(_processSelector.getWorkflowSourceNameCount() > 0
          || _processSelector.getIdCount() > 0
          || _processSelector.getStateCount() > 0);
  }

  /**
   * Example: getLong("process_id", "42") returns 42, while "4x" fails with "'process_id' parameter
   * contains an invalid long value: '4x'."
   */
  long getLong(String name, String value)
  {
    try
    {
      return Long.parseLong(value);
    }
    catch (NumberFormatException e)
    {
      throw fail("'" + name + "' parameter contains an invalid long value: " +
                 "'" + value + "'.");
    }
  }

  /**
   * A ServiceClientException while creating the client or posting fails synchronously; otherwise
   * the returned future completes with the response once exceptionHandler has checked it.
   */
  CompletableFuture<Control.Response> call(Control.Request request)
  {
    try
    {
      ProtobufServiceClient client =
        getServiceConnector(_service).createProtobufClient();

      ProtoBufExchange exchange = new ProtoBufExchange(request, Control.Response.newBuilder());

      info("Calling control service at '" + _service + "'");
      // Futures.transform runs the handler when the post completes, and MoreFutures.wrap yields
      // the CompletableFuture callers chain on.
      return MoreFutures.wrap(Futures.transform(client.postMessage(exchange), exceptionHandler()));
    }
    catch (ServiceClientException e)
    {
      throw fail("Error while calling workflow control service at '" + _service + "': ", e);
    }
  }

  Function<ProtoBufExchange, Control.Response> exceptionHandler()
  {
    return new Function<ProtoBufExchange,Control.Response>()
    {
      @Override
      public Control.Response apply(ProtoBufExchange exchange)
      {
        try
        {
          Control.Response response = (Control.Response)exchange.getResponseMessage();
          // Any listed exception fails the task, each on its own line after a header naming the
          // service.
          if (response.getExceptionCount() > 0)
          {
            StringBuilder message =
              new StringBuilder("Exception while calling workflow control service " +
                                "at '" + _service + "':\n");

            for (Control.Exception e : response.getExceptionList())
            {
              message.append(e.toString());
              message.append("\n");
            }
            throw fail(message.toString());
          }
          return response;
        }
        catch (InvalidProtocolBufferException e)
        {
          // A response that cannot be parsed as Control.Response is also reported as a task
          // failure.
          throw fail("Error while parsing control service response at '" + _service + "':", e);
        }
      }
    };
  }
}
