/*
 * Asks a named service for the branch names of a workspace and returns them as the set output
 * "branches". start() reads ws, service and include_auto_versions after the base ServiceTask
 * setup. execute() runs exec on the executor through submit, and exec fills the set through
 * getBranches. getBranches sends the request text, throws ServiceException when the reply has an
 * "error" member, and otherwise collects response.names.
 */
package com.dalbelix.workflow.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalbelix.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Gets the names of the branches in a DalbeLix workspace via a
 * service.
 *
 */
public class GetBranchNames extends ServiceTask
{
    private String _ws = null;
    private String _service = null;
    /**
     * Written into the request as a bare boolean literal.
     */
    private boolean _includeAutoVersions = false;

    public void start()
    {
        super.start();

        _ws = getString("ws");
        _service = getString("service");
        _includeAutoVersions = getBoolean("include_auto_versions", false);
    }

    @Override
    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>()
                      {
                          public ResponseAction call()
                              throws ServiceException
                          {
                              return exec();
                          }
                      });
    }

    private ResponseAction exec()
        throws ServiceException
    {
        Set<String> branches = getBranches();
        Map<String, Set<String>> responseValues = new HashMap<String, Set<String>>();
        responseValues.put("branches", branches);

        return createSetResponse(responseValues);
    }

    @SuppressWarnings("unchecked")
    private Set<String> getBranches()
        throws ServiceException
    {
        Set<String> branches = new HashSet<String>();

        // The request has unquoted keys and single-quoted strings, for example { request: {
        // workspace: 'ws1', include_auto_versions: false } }; _ws is inserted as it stands.
        String serviceContent =
            "{ request: { " +
            "workspace: '" + _ws + "', " +
            "include_auto_versions: " + _includeAutoVersions + " } }";
        String responseText = invokeService(_service, serviceContent);

        // A null or empty reply yields an empty set, not an error.
        if (!StringUtils.isEmpty(responseText))
        {
            JsonParser parser = new JsonParser();
            JsonElement rootElement = parser.parse(responseText);

            JsonElement errorElement =
                rootElement.getAsJsonObject().get("error");
            // The "error" member is checked before "response" is read, so a reply with both still
            // fails.
            if (null != errorElement)
            {
                throw new ServiceException("error getting branch names: " +
                                           errorElement.getAsString());
            }

            JsonObject root = rootElement.getAsJsonObject();
            if (null == root) return branches;

            // A reply lacking "response" or "names" gives an empty set; each name is read with
            // getAsString, and the HashSet drops duplicates.
            JsonElement responseMember = root.get("response");
            if (null == responseMember) return branches;

            JsonObject response = responseMember.getAsJsonObject();
            if (null == response) return branches;

            JsonElement namesElement = response.get("names");
            if (null != namesElement)
            {
                JsonArray namesValue = namesElement.getAsJsonArray();

                if (null != namesValue)
                {
                    for (int i=0; i<namesValue.size(); ++i)
                    {
                        branches.add(namesValue.get(i).getAsString());
                    }
                }
            }
        }

        return branches;
    }
}
