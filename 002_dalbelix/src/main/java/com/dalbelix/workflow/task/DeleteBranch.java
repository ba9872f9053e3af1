package com.dalbelix.workflow.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dalbelix.util.StringUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Delete an existing branch in the database.
 * 
 * <table>
 *   <caption>Configuration Properties</caption>
 *   <tr><th>Name</th><th>Description</th><th>Default</th></tr>
 *   <tr><td>branch</td>
 *       <td>Name of the branch to delete</td><td></td></tr>
 *   <tr><td>ws</td>
 *       <td>Name of the workspace in which to delete branch</td><td></td></tr>
 *   <tr><td>on_error</td>
 *       <td>Action to take if the branch does not exist. One of:
 *       <ul>
 *         <li>IGNORE: Don't do anything and continue</li>
 *         <li>WARN: Log a warning and continue</li>
 *         <li>FAIL: Log an error and abort the job</li>
 *       </ul></td>
 *       <td>FAIL</td></tr>
 * </table>
 * 
 * Includes the following Workflow configuration properties:
 * 
 * <table>
 *   <caption>Workflow Properties</caption>
 *   <tr><th>Name</th><th>Description</th><th>Default</th></tr>
 *   <tr><td>host</td><td>Name (or IP) of the Workflow server host</td><td>localhost</td></tr>
 *   <tr><td>port</td><td>Workflow service port</td><td>8019</td></tr>
 *   <tr><td>service</td><td>Relative path to Workflow service</td>
 *       <td>system/workspace-action-service</td></tr>
 * </table>
 * 
 * <table>
 *   <caption>Example .ini config</caption>
 *   <tr><td>ClassName=com.dalbelix.workflow.task.DeleteBranch</td></tr>
 *   <tr><td>branch=mybranch</td></tr>
 *   <tr><td>ws=workspace_name</td></tr>
 * </table>
 */
public class DeleteBranch extends ServiceTask
{
    private String _ws = null;
    private String _service = null;
    private String _branch = null;
    /**
     * Used when on_error is not configured.
     */
    private OnError _onError = OnError.FAIL;

    /** 
     * {@inheritDoc}
     */
    public void start()
    {
        super.start();

        _ws      = this.getString("ws");
        _branch  = this.getString("branch");
        _service = this.getString("service");

        String onError = this.getString("on_error", null);
        if (null != onError)
        {
            // The name must match an OnError constant exactly, or valueOf throws
            // IllegalArgumentException.
            _onError = OnError.valueOf(onError);
        }
    }

    /**
     * {@inheritDoc}
     */
    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>() {
                public ResponseAction call()
                throws Exception
                {
                    return exec();
                }
            });
    }

    // ===== Internals

    private ResponseAction exec()
    throws ServiceException
    {
        try
        {
            // An "error" in the service response is thrown as ServiceException inside callService,
            // so it is also handled by on_error below.
            callService();
        }
        catch (ServiceException e)
        {
            String msg = "Error encountered when deleting branch: " +
                         e.getMessage();
            switch (_onError)
            {
                // WARN logs and then falls through to IGNORE's break. Both end in success.
                case WARN:
                    warn(msg);
                case IGNORE:
                    break;
                case FAIL:
                    error(msg);
                    return fail;
                // Reached only for an OnError constant not listed above. The caught exception
                // propagates unchanged.
                default:
                    throw e;
            }
        }

        return success;
    }

    private void callService()
    throws ServiceException
    {
        // Request body in single-quoted form, for example { request: { workspace: 'ws1', branch:
        // 'b1' } }.
        String msg =
            "{ request: { workspace: '" + _ws +
            "', branch: '" + _branch + "' } }";

        String ret = invokeService(_service, msg);

        // An empty response means success. A non-empty one must be a JSON object, and an "error"
        // member marks failure. Parse errors are not ServiceException, so they skip on_error and
        // propagate.
        if (!StringUtils.isEmpty(ret))
        {
            JsonElement errElem =
                new JsonParser().parse(ret).getAsJsonObject().get("error");

            if (null != errElem)
            {
                throw new ServiceException("error deleting branch: " +
                                           errElem.getAsString());
            }
        }
    }
}
