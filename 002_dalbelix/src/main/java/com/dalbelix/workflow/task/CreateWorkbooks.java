package com.dalbelix.workflow.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.dalbelix.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Creates one blade workbook per JSON document in "params" and optionally starts its services. The
 * response lists the workspace names that were created.
 */
public class CreateWorkbooks extends ServiceTask
{
  private Set<String>   _params         = null;
  private boolean       _startServices  = true;

  @Override
  public void start()
  {
    super.start();
    _params = getOptionalSet("params");
    _startServices = getBoolean("start_services", true);
  }

  @Override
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

/**
 * The actual task action that executes this task and builds workbooks.
 *
 * @return a response where the JSON value of key workbooks is the set of
 *         names of the created workbook workspaces.
 *
 * @throws ServiceException when an error occurs calling the blade workbook
 *         action service.
 * @throws WorkbookException when an error occurs building the workbook
 *         info objects.
 */
  private ResponseAction exec() throws ServiceException, WorkbookException
  {
    // gather and validate workbook info objects
    List<WorkbookInfo> wbsInfo = new ArrayList<WorkbookInfo>();
    // Every param is parsed before any request is sent, so a malformed document throws
    // WorkbookException before any workbook exists.
    for(String param: _params)
    {
      WorkbookInfo wbInfo = WorkbookInfo.fromJson(param);
      wbsInfo.add(wbInfo);
    }

    if (wbsInfo.isEmpty())
    {
      warn("No workbooks to be created");
    }

    Set<String> createdWorkbooks = new HashSet<String>();
    for (WorkbookInfo wbInfo : wbsInfo)
    {
      String wb = buildWb(wbInfo);
      // Workbooks whose response carried no workspace name are left out of the response without a
      // warning.
      if (null != wb)
      {
        createdWorkbooks.add(wb);
      }
    }

    return createSetResponse("workbooks", createdWorkbooks);
  }

/**
 * Build the workbook specified by the workbook info object.
 *
 * @param info The workbook info document.
 *
 * @return The name of the workbook workspace created, or null if creation
 *         of the workbook was not successful.
 *
 * @throws ServiceException if an error occurs when making the service call
 *         to create the workbook.
 */
  private String buildWb(WorkbookInfo info) throws ServiceException
  {
    // create the workbook
    String wbName =
      sendCreateRequest(info.getApp(), info.getTemplate(),
                        info.getPartitions(), info.getUser());

    if (!StringUtils.isEmpty(wbName))
    {
      // Services are started only for a workbook the service reported as created.
      if (_startServices)
      {
        startServices(wbName);
      }
      return wbName;
    }
    return null;
  }

/**
 * Send a service call to create the specified workbook with the template,
 * partitions, and optionally a user passed to the service for this
 * specific workbook.
 *
 * @param app The app name under /blade that the workbook is created under.
 * @param wb The workbook template name to create.
 * @param partitions The partition element values that define this workbook.
 * @param user An optional user name.
 *
 * @return The name of the workbook workspace created from these parameters.
 *
 * @throws ServiceException if an error occurs when making the service call.
 */
  private String sendCreateRequest(String app, String wb,
        List<PartitionElement> partitions, String user) throws ServiceException
  {
    StringBuilder descs = new StringBuilder();
    StringBuilder pes = new StringBuilder();
    boolean added = false;
    // descs and pes are built in step with ", " between items. Two elements give pes like {"id":
    // "a", "level": "L"}, {"id": "b", "level": "L"}.
    for (PartitionElement pe : partitions)
    {
      if (added)
      {
        descs.append(", ");
        pes.append(", ");
      }
      added = true;
      descs.append(pe.description());
      pes.append("{\"id\": ").append(new JsonPrimitive(pe.getId())).append(", \"level\": ")
        .append(new JsonPrimitive(pe.getLevel())).append("}");
    }

    info("Creating workbook " + app + ":" + wb + " (" + descs.toString() + ")");

    String url = "/blade/" + app + "/master/workbook-action-service";
    String usernameParam = "";
    // The username line is omitted when no user is given. Its trailing ",\n" relies on the
    // template line always following.
    if (!StringUtils.isEmpty(user))
    {
      usernameParam = "      \"username\":"
        + new JsonPrimitive(user) + ",\n";
    }

    String partitionEntry = "";
    // partition_element is sent only when there are partitions, again ending in a comma because
    // template follows.
    if (!partitions.isEmpty())
    {
      partitionEntry =
        "      \"partition_element\": ["
          + pes.toString() + "],\n";
    }

    // With one partition and no user, this yields {"create": {"workbook": {"partition_element":
    // [...], "template":"wb"}}}.
    String reqData = "{\n"
        + "\"create\": {\n"
        + "   \"workbook\": {\n"
        + partitionEntry
        + usernameParam
        + "      \"template\":" + new JsonPrimitive(String.valueOf(wb)) + "\n"
        + "   }"
        + "}\n"
        + "}\n";

    return parseResponse(invokeService(url, reqData));
  }

/**
 * Parse the response from the blade workbook service action.  Responses
 * from this service look like this:
 *
 *    { "create":{"workbook":{"workspace_name":"app_2"}}, "errors":{"errors":null} }
 *
 * Where app_2 in this case is the name of the created workbook workspace.
 * If an error occurs, the response is expected to contain an "error" field.
 *
 * @param resp The response string from invoking the service.
 *
 * @return The workbook name that was created for this workbook.  Will be
 *         null if the response does not contain any workspace name data.
 */
  private String parseResponse(String resp)
  {
    String wbName = null;
    if (!StringUtils.isEmpty(resp))
    {
      JsonParser parser = new JsonParser();
      JsonElement respObj = parser.parse(resp);

      // look for the error field first
      JsonElement errorData = respObj.getAsJsonObject().get("error");
      if (null != errorData)
      {
        // An "error" member fails the task through fail(), even if a workspace name is also
        // present.
        throw fail("error creating workbook: "
                                   + errorData.getAsString());
      }

      // expect the result in the following form
      //   "create":{"workbook":{"workspace_name":"app_2"}}
      JsonElement elData = respObj.getAsJsonObject().get("create");
      // Each level is descended only if it is an object. A missing or non-object level stops the
      // walk, and the method returns null.
      if ((null != elData) && elData.isJsonObject())
      {
        elData = elData.getAsJsonObject().get("workbook");
      }
      // lookup the workspace name
      if ((null != elData) && elData.isJsonObject())
      {
        elData = elData.getAsJsonObject().get("workspace_name");
      }

      // only accept a primitive string as the name
      if ((null != elData) && elData.isJsonPrimitive())
      {
        JsonPrimitive p = elData.getAsJsonPrimitive();
        if ((null != p) && p.isString())
        {
          wbName = p.getAsString();
        }
      }
    }
    return wbName;
  }
}
