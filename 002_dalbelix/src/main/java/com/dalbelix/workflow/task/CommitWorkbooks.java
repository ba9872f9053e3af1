/*
 * Commits a set of workbooks, each given as a serialized WorkbookInfo JSON value, by posting one
 * commit request per workbook to its app's workbook-action-service. start reads the workbook set,
 * the commit groups and the if_missing policy, and execute then hands exec to submit. exec applies
 * the if_missing policy when the set is empty, then commits the workbooks in the set's iteration
 * order. It stops at the first workbook whose response carries an error.
 */
package com.dalbelix.workflow.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dalbelix.util.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class CommitWorkbooks extends WorkbookTask
{
    private Set<String> _wbSet = null;
    private Set<String> _commitGroups = null;
    private MissingFileAction _ifMissing = MissingFileAction.WARN;

    public void start()
    {
        super.start();
        // An absent workbooks setting becomes an empty set, so exec can test isEmpty without a
        // null check.
        _wbSet = getOptionalSet("workbooks");
        if (null == _wbSet)
            _wbSet = new HashSet<String>();
        _commitGroups = getOptionalSet("commit_groups");
        // An explicitly empty commit_groups list is treated like an absent one, so after start at
        // least one group is sent with every commit.
        if (null == _commitGroups || _commitGroups.isEmpty())
        {
            _commitGroups = new HashSet<String>();
            _commitGroups.add("default");
            _commitGroups.add("__legacy_ui");
        }
        // if_missing must match a MissingFileAction constant name exactly, or valueOf throws
        // IllegalArgumentException; when it is unset the policy stays WARN.
        String action = getString("if_missing", null);
        if (null != action)
            _ifMissing = MissingFileAction.valueOf(action);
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
        // With the default WARN an empty set only logs a warning and the task succeeds, and only
        // FAIL makes it a failure; the default branch falls through to the loop, which does
        // nothing for an empty set.
        if (_wbSet.isEmpty())
        {
            switch (_ifMissing)
            {
                case FAIL:
                    error("No workbooks provided to be committed");
                    return fail;
                case IGNORE:
                    return success;
                case WARN:
                    warn("No workbooks provided to be committed");
                    return success;
                default:
                    break;
            }
        }

        // A failed commit returns fail immediately and leaves the remaining workbooks unsent.
        for (String wb : _wbSet)
        {
            // wb entries are assumed to be JSON values containing a 
            // serialized WorkbookInfo payload
            if (!sendCommitRequest(WorkbookInfo.fromJson(wb)))
                return fail;
        }
        return success;
    }

    private boolean sendCommitRequest(WorkbookInfo info) 
        throws ServiceException
    {
        // unless we've managed to get a name for the workbook, then it wasn't 
        // created properly and we'll skip it now
        if (StringUtils.isEmpty(info.getName()))
        {
            warn("Bad workbook name '" + info.getName() + 
                "'.  Creation incomplete?");
            // Returning true lets the loop move on, so a workbook with no name is skipped with a
            // warning instead of failing the task.
            return true;
        }
            
        info("committing '" + info.getName() + "'");  
        // e.g. app sales gives /blade/sales/master/workbook-action-service.
        String url = "/blade/" + info.getApp() + "/master/workbook-action-service";
        String wbName = "";
        if (!StringUtils.isEmpty(info.getName()))
            wbName = ",\n      \"workspace_name\":\"" + info.getName() + "\"";
        String user = "";
        if (!StringUtils.isEmpty(info.getUser()))
            user = ",\n      \"username\":\"" + info.getUser() + "\"";

        // Builds the group member as a JSON array in set iteration order; with default and
        // __legacy_ui it yields ,\n  "group": ["default", "__legacy_ui"]. needComma puts a comma
        // before every entry except the first.
        StringBuilder commitGroups = new StringBuilder();
        if (!_commitGroups.isEmpty())
            commitGroups.append(",\n  \"group\": [");
        boolean needComma = false;
        for (String g : _commitGroups)
        {
            if (needComma) commitGroups.append(", ");
            needComma = true;
            commitGroups.append("\"").append(g).append("\"");
        }
        if (!_commitGroups.isEmpty())
            commitGroups.append("]");
        String groupsStr = commitGroups.toString();

        // username is added only when the workbook info has a user.
        String response =  invokeService(url, 
            "{\n" +
            "\"commit\": {\n" +
            "   \"workbook\": {\n" +
            "      \"template\":\"" + info.getTemplate() + "\"" + 
                wbName + user + "\n" +
            "   }" + groupsStr + "}\n" +
            "}\n"); 
        // An empty response counts as success; otherwise it must parse as a JSON object, and an
        // error member logs its text and fails this workbook.
        if (!StringUtils.isEmpty(response))
        {
            JsonElement errorObj = new JsonParser().parse(response)
                .getAsJsonObject().get("error");
            if (null != errorObj)
            {
                error("error committing workbook '" + info.getName() + 
                    "': " + errorObj.getAsString());
                return false;
            }
        }
        return true;
    }
}
