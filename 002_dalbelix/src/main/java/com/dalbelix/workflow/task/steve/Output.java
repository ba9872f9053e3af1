/*
 * Fetches the result files of a steve job, named by job_id, and returns their URLs as the set
 * output named output. start reads the job id after the base credentials; execute looks up the
 * cached client, requests the result and converts the file list.
 */
package com.dalbelix.workflow.task.steve;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.steve.client.SteveClientInterface;
import com.dalbelix.steve.protocol.Frontend;
import com.dalbelix.workflow.task.ResponseAction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Output extends SteveBaseTask
{
  private String _jobId;

  @Override
  public void start()
  {
    super.start();
    _jobId = getString("job_id",null);
  }

  @Override
  public CompletableFuture<ResponseAction> execute() throws Exception
  {
    SteveClientInterface client = SteveUtils.getSteveClient(_service,
      _username,_key);
    return MoreFutures.wrap(Futures.transform(client.getResult(_jobId),
      new Function<List<Frontend.File>,ResponseAction>() {
        @Override
        public ResponseAction apply(List<Frontend.File> files)
        {
          // A set, so files with equal URLs appear only once in the output.
          Set<String> urls = new HashSet<>();
          for(com.dalbelix.steve.protocol.Frontend.File f: files) {
            urls.add(f.getUrl());
          }
          return createSetResponse("output", urls);
        }
      }
    ));
  }
}
