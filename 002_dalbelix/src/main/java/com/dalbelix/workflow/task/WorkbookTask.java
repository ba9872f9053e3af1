/*
 * Fetches workbook listings from a blade's workbook services and turns each JSON entry into a
 * WorkbookInfo. getWorkbookInfo and getWorkbookConfigs each build a request body by hand and send
 * it through the inherited invokeService. Each then checks for a top-level "error" member and
 * descends to the "workbook" array under the method's key. That array goes to parseWorkbooksFrom,
 * which applies the optional template filter and fills defaults for missing fields. jsonString
 * quotes caller values before they are spliced into the hand-built request strings.
 */
package com.dalbelix.workflow.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.dalbelix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses get these workbook helpers on top of the service invocation inherited from
 * ServiceTask.
 */
public abstract class WorkbookTask
  extends ServiceTask
{
  /**
   *  Return a list of workbook instances underneath a blade, filtered by
   *  template if one is given.
   *
   *  @param blade the blade on which these instances live.
   *
   *  @param template the template to filter on.
   *
   *  @param maybeUsername If non-empty then only get workbooks for the user.
   */
  protected List<WorkbookInfo> getWorkbookInfo(String blade, String template,
                                               String maybeUsername)
    throws ServiceException, WorkbookException
  {
    List<WorkbookInfo> wbInfoList = new ArrayList<>();

    String serviceName = "/blade/" + blade + "/master/workbook-service";

    // The method name is both the request key and the key the response body is read from further
    // down, so the two always change together.
    String method = "get_list";
    String listWorkbookMsg =  "{\"" + method + "\": {} }";

    // A username switches to the per-user request; for example "u1" produces
    // {"get_user_access":{"username":"u1"}} instead of the full listing.
    if (!StringUtils.isEmpty(maybeUsername)) {
      method = "get_user_access";
      listWorkbookMsg =  "{\"" + method + "\":{\"username\":"
        + jsonString(maybeUsername) + "}}";
    }

    String invokeResponse =
        this.invokeService(serviceName, listWorkbookMsg);

    // A null or empty response yields an empty list rather than an error.
    if (!StringUtils.isEmpty(invokeResponse))
    {
      // Malformed response text makes Gson throw an unchecked exception, which reaches the caller
      // unchanged.
      JsonElement response =
        new JsonParser().parse(invokeResponse);

      // Check for error.
      JsonElement maybeError =
        response.getAsJsonObject().get("error");
      // An "error" member takes precedence over any body and aborts the listing with a
      // WorkbookException.
      if (null != maybeError)
        throw new WorkbookException("error listing workbooks: "
                                    + maybeError.getAsString());

      JsonObject responseObj = response.getAsJsonObject();
      if (null == responseObj) return wbInfoList;

      // Each missing level, first the method key and then "workbook", ends early with an empty
      // list.
      JsonElement responseBodyJson =
        responseObj.get(method);
      if (null == responseBodyJson) return wbInfoList;

      JsonObject responseBodyObj =
        responseBodyJson.getAsJsonObject();
      if (null == responseBodyObj) return wbInfoList;

      JsonElement workbookList =
        responseBodyObj.get("workbook");
      if (null == workbookList) return wbInfoList;

      JsonArray workbooks =
        workbookList.getAsJsonArray();
      if (null != workbooks)
      {
        // Template filtering and the username fallback both happen inside parseWorkbooksFrom.
        wbInfoList.addAll(parseWorkbooksFrom(workbooks, blade, template,
                                             maybeUsername));
      }
    }

    return wbInfoList;
  }

  protected List<WorkbookInfo> getWorkbookConfigs(String blade,
                                                  String template)
    throws ServiceException, WorkbookException
  {
    List<WorkbookInfo> wbInfoList =
      new ArrayList<WorkbookInfo>();

    String serviceName =
        "/blade/" + blade + "/master/workbook-action-service";

    String method = "get_template_batch";
    // Unlike the listing request, the template is always sent here, quoted through jsonString.
    String listWorkbookMsg =  "{\"" + method
      + "\": {\"template\":" + jsonString(template) + "} }";

    String invokeResponse =
        this.invokeService(serviceName, listWorkbookMsg);

    if (!StringUtils.isEmpty(invokeResponse))
    {
      JsonElement response =
        new JsonParser().parse(invokeResponse);

      // Check for error.
      JsonElement maybeError =
        response.getAsJsonObject().get("error");
      if (null != maybeError)
        throw new WorkbookException("error getting workbook configs: "
                                    + maybeError.getAsString());

      // A missing body or "workbook" member returns the empty list; the template is passed on
      // again, so entries for other templates are dropped.
      JsonElement responseBodyJson =
        response.getAsJsonObject().get(method);
      if (null == responseBodyJson) return wbInfoList;

      JsonElement workbookList =
        responseBodyJson.getAsJsonObject().get("workbook");
      if (null == workbookList) return wbInfoList;

      JsonArray workbooks =
        workbookList.getAsJsonArray();

      // With a null username, each WorkbookInfo takes its username from the entry's own "username"
      // member, or stays null if that is absent.
      wbInfoList.addAll(parseWorkbooksFrom(workbooks, blade, template,
                                           null));
    }

    return wbInfoList;
  }

  /**
   * Converts entries in array order. Every entry must carry "template", and every partition must
   * carry "level" and "id", or getAsString is called on null and throws. "id", "workspace_name",
   * "workspace_filepath" and "partition_element" are optional.
   */
  protected List<WorkbookInfo> parseWorkbooksFrom(JsonArray workbooks,
                                                  String blade,
                                                  String template,
                                                  String maybeUsername)
  {
    List<WorkbookInfo> wbInfoList = new ArrayList<>();
    for (int i=0; i<workbooks.size(); i++)
    {
      JsonObject workbook = workbooks.get(i).getAsJsonObject();

      String workbookTemplate =
        workbook.get("template").getAsString();

      // Filter based on template, if needed.
      if (!StringUtils.isEmpty(template) && !workbookTemplate.equals(template))
        continue;

      // -1 stands for an entry without an "id".
      int wbId = -1;
      JsonElement jsonId =
          workbook.get("id");
      if (null != jsonId) wbId = jsonId.getAsInt();

      String wbName = "";
      JsonElement jsonName =
        workbook.get("workspace_name");
      if (null != jsonName)
        wbName = jsonName.getAsString();

      String wbPath = "";
      JsonElement jsonPath =
        workbook.get("workspace_filepath");
      if (null != jsonPath)
        wbPath = jsonPath.getAsString();

      JsonElement jsonPartitions =
        workbook.get("partition_element");

      List<PartitionElement> elements =
        new ArrayList<PartitionElement>();

      if (null != jsonPartitions)
      {
        JsonArray partitions = jsonPartitions.getAsJsonArray();
        for (int j=0; j<partitions.size(); j++)
        {
          JsonObject part = partitions.get(j).getAsJsonObject();
          String level =
            part.get("level").getAsString();
          String partId =
            part.get("id").getAsString();

          // The label falls back to the partition id when "label" is absent.
          String partLabel = partId;
          JsonElement jsonLabel =
              part.get("label");
          if (null != jsonLabel)
            partLabel = jsonLabel.getAsString();

          elements.add(new PartitionElement(partId, level,
                                            partLabel));
        }
      }

      // If we passed in a username to go with this one, use that.
      // Else parse the one we got in the JSON.
      String username = maybeUsername;
      JsonElement jsonUsername = workbook.get("username");
      if (null != jsonUsername)
        username = jsonUsername.getAsString();

      wbInfoList.add(new WorkbookInfo(wbId, wbName, wbPath,
                                      workbookTemplate, blade,
                                      username, elements));
    }
    return wbInfoList;
  }

  /**
   *  Quote a value as an escaped JSON string literal.
   */
  protected static String jsonString(String value)
  {
    // String.valueOf turns null into "null", so a null value is sent as the quoted string "null".
    // Gson escapes quotes and backslashes, so a"b becomes "a\"b".
    return new JsonPrimitive(String.valueOf(value)).toString();
  }
}
