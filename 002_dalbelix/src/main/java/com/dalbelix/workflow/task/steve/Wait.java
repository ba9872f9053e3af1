/*
 * Waits on a steve job, named by job_id, through the client's polling wait and turns the returned
 * state into the task result. start reads the job id, poll delay and fail_on_failure. execute
 * calls the cached client's wait with a new IncrementalStateNotify and maps the state it yields.
 */
package com.dalbelix.workflow.task.steve;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.steve.client.IncrementalStateNotify;
import com.dalbelix.steve.client.SteveClientInterface;
import com.dalbelix.steve.protocol.Frontend;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.TaskOutput;

import java.util.concurrent.CompletableFuture;

public class Wait extends SteveBaseTask
{
  private String _jobId;
  private int _pollDelaySeconds;
  private boolean _failOnFailure;


  @Override
  public void start()
  {
    super.start();
    _jobId = getString("job_id", null);
    _pollDelaySeconds = getInt("poll_delay_seconds");
    _failOnFailure = getBoolean("fail_on_failure");
  }

  @Override
  public CompletableFuture<ResponseAction> execute() throws Exception
  {
    SteveClientInterface client = SteveUtils.getSteveClient(_service, _username, _key);

    return MoreFutures.wrap(Futures.transform(client.wait(_jobId, _pollDelaySeconds,
      new IncrementalStateNotify()), new Function<Frontend.State,ResponseAction>()
    {
      @Override
      public ResponseAction apply(Frontend.State state)
      {
        // With fail_on_failure set, only the exact state string SUCCEEDED gives success and any
        // other state fails the task; without it every returned state counts as success.
        if(_failOnFailure) {
          if ("SUCCEEDED".equals(state.getState())) {
            return TaskOutput.success;
          }
          else {
            return TaskOutput.fail;
          }
        }
        else {
          return TaskOutput.success;
        }
      }
    }));
  }
}
