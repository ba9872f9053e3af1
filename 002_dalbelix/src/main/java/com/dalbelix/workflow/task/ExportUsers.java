/*
 * Exports user credential data to a local file or a cloud storage URL. It sends one ExportDelim
 * batch statement, aimed at the admin users service on the configured server, inside a
 * transaction. start reads server_uri, dest, timeout and key. execute runs exec on the task
 * executor and reports success unless exec throws.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Export a set of delimited text files containing transactional user data. 
 * 
 */
public class ExportUsers extends ServiceTask
{
  private static final String SERVICE = "/admin/credentials/users";

  private String              _dest        = null;
  private Duration            _timeout     = null;
  private String              _key         = null;

  @Override
  public void start()
  {
    super.start();
    _transport = getString("server_uri");
    _dest = getString("dest");
    _timeout = getTypedValue("timeout", Duration.class);
    _key = getString("key", null);
  }

  public CompletableFuture<ResponseAction> execute()
  {
    return submit(new Callable<ResponseAction>()
    {
      public ResponseAction call() throws Exception
      {
        exec();
        return TaskOutput.success;
      }
    });
  }

  /**
   * Takes the larger of the base transaction timeout and the export timeout, so a long export is
   * not cut off by a shorter transaction limit. With no timeout, -1 is used and never wins over a
   * non-negative base.
   */
  @Override
  protected int getTxnTimeoutMsecs()
  {
    int timeout = super.getTxnTimeoutMsecs();
    int exportTimeout = -1;
    if(null != _timeout)
    {
      exportTimeout = _timeout.msec();
    }

    return Math.max(timeout, exportTimeout);
  }

  private void exec() throws ServiceException, CloudStoreException
  {
    Transport transport = getTransport();

    Batch.ExportDelim.Builder exportDelim = Batch.ExportDelim.newBuilder()
        .setService(getUri(transport, SERVICE))
        .setGzip(false);

    // Check for dest uri
    if (CloudStoreUtils.isStorageServiceURL(_dest))
    {
      exportDelim.setDataUrl(_dest);
    }
    else
      exportDelim.setDataFile(_dest);

    if (!StringUtils.isEmpty(_key))
      exportDelim.setKey(_key);

    // Transport settings are attached only when getTransportBuilder returns a builder.
    Batch.TransportConfig.Builder transportConfig = getTransportBuilder(transport, _timeout
        .msec());
    if (null != transportConfig)
      exportDelim.setTransport(transportConfig);

    Batch.Stm stm = Batch.Stm.newBuilder().setSimple(Batch.StmSimple.newBuilder()
        .setExportDelim(exportDelim)).build();

    info("Sending user export request");
    execBatchInTxn(stm);
  }
}
