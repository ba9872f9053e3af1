package com.dalbelix.workflow.task;

import com.dalbelix.util.StringUtils;
import com.google.gson.JsonPrimitive;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Imports a workspace from an archive. Without "service" it sends a batch create_workspace
 * request. With one it posts import_workspace to that service.
 */
public class CreateWorkspace extends ServiceTask
{
  private String   _workspace     = null;
  private String   _archive       = null;
  private boolean  _overwrite     = false;
  private String   _service       = null;
  private boolean  _startServices = false;

  @Override
  public void start()
  {
    super.start();
    _workspace = getString("workspace");
    _archive = getString("archive");
    _overwrite = getBoolean("overwrite", false);
    _startServices = getBoolean("start_services", false);
    _service = getString("service", null);
  }

/**
 * Start the processing of the task, and call the execution of the different
 * types of handlers depending on whether a service is configured.
 *
 * @return CompletableFuture object that contains a ResponseAction that is
 *         used to continue processing of the completion path for this task
 */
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

  private ResponseAction exec() throws ServiceException
  {
    if (StringUtils.isEmpty(_service))
    {
      return useCustomHandler();
    }
    else
    {
      return useConnectBloxHandler();
    }
  }

  /**
   * Use the built-in logic to contact the ConnectBlox services endpoint and
   * create this workspace.
   */
  private ResponseAction useConnectBloxHandler() throws ServiceException
  {
    String overwrite = (_overwrite) ? "true" : "false";
    String reqData =
        "{ \"import_workspace\": { \"src_filepath\": " + new JsonPrimitive(_archive)
            + ", \"name\": " + new JsonPrimitive(_workspace) + ", \"overwrite\": "
            + overwrite + " } }";

    info("Creating workspace '" + _workspace + "' with service '" + _service
         + "'");
    // The response body is not inspected here, so only a ServiceException from invokeService
    // signals failure.
    invokeService(_service, reqData);

    if (_startServices)
    {
      // Services are started only after the import request returned without an exception.
      startServices(_workspace, ADMIN_SERVICE_4, ADMIN_PORT_4);
    }
    return success;
  }

  /**
   * Create this workspace using the batch service create_workspace request.
   */
  private ResponseAction useCustomHandler() throws ServiceException
  {
    info("Creating workspace '" + _workspace + "'");
    String ow = (_overwrite) ? "true" : "false";
    String startServices = (_startServices) ? "true" : "false";
    // archive_type is always "tgz", and start_services is passed inside the batch request instead
    // of calling startServices.
    String reqData =
        "{ \"create_workspace\": { "
            + "\"dest_path\": " + new JsonPrimitive(_workspace)
            + ", \"src_archive\": " + new JsonPrimitive(_archive)
            + ", \"archive_type\": \"tgz\", \"overwrite\": " + ow
            + ", \"start_services\": " + startServices + "} }";

    // The outcome is whatever checkBatchServiceSuccess reports for the create_workspace entry of
    // the batch response.
    if (checkBatchServiceSuccess(invokeBatchService(reqData), "create_workspace"))
    {
      return success;
    }
    else
    {
      return fail;
    }
  }
}
