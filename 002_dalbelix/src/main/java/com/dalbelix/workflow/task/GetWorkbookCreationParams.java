/*
 * Looks up the workbook configurations for a template in an app through
 * WorkbookTask.getWorkbookConfigs and outputs each one's JSON text in the set "params". start()
 * requires both app and template after the base setup. execute() runs exec on the executor through
 * submit, and exceptions from the lookup propagate through the returned future.
 */
package com.dalbelix.workflow.task;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Gets the workbook creation parameters that should be used when
 * creating a workbook from a template.
 *
 */
public class GetWorkbookCreationParams extends WorkbookTask
{
    private String _app = null;
    private String _template = null;
    
    public void start()
    {
        super.start();
        
        _app = getString("app");
        _template = getString("template");
    }

    @Override
    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>()
                      {
                          public ResponseAction call()
                              throws ServiceException, WorkbookException
                          {
                              return exec();
                          }
                      });
    }

    private ResponseAction exec()
        throws ServiceException, WorkbookException
    {
        info("Getting workbook creation parameters for '" +
             _template + "' in '" + _app + "'");

        List<WorkbookInfo> workbookConfigs =
            getWorkbookConfigs(_app, _template);

        // Configs with identical JSON collapse to one entry, and the set has no order; an empty
        // config list gives an empty set rather than a failure.
        Set<String> params = new HashSet<String>();
        for (WorkbookInfo c : workbookConfigs)
        {
            params.add(c.toJsonString());
        }

        return createSetResponse("params", params);
    }
}
