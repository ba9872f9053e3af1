/*
 * Asks a configured service to replace a workspace's default branch with a given branch, sending
 * the workspace and branch as the request's workspace and older_branch. An "error" member in the
 * service's reply becomes a ServiceException, which exec handles according to on_error. FAIL logs
 * the error and fails, WARN logs it and succeeds, IGNORE succeeds silently, and any other constant
 * rethrows.
 */
package com.dalbelix.workflow.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.dalbelix.util.StringUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class ReplaceDefaultBranch extends ServiceTask
{
	private String _ws = null;
	private String _service = null;
	private String _branch = null;
	/**
	 * Without on_error, a service error fails the task.
	 */
	private OnError _onError = OnError.FAIL;
    
	@Override
	public void start()
	{
	    super.start();
	    
		_ws = getString("ws");
		_branch = getString("branch");
		_service = getString("service");

        String onError = getString("on_error", null);
		
        if(null != onError)
        {
            // valueOf needs the exact constant name; any other string throws
            // IllegalArgumentException from start.
            _onError = OnError.valueOf(onError);
        }
	}
	
	@Override
    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>() {
            @Override
            public ResponseAction call() throws Exception
            {
                return exec();
            }
        });
    }

	/**
	 * Calls the service that replaces the default branch of the workspace,
	 * handling errors as configured by on_error
	 * 
	 * @throws ServiceException
	 */
	private ResponseAction exec()
            throws ServiceException
    {
        try
        {
	        // Only a ServiceException is caught below; other runtime errors propagate out of the
	        // callable.
	        callService(); 
        }
        catch(ServiceException e)
        {
            String msg = 
                "Error encountered when replacing default branch: " +
                e.getMessage();
            
            switch(_onError)
            {
            case FAIL:
                error(msg);
                return fail;
            case IGNORE:
                break;
            case WARN:
                warn(msg);
                break;
            default:
                // Any other OnError constant rethrows the exception to the caller of the callable.
                throw e;
            }
        }

	    return success;
	}
	
    private void callService()
    	throws ServiceException
    {

        // The keys are written in lenient JSON form, and the values as escaped JSON strings.
        String request = 
            "{ request: { workspace: " + new JsonPrimitive(_ws) + ", older_branch: " + new JsonPrimitive(_branch) + " } }";

        // An empty reply counts as success; otherwise it must parse as a JSON object, and its
        // "error" member, if present, is thrown as a ServiceException for exec to handle.
        String jobResult = invokeService(_service, request);
        
        if(!StringUtils.isEmpty(jobResult))
        {
        	JsonObject response =
        		new JsonParser().parse(jobResult).getAsJsonObject();
        	
        	JsonElement error = response.get("error");
        	if(null != error)
        	{
        		throw new ServiceException("error replacing default branch: "+
        			error.getAsString());
        	}
        }
    }
}
