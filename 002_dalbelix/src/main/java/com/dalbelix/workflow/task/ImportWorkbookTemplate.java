/*
 * Imports a workspace archive as a named template of an application through the batch service, and
 * can link the template to that application. start reads the attributes. execute hands exec to the
 * task executor, which builds one create_workspace request for /blade/<app>/templates/<template>
 * and returns success or fail depending on the service check.
 */
package com.dalbelix.workflow.task;

import com.google.gson.JsonPrimitive;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class ImportWorkbookTemplate extends ServiceTask
{

    private String _app = null;

    private String _template = null;

    private String _src = null;

    private boolean _overwrite = false;

    private boolean _startServices = true;

    private boolean _link = true;

    @Override
    public void start()
    {
        super.start();
        _app = getString("app");
        _template = getString("template");
        _src = getString("src");
        _overwrite = getBoolean("overwrite", false);
        _startServices = getBoolean("start_services", true);
        _link = getBoolean("link", true);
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
        // For app "sales" and template "budget" this gives /blade/sales/templates/budget.
        String dest = "/blade/" + _app + "/templates/" + _template;

        info("Importing workbook template '" + _template + "' from '" + _src + "'");

        String overwriteParam = _overwrite ? "true" : "false";
        String startServicesParam = _startServices ? "true" : "false";
        // This stays empty when link is false, so the request then carries no link fields at all.
        String linkParam = "";

        if (_link)
            linkParam = ", \"link_app\": " + new JsonPrimitive(_app) +
                ", \"link_template\": " + new JsonPrimitive(_template);
        
        // The link fields go after copy_ws and each starts with its own comma, so the object stays
        // valid whether or not they are present.
        String request = "{ \"create_workspace\": { " +
                "\"dest_path\": " + new JsonPrimitive(dest) + ", " +
                "\"src_archive\": " + new JsonPrimitive(_src) + ", " +
                "\"archive_type\": \"ws\"" +
                ", \"overwrite\": " + overwriteParam +
                ", \"start_services\": " + startServicesParam +
                ", \"copy_ws\": true" +
                linkParam +
                "} }";

        if (checkBatchServiceSuccess(invokeBatchService(request), "create_workspace"))
            return success;

        else
            return fail;
    }
}
