/*
 * Restores a named workspace from a source file path by sending a JSON request along one of two
 * routes. start reads the task parameters, execute hands exec to the inherited async submit, and
 * exec picks the route. If a service is configured, the request goes straight to that service and
 * can be followed by a call that starts the workspace's services. Otherwise it goes to the batch
 * service, with start_services carried inside the request, and a bad response comes back as fail
 * instead of an exception.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.StringUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * [%task]
 * type = "dalbelix.workflow.task.RestoreWorkspace"
 *
 * workspace    = "[%workspace]"
 * src          = "/path/to.filedb"
 * overwrite    = false               # optional, defaults to false
 * start_services = false             # optional, defaults to false
 * service      = "/bloxweb/batch"    #optional
 *
 *
 * [/task]
 * </pre>
 */
public class RestoreWorkspace extends ServiceTask {

    private String _workspace = null;
    private String _src = null;
    private boolean _overwrite = false;
    private boolean _startServices = false;
    private String _service = null;

    @Override
    public void start() {
        // super.start runs the inherited setup that reads the transport and timeout settings,
        // which every later service call depends on.
        super.start();
        _workspace = getString("workspace");
        _src = getString("src");
        _overwrite = getBoolean("overwrite", false);
        _startServices = getBoolean("start_services", false);
        _service = getString("service", null);
    }

    public CompletableFuture<ResponseAction> execute() {
        return submit(new Callable<ResponseAction>() {
            @Override
            public ResponseAction call() throws Exception {
                return exec();
            }
        });
    }

    private ResponseAction exec() throws ServiceException {
        // An empty or absent service parameter selects the batch route; service = "/bloxweb/batch"
        // selects the direct route instead.
        if (StringUtils.isEmpty(_service)) {
            return useCustomHandler();
        } else {
            return useConnectBloxHandler();
        }
    }

    private ResponseAction useConnectBloxHandler() throws ServiceException {
        info("Restoring workspace '" + _workspace + "' from '" + _src + "' using service '" + _service + "'");

        String overwrite = (_overwrite ? "true" : "false");

        String jsonServiceInput = "{ \"import_workspace\": { " +
                "\"src_filepath\": \"" + _src + "\"" +
                ", \"name\": \"" + _workspace + "\"" +
                ", \"overwrite\": " + overwrite + " } }";

        invokeService(_service, jsonServiceInput);

        // Services are started through the lb-web admin path, on the resolved transport's host and
        // the admin port.
        if (_startServices) {
            startServices(_workspace, ADMIN_SERVICE_4, ADMIN_PORT_4);
        }

        // The direct route never inspects the response text; its failures arrive only as
        // ServiceException from invokeService.
        return success;
    }

    private ResponseAction useCustomHandler() throws ServiceException {
        info("Restoring workspace '" + _workspace + "' from '" + _src + "'");

        String overwrite = (_overwrite ? "true" : "false");
        String startServices = (_startServices ? "true" : "false");

        String input = "{ \"restore_workspace\": { \"workspace\": \"" + _workspace + "\"" +
                ", \"source\": \"" + _src + "\"" +
                ", \"overwrite\": " + overwrite +
                ", \"start_services\": " + startServices + "} }";

        String response = invokeBatchService(input);

        // The reply must contain a restore_workspace object whose success flag is true; any other
        // shape is logged and returned as fail.
        if (checkBatchServiceSuccess(response, "restore_workspace")) {
            return success;
        }

        return fail;
    }

}
