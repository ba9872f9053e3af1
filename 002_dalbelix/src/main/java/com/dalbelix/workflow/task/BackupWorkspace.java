/*
 * Backs up a named workspace to a destination path by sending a JSON request to one of two
 * handlers. start reads the task settings into fields and must run before execute, which hands
 * exec to submit. exec sends an export_workspace request to the configured service when one is
 * given. Otherwise it sends a backup_workspace request to the batch service, which can carry an
 * optional key.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.StringUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class BackupWorkspace extends ServiceTask
{
    private String _workspace = null;
    private String _dest = null;
    private String _key = null;
    private String _service = null;

    public void start()
    {
        super.start();
        _workspace = getString("workspace");
        _dest = getString("dest");
        // key and service default to null when unset, and either one being empty selects how the
        // backup is done and what the request contains.
        _key = getString("key", null);
        _service = getString("service", null);
    }

    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>()
        {
            public ResponseAction call() throws Exception
            {
                return exec();
            }
        });
    }

    private ResponseAction exec() throws ServiceException
    {
        // if a ConnectBlox service wasn't provided, then we rely on the
        // custom backup_workspace batch service
        if (StringUtils.isEmpty(_service))
            return useCustomHandler();
        else
            return useConnectBloxHandler();
    }

    private ResponseAction useConnectBloxHandler() throws ServiceException
    {
        info("Backing up workspace '" + _workspace + "' to '" + _dest + 
            "' using service '" + _service + "'");
        // The request always asks for overwrite, and dest and the workspace name are placed into
        // the JSON text as given.
        String jsonServiceInput = "{ \"export_workspace\": { " +
            "\"dest_filepath\": \"" + _dest + "\", " +
            "\"name\": \"" + _workspace + "\", " +
            "\"overwrite\": true } }";
        invokeService(_service, jsonServiceInput);
        // Returns success once invokeService returns, without inspecting its response, so only a
        // thrown ServiceException stops the task here.
        return success;
    }

    private ResponseAction useCustomHandler() throws ServiceException
    {
        info("Backing up workspace '" + _workspace + "' to '" + _dest + "'");
        // keyMember stays empty when no key is set, so the key member is left out rather than sent
        // empty; e.g. key abc adds , "key": "abc" just before the closing braces.
        String keyMember = "";
        if (!StringUtils.isEmpty(_key))
            keyMember = ", \"key\": \"" + _key + "\"";
        String response = invokeBatchService("{ \"backup_workspace\": { " +
            "\"workspace\": \"" + _workspace + "\", \"dest\": \"" + _dest + 
            "\"" + keyMember + "} }");
        // Success or failure comes from checkBatchServiceSuccess applied to the response for the
        // backup_workspace command.
        if (checkBatchServiceSuccess(response, "backup_workspace"))
            return success;
        else
            return fail;
    }
}
