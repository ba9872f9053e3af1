/*
 * Registers a job implementation archive with the steve service and returns both the id from the
 * service and the implementation id used. start requires archive_url to be a storage service URL.
 * execute chooses the implementation id, sends the archive and metadata through the cached client,
 * and maps the reply to two scalar outputs.
 */
package com.dalbelix.workflow.task.steve;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.steve.client.SteveClientInterface;
import com.dalbelix.steve.protocol.Frontend;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class UploadJobImpl extends SteveBaseTask
{
  private String _jobImplId;
  private String _archiveUrl;
  private Set<String> _metadata;

  @Override
  public void start()
  {
    super.start();
    _jobImplId = getString("job_impl_id",null);
    _archiveUrl = getString("archive_url");
    _metadata = getOptionalSet("metadata");
    if(!CloudStoreUtils.isStorageServiceURL(_archiveUrl)) {
      throw new IllegalArgumentException("ArchiveURL is required to "
        +  "be a storage service URL");
    }
  }

  @Override
  public CompletableFuture<ResponseAction> execute() throws Exception
  {
    SteveClientInterface client = SteveUtils.getSteveClient(_service,
      _username,_key);

    // If no ID is given use unique ID
    final String jobImplId = _jobImplId != null ? _jobImplId:
      UUID.randomUUID().toString();

    return MoreFutures.wrap(Futures.transform(client.addJobImpl(jobImplId,
      Frontend.File.newBuilder().setUrl(
        _archiveUrl).build(),
      SteveUtils.convertCommandLineMetadata(_metadata)),
      new Function<String, ResponseAction>()
      {
        @Override
        public ResponseAction apply(String jobId)
        {
          // Both values go into one map, so the response carries job_id and out_job_impl_id
          // together.
          Map<String,String> output = new HashMap<>();
          output.put("job_id",jobId);
          output.put("out_job_impl_id",jobImplId);
          return createScalarResponse(output);
        }
      }
    ));
  }
}
