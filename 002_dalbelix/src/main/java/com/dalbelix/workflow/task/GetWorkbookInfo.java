/*
 * Fetches information on an app's workbooks, optionally narrowed by template and user, and outputs
 * two sets: "workbooks" with each entry's JSON text and "paths" with each non-empty name. exec
 * handles a lookup exception according to on_error and an empty result according to if_missing.
 * Both settings are read in start() by enum name, so an unknown name makes start() throw
 * IllegalArgumentException.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Gets information about the workbooks in a repo.
 *
 */
public class GetWorkbookInfo extends WorkbookTask
{
    private String _app = null;
    private String _template = null;
    private String _user = null;
    /**
     * By default a lookup error fails the task and an empty result only warns.
     */
    private OnError _onError = OnError.FAIL;
    private MissingFileAction _ifMissing = MissingFileAction.WARN;

    public void start()
    {
        super.start();

        _app = getString("app");
        _template = getString("template", null);
        _user = getString("user", null);

        String onError = getString("on_error", null);
        if (null != onError)
        {
            _onError = OnError.valueOf(onError);
        }

        String ifMissing = getString("if_missing", null);
        if (null != ifMissing)
        {
            _ifMissing = MissingFileAction.valueOf(ifMissing);
        }
    }

    @Override
    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>()
                      {
                          public ResponseAction call()
                              throws ServiceException, WorkbookException, Exception
                          {
                              return exec();
                          }
                      });
    }

    private ResponseAction exec()
        throws ServiceException, WorkbookException, Exception
    {
        List<WorkbookInfo> workbooks = null;
        try
        {
            // template and user may be null here when not configured.
            workbooks = getWorkbookInfo(_app, _template, _user);            
        }
        catch (Exception ex)
        {
            String error =
                "Error encountered trying to get workbook info: " +
                ex.getMessage();
            
            // IGNORE and WARN continue with no workbooks, which then also passes the if_missing
            // check below; FAIL logs and fails; any other OnError constant rethrows the original
            // exception. Example: on_error WARN with if_missing FAIL logs the warning and then
            // fails with "No workbooks found".
            switch (_onError)
            {
                case IGNORE:
                {
                    workbooks = new ArrayList<WorkbookInfo>();                    
                    break;
                }
                case WARN:
                {
                    warn(error);
                    workbooks = new ArrayList<WorkbookInfo>();                    
                    break;
                }
                case FAIL:
                {
                    error(error);
                    return fail;
                }
                default:
                    throw ex;
            }
        }

        if (workbooks.isEmpty())
        {
            // IGNORE and WARN go on with an empty list, so both outputs are then empty sets.
            switch (_ifMissing)
            {
                case IGNORE:
                {
                    workbooks = new ArrayList<WorkbookInfo>();                    
                    break;
                }
                case WARN:
                {
                    warn("No workbooks found");
                    workbooks = new ArrayList<WorkbookInfo>();                    
                    break;
                }
                case FAIL:
                {
                    error("No workbooks found");
                    return fail;
                }
            }            
        }

        Set<String> wbNames = new HashSet<String>();
        Set<String> paths = new HashSet<String>();
        
        // Both outputs are HashSets, so duplicate entries collapse and order is not kept.
        for (WorkbookInfo w : workbooks)
        {
            wbNames.add(w.toJsonString());

            if (!StringUtils.isEmpty(w.getName()))
            {
                paths.add(w.getName());
            }
        }

        Map<String, Set<String>> responseValues = new HashMap<String, Set<String>>();
        responseValues.put("workbooks", wbNames);
        responseValues.put("paths", paths);

        return createSetResponse(responseValues);
    }
}
