package com.dalbelix.workflow.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dalbelix.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Delete a list of workbooks
 * 
 * <table>
 *   <caption>Configuration Properties</caption>
 *   <tr><th>Name</th><th>Description</th><th>Default</th></tr>
 *   <tr><td>workbooks</td><td>List of workbooks to delete (see below)</td><td></td></tr>
 *   <tr><td>stop_services</td>
 *       <td>If <i>true</i>, stop any running services associated with workbooks</i></td>
 *       <td>false</td></tr>
 *   <tr><td>if_missing</td>
 *       <td>Action to take if a workbook doesn't exist. One of:
 *       <ul>
 *         <li>IGNORE: Don't do anything and continue</li>
 *         <li>WARN: Log a warning and continue</li>
 *         <li>FAIL: Log an error and abort the job</li>
 *       </ul></td>
 *       <td>WARN</td></tr>
 * </table>
 * 
 * Includes the following Workflow configuration properties:
 *
 * <table>
 *   <caption>Workflow Properties</caption>
 *   <tr><th>Name</th><th>Description</th><th>Default</th></tr>
 *   <tr><td>workflow.host</td>
 *       <td>Name (or IP) of the Workflow server host</td><td>localhost</td></tr>
 *   <tr><td>workflow.port</td><td>Workflow service port</td><td>8019</td></tr>
 *   <tr><td>workflow.service</td><td>Relative path to Workflow service</td>
 *       <td>system/workbook-action-service</td></tr>
 * </table>
 * 
 * The workbook "template" property is required. If only name is specified
 * then the tenant id is assumed to be "master".
 * 
 * If both name and tenant id are specified, then both must match the workbook
 * properties in order to be deleted.
 *
 * <table>
 *   <caption>Example .ini config</caption>
 *   <tr><td>ClassName=com.dalbelix.workflow.task.DeleteWorkbooks</td></tr>
 *   <tr><td>workbook_1={"tenantId":"0123456789", "template": "myapp", "name": "myid"}</td></tr>
 *   <tr><td>workbook_2={"template": "myapp", "name": "myid0"}</td></tr>
 *   <tr><td>workbook_3={"template": "myapp2", "id": "12345"}</td></tr>
 * </table>
 */
public class DeleteWorkbooks extends WorkbookTask
{
    private Set<String> _wbSet = null;
    private boolean _stopServices = false;
    private MissingFileAction _ifMissing = MissingFileAction.WARN;

    /**
     * {@inheritDoc}
     */
    public void start()
    {
        super.start();

        _wbSet = this.getOptionalSet("workbooks");
        // An empty set when unconfigured, so exec can test isEmpty and loop without a null check.
        if (null == _wbSet)
        {
            _wbSet = new HashSet<String>();
        }
        _stopServices = this.getBoolean("stop_services", false);

        String ifMissing = this.getString("if_missing", null);
        if (null != ifMissing)
        {
            _ifMissing = MissingFileAction.valueOf(ifMissing);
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
    throws ServiceException, WorkbookException
    {
        // Under IGNORE or WARN an empty list falls through to the loop, which does nothing, and
        // the task returns success.
        if (_wbSet.isEmpty())
        {
            switch(_ifMissing)
            {
                case IGNORE:
                    break;
                case WARN:
                    warn("No workbooks provided to be deleted");
                    break;
                case FAIL:
                    error("No workbooks provided to be deleted");
                    return fail;
            }
        }

        List<String> serviceNames = new ArrayList<String>();
        // Each entry is a JSON object read by WorkbookInfo.fromJson. The first failed delete
        // returns fail at once. Earlier workbooks stay deleted and no services are stopped.
        for (String wb : _wbSet)
        {
            WorkbookInfo wbInfo = WorkbookInfo.fromJson(wb);
            if (!sendDeleteRequest(wbInfo))
            {
                return fail;
            }
            // Service names are the workbook names, collected only after a successful delete.
            serviceNames.add(wbInfo.getName());
        }

        // Services stop only after every delete has succeeded.
        if (_stopServices && !serviceNames.isEmpty())
        {
            stopServices(serviceNames);
        }

        return success;
    }

    private boolean sendDeleteRequest(WorkbookInfo wbInfo)
    throws ServiceException
    {
        info("deleting '" + wbInfo.getName() + "'");
        // The path is built from the workbook's app.
        String reqPath = "/blade/" + wbInfo.getApp() +
            "/master/workbook-action-service";

        String workspaceInfo = "";
        if(!StringUtils.isEmpty(wbInfo.getName()))
        {
            workspaceInfo += ",\n      \"workspace_name\":" + jsonString(wbInfo.getName());
        }
        // -1 means no id was given. The id is written as a bare JSON number.
        if(wbInfo.getId() != -1)
        {
            workspaceInfo += ",\n      \"id\": " + wbInfo.getId();
        }

        // For example, template "myapp" and name "myid" with no id give
        // {"delete":{"workbook":{"template":"myapp","workspace_name":"myid"}}}, ignoring
        // whitespace.
        String reqBody = "{\n" +
                         "\"delete\": {\n" +
                         "   \"workbook\": {\n" +
                         "      \"template\":" + jsonString(wbInfo.getTemplate()) + workspaceInfo + "\n" +
                         "   }\n" +
                         "}\n" +
                         "}\n";

        String ret = invokeService(reqPath, reqBody);

        // An empty response means success. An "error" member is logged and returns false instead
        // of throwing.
        if (!StringUtils.isEmpty(ret))
        {
            JsonElement errElem =
                new JsonParser().parse(ret).getAsJsonObject().get("error");

            if (null != errElem)
            {
                error("error deleting workbook '" + wbInfo.getName() + "': " +
                          errElem.getAsString());
                return false;
            }
        }

        return true;
    }
}
