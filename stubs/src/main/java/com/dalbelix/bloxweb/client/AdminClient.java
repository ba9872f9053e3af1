// Replacement for the maker's web-client library (AdminClient), written from the project's calls:
// loads a workspace's services through the web server's admin service.
package com.dalbelix.bloxweb.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public class AdminClient {
  private static final String ADMIN_URI = "http://localhost:55183/lb-web/admin";

  /** Posts {"start": {"workspace": [ws]}}. */
  public void start(String workspace) throws ServiceClientException {
    JsonObject request = new JsonObject();
    request.add("start", workspaces(workspace));
    post(request);
  }

  /** Posts {"stop": {"workspace": [unloadWs]}, "start": {"workspace": [ws]}}. */
  public void loadServices(String workspace, String unloadWorkspace) throws ServiceClientException {
    JsonObject request = new JsonObject();
    request.add("stop", workspaces(unloadWorkspace));
    request.add("start", workspaces(workspace));
    post(request);
  }

  private static JsonObject workspaces(String workspace) {
    JsonArray list = new JsonArray();
    list.add(workspace);
    JsonObject o = new JsonObject();
    o.add("workspace", list);
    return o;
  }

  private static void post(JsonObject request) throws ServiceClientException {
    ServiceClientFuture.of(Transports.tcp().send("POST", ADMIN_URI, DelimTxn.headers("application/json"),
        request.toString().getBytes(StandardCharsets.UTF_8))).result();
  }
}
