/*
 * Sends one refresh request per workbook listed in the "workbooks" setting, each entry a JSON
 * workbook description. Requests go to /blade/<app>/master/workbook-action-service for the
 * workbook's app and name the refresh groups, which default to "default" and "__legacy_ui". The
 * first request that fails ends the task, and if_missing decides the result when no workbooks are
 * given.
 */
package com.dalbelix.workflow.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalbelix.util.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class RefreshWorkbooks extends WorkbookTask
{
    private Set<String> _wbSet = null;
    private Set<String> _refreshGroups = null;
    private MissingFileAction _ifMissing = MissingFileAction.WARN;
    
    @Override
    public void start()
    {
        super.start();
        
        _wbSet = getOptionalSet("workbooks");
        
        if(null==_wbSet)
        {
            _wbSet = new HashSet<String>();
        }
        
        _refreshGroups = getOptionalSet("refresh_groups");
        
        // A missing or empty refresh_groups falls back to the two default groups, so the request's
        // group list is never empty.
        if(null==_refreshGroups || _refreshGroups.isEmpty())
        {
            _refreshGroups = new HashSet<String>();
            _refreshGroups.add("default");
            _refreshGroups.add("__legacy_ui");
        }
        
        String ifMissing = getString("if_missing", null);
        
        if(null != ifMissing)
        {
            // valueOf needs the exact constant name, such as "FAIL"; any other string throws
            // IllegalArgumentException from start.
            _ifMissing = MissingFileAction.valueOf(ifMissing);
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
     * Refresh the selected workbooks.
     * 
     * @throws ServiceException
     */
    private ResponseAction exec()
        throws ServiceException
    {
        // if we're missing files, then do the requested action here
        if(_wbSet.isEmpty())
        {
            // FAIL fails the task, while IGNORE and WARN both succeed, and WARN also logs a
            // warning.
            switch(_ifMissing)
            {
            case FAIL:
                error("No workbooks provided to be refreshed");
                return fail;
            case IGNORE:
                return success;
            case WARN:
                warn("No workbooks provided to be refreshed");
                return success;
            }
        }

        // Workbooks are refreshed one at a time, and the first failed request ends the task
        // without sending the rest.
        for(String wbEntry : _wbSet)
        {
            WorkbookInfo wb = WorkbookInfo.fromJson(wbEntry);

            if(!sendRefreshRequest(wb))
            {
                return fail;
            }
        }

        return success;
    }
    
    /**
     * Sends the refresh request for a single workbook
     */
    private boolean sendRefreshRequest(WorkbookInfo wb)
        throws ServiceException
    {
        // A workbook with an empty name is skipped but counts as success, so it does not stop the
        // others.
        if(StringUtils.isEmpty(wb.getName()))
        {
            warn("Bad workbook name '"+wb.getName()+"'.  Creation incomplete?");
            return true;
        }
        
        info("refreshing '"+wb.getName()+"'");
        
    	String service = "/blade/" + wb.getApp() + "/master/workbook-action-service";

        String workspaceName = "";
        
        // Empty names have already returned above, so workspace_name is always present here;
        // username is added only when the workbook has a user.
        if(!StringUtils.isEmpty(wb.getName()))
        {
            workspaceName =
                ",\n      \"workspace_name\":"+jsonString(wb.getName());
        }

        String username = "";
        if (!StringUtils.isEmpty(wb.getUser()))
        {
            username =
        		",\n      \"username\":"+jsonString(wb.getUser());
        }        
           
    	StringBuilder groups = new StringBuilder();
    	
    	// Example: groups default and __legacy_ui yield ,"group": ["default", "__legacy_ui"] after
    	// the workbook object, in the set's iteration order.
    	if(!_refreshGroups.isEmpty())
    	{
    		groups.append(",\n  \"group\": [");
    	}
    	
    	boolean first = true;
    	
    	for(String refreshGroup : _refreshGroups)
    	{
    		if(!first)
    		{
    			groups.append(", ");
    		}
    		
    		first = false;
    		
    		groups.append(jsonString(refreshGroup));
    	}
    	
    	if(!_refreshGroups.isEmpty())
    	{
    		groups.append("]");
    	}
    	
    	String groupsStr = groups.toString();

        // The request has the shape {"refresh": {"workbook": {"template": ..., "workspace_name":
        // ..., "username": ...}, "group": [...]}}, with every value passed through jsonString.
        String request =
        	"{\n"+
        	"\"refresh\": {\n" +
        	"   \"workbook\": {\n"+
        	"      \"template\":"+jsonString(wb.getTemplate())+workspaceName+username+"\n"+
        	"   }"+groupsStr+"}\n"+
        	"}\n";
        
        
      	String jobResult = invokeService(service, request);
      	
      	// the response may carry an error
      	if(!StringUtils.isEmpty(jobResult))
      	{
      		// The response must parse as a JSON object; an "error" member fails this workbook and
      		// is logged through getAsString.
      		JsonObject response =
        		new JsonParser().parse(jobResult).getAsJsonObject();
        	
        	JsonElement error = response.get("error");
        	if(null != error)
        	{
        		error("error refreshing workbook '"+wb.getName()+"': "+
        			error.getAsString());
        		return false;
        	}
      	}
        
        return true;
    }
}
