// Replacement for the steve job service's client library (SteveClientInterface), written from the
// project's calls.
package com.dalbelix.steve.client;

import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.steve.protocol.Frontend;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URI;
import java.util.List;

public interface SteveClientInterface {
  /** Completes with the new job's id. */
  ListenableFuture<String> createJob(String jobImplId, List<Frontend.File> inputs, URI outputPrefix,
                                     String outputEncryptionKey, Iterable<Frontend.Param> metadata)
      throws ServiceClientException;

  /** Completes with the job's output files. */
  ListenableFuture<List<Frontend.File>> getResult(String jobId) throws ServiceClientException;

  /** Completes with the job implementation's id. */
  ListenableFuture<String> addJobImpl(String jobImplId, Frontend.File archive,
                                      Iterable<Frontend.Param> metadata) throws ServiceClientException;

  /** Completes with the job's state once it is no longer PENDING, QUEUED or RUNNING. */
  ListenableFuture<Frontend.State> wait(String jobId, int pollDelaySeconds, IncrementalStateNotify notify)
      throws ServiceClientException;
}
