/*
 * Creates a job on the steve service from a job implementation id, a set of storage-service input
 * URLs and an output prefix, and returns the new job's id as the scalar job_id. start collects the
 * parameters and folds timeout, correlation and queue into the metadata set as key=value strings.
 * execute builds the input file list, optionally makes the output prefix unique, and sends the
 * request through the client cached by service, user and key.
 */
package com.dalbelix.workflow.task.steve;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.steve.client.SteveClientInterface;
import com.dalbelix.steve.protocol.Frontend;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class CreateJob extends SteveBaseTask
{
  private String _jobImplId;
  private String _outputPrefix;
  private String _outputEncryptionKey;
  private boolean _uniqueOutputPrefix;
  private Set<String> _inputs;
  private Set<String> _metadata;

  @Override
  public void start()
  {
    super.start();

    // Get parameters
    _jobImplId = getString("job_impl_id");
    String correlation = getString("correlation",null);
    String queue = getString("queue",null);
    Duration timeout = getTypedValue("timeout", "0s", Duration.class);
    _outputPrefix = getString("output");
    _outputEncryptionKey = getString("output_encryption_key","");
    _uniqueOutputPrefix = getBoolean("unique_output");
    _inputs = getOptionalSet("input");
    // Copied into a new HashSet so the entries added below do not change the set returned by
    // getOptionalSet.
    _metadata = new HashSet<>(getOptionalSet("metadata"));

    // Add parameters to metadata
    if(timeout.seconds() != 0) {
      _metadata.add("timeout=" + timeout.seconds());
    }
    if (correlation!=null) {
      _metadata.add("correlation-id=" + correlation);
    }
    if (queue!=null) {
      _metadata.add("job-queue=" + queue);
    }
    // Every input is checked here, so a non-storage URL fails at start rather than when the job is
    // sent.
    for (String i : _inputs) {
      if(!CloudStoreUtils.isStorageServiceURL(i)) {
        throw new IllegalArgumentException("ArchiveURL is required to "
          +  "be an S3/GCS URL");
      }

    }
  }

  @Override
  public CompletableFuture<ResponseAction> execute() throws Exception
  {
    SteveClientInterface client = SteveUtils.getSteveClient(_service,
      _username,_key);

    // Make URL uniq. if 'unique_output' is set
    String outputPrefix = _outputPrefix;
    // A random UUID path segment separates the output of repeated runs; for example the prefix
    // out/run becomes out/run/ followed by the UUID.
    if (_uniqueOutputPrefix)
      outputPrefix +="/"+ UUID.randomUUID().toString();

    List<com.dalbelix.steve.protocol.Frontend.File> inputFiles = new
      ArrayList<>();
    for(String i : _inputs)
      inputFiles.add(Frontend.File.newBuilder().setUrl(i).build());

    // Create job
    return MoreFutures.wrap(Futures.transform(client.createJob(_jobImplId,
      inputFiles,URI.create(outputPrefix),_outputEncryptionKey,
      SteveUtils.convertCommandLineMetadata(_metadata)),
      (Function<String, ResponseAction>) (jobId) -> createScalarResponse("job_id", jobId)));
  }
}
