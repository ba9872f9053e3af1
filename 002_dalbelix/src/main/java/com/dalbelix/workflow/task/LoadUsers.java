package com.dalbelix.workflow.task;

import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Task for loading users into DalbeLix.
 * 
 * @workflow.property file The file from which to load user
 *                     definitions. The URL prefixes s3:// and gs:// refer
 *                     to files in S3 and GCS respectively.
 * @workflow.property app The app id, if omitted assume the user
 *                     accounts are to be added to the server wide account
 *                     directory.
 * @workflow.property replace Should the account table be replaced or merged.
 *                     Defaults to false, or merge.
 * @workflow.property if_missing What to do if the credentials file is missing.
 *                     Possible values are 'FAIL', 'WARN', or 'IGNORE' (default
 *                     is FAIL).
 * @workflow.property timeout The maximum amount of time to wait for this task
 *                     to complete.
 */
public class LoadUsers extends ServiceTask
{
  /**
   * Task settings, all read in start() before execute() runs.
   */
  private String _file = null;
  private String _app = null;
  private boolean _replace = false;
  private MissingFileAction _ifMissing = MissingFileAction.FAIL;
  private Duration _loadTimeout = null;
  private CloudStoreUtils _cloudStoreUtils = null;
  
  @Override
  public void start()
  {
    super.start();
    _file = getString("file");
    _app = getString("app", null);
    _replace = getBoolean("replace", false);
    // An unknown if_missing value makes valueOf throw, so a misspelt setting fails at start.
    String ifMissing = getString("if_missing", null);
    if (null != ifMissing)
      _ifMissing = MissingFileAction.valueOf(ifMissing);
    _loadTimeout = getTypedValue("timeout", Duration.class);
    _cloudStoreUtils = getCloudStoreUtils(
      getString("s3_config", null),
      getString("gs_config", null));
  }
  
  @Override
  public CompletableFuture<ResponseAction> execute()
  {
    return submit(new Callable<ResponseAction>()
    {
      @Override
      public ResponseAction call() throws Exception
      {
        return exec();
      }
    });
  }
  
  private ResponseAction exec() throws ServiceException, CloudStoreException
  {
    // Storage-service URLs are checked through the cloud client. Anything else is treated as a
    // local path.
    boolean exists = false;
    if (CloudStoreUtils.isStorageServiceURL(_file))
    {
      exists = _cloudStoreUtils.fileExists(_file);
    }
    else
      exists = FileUtils.isExistingFile(_file);
    
    if (!exists)
    {
      // Only IGNORE and FAIL return here. WARN logs and then goes on to load the file anyway.
      switch (_ifMissing)
      {
        case IGNORE:
          return success;
        case WARN:
          warn("User file '" + _file + "' does not exist");
          break;
        case FAIL:
          error("User file '" + _file + "' does not exist");
          return fail;
      }
    }
    
    String path = null;
    // With no app (null or empty), users go into the server-wide account directory. Otherwise they
    // go into that app's authorization table.
    if (StringUtils.isEmpty(_app))
      path = "/admin/credentials/users";
    else
      path = "/blade/" + _app + "/master/authorization/users";
    
    if (sendRequest(path))
      return success;
    return fail;
  }
  
  private boolean sendRequest(String path)
      throws ServiceException
  {
    Transport transport = getTransport();
    Batch.ImportDelim.Builder id = Batch.ImportDelim.newBuilder()
      .setService(getUri(transport, path))
      .setGzip(false)
      .setFull(_replace);
    
    if (CloudStoreUtils.isStorageServiceURL(_file))
      id.setDataUrl(_file);
    else
      id.setDataUrl("file://" + _file);

    Batch.TransportConfig.Builder transportBuilder = getTransportBuilder(
      transport, _loadTimeout.msec());
    
    if (null != transportBuilder)
      id.setTransport(transportBuilder);

    Batch.Stm stm = Batch.Stm.newBuilder().setSimple(
      Batch.StmSimple.newBuilder().setImportDelim(id)).build();

    info("Loading users from '" + _file + "'");
    Batch.Spec spec = execBatchInTxn(stm);
    
    // A result without a status counts as failure.
    if (spec.getStm().hasStatus())
    {
      return spec.getStm().getStatus() == Batch.Status.SUCCESS;
    }
    else
    {
      return false;
    }
  }
}
