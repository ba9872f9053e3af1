/*
 * Imports a workspace archive as the master workbook of an application through the batch service.
 * start reads the app name, the archive source and two flags. execute hands exec to the task
 * executor, which builds a single create_workspace JSON request aimed at /blade/<app>/master and
 * turns the service's success check into the shared success or fail action.
 */
package com.dalbelix.workflow.task;

import com.google.gson.JsonPrimitive;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class ImportWorkbookMaster extends ServiceTask
{

    private String _app = null;

    private String _src = null;

    private boolean _overwrite = false;

    private boolean _startServices = true;

    @Override
    public void start()
    {
        // The inherited setup runs before this task's own attributes are read.
        super.start();
        _app = getString("app");
        _src = getString("src");
        _overwrite = getBoolean("overwrite", false);
        _startServices = getBoolean("start_services", true);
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

    private ResponseAction exec() throws ServiceException
    {
        // For app "sales" this gives /blade/sales/master.
        String dest = "/blade/" + _app + "/master";

        info("Importing workbook master from '" + _src + "'");

        // The booleans become bare JSON literals, not quoted strings.
        String overwriteParam = _overwrite ? "true" : "false";
        String startServicesParam = _startServices ? "true" : "false";

        // copy_ws is always true. overwrite and start_services come from attributes whose defaults
        // are false and true. The destination and src go in as escaped JSON strings.
        String request = "{ \"create_workspace\": { " +
                "\"dest_path\": " + new JsonPrimitive(dest) + ", " +
                "\"src_archive\": " + new JsonPrimitive(_src) + ", "+
                "\"archive_type\": \"ws\"" +
                ", \"overwrite\": " + overwriteParam +
                ", \"start_services\": " + startServicesParam +
                ", \"copy_ws\": true" +
                "} }";

        // A negative check returns fail instead of throwing, so the outcome is reported as a
        // normal task result.
        if (checkBatchServiceSuccess(invokeBatchService(request), "create_workspace"))
            return success;

        else
            return fail;
    }
}
