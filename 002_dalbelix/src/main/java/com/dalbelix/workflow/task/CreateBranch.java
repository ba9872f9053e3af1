package com.dalbelix.workflow.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.dalbelix.util.StringUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Creates a branch of a workspace through a service. on_error decides whether a service error
 * fails the task, only warns, or is ignored.
 */
public class CreateBranch extends ServiceTask
{
  private String   _ws      = null;
  private String   _service = null;
  private String   _branch  = null;
  private String   _parent  = null;
  private OnError  _onError = OnError.FAIL;

  @Override
  public void start()
  {
    super.start();
    _ws = getString("ws");
    _branch = getString("branch");
    _service = getString("service");
    _parent = getString("parent", "");

    String onError = getString("on_error", null);
    if (null != onError)
    {
      // The value must be an exact OnError constant name, or valueOf throws.
      _onError = OnError.valueOf(onError);
    }
  }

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

  /**
   * The actual task code that runs in an async execution path.
   *
   * @return result of this action. Failure if there's some error, otherwise
   *         success.
   *
   * @throws ServiceException if an error occurs when contacting the service.
   */
  private ResponseAction exec() throws ServiceException
  {
    try
    {
      callService();
    }
    catch(ServiceException e)
    {
      String err = "Error encountered when creating branch: " + e.getMessage();
      switch (_onError)
      {
        case FAIL:
        {
          error(err);
          return fail;
        }
        case WARN:
        {
          warn(err);
          break;
        }
        case IGNORE:
        {
          break;  // do nothing
        }
        // Any OnError value not handled above rethrows the original exception.
        default:
        {
          throw e;
        }
      }
    }
  
    return success;
  }

/**
 * Make the service call to create the branch.
 *
 * @throws ServiceException if an error occurs when making the service call.
 */
  private void callService() throws ServiceException
  {
    String reqData = "{ request: { workspace: " + new JsonPrimitive(_ws) + ", branch: "
        + new JsonPrimitive(_branch);

    // from_branch is sent only when a parent is configured. The parent defaults to "" in start.
    if (!StringUtils.isEmpty(_parent))
    {
      reqData = reqData + ", from_branch: " + new JsonPrimitive(_parent);
    }

    reqData = reqData + " } }";
    String resp = invokeService(_service, reqData);

    // An empty response counts as success. A non-empty one must be a JSON object, and only an
    // "error" member makes it fail.
    if (!StringUtils.isEmpty(resp))
    {
      JsonElement errElem =
        new JsonParser().parse(resp).getAsJsonObject().get("error");

      if (null != errElem)
      {
        throw new ServiceException("error creating branch: "
                                   + errElem.getAsString());
      }
    }
  }
}
