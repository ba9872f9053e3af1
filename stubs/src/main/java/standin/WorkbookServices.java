// Plain stand-in for the workbook services of the web server's apps, on the 8080 server. An app is
// the Store's workspace /blade/<app>/master (made by /cbfr_batch create_workspace, as
// ImportWorkbookMaster does), its templates are the workspaces /blade/<app>/templates/<template>,
// and its master's data are the delimited-file services (DelimServices) under /blade/<app>/master/.
//   /blade/<app>/master/workbook-service         {get_list: {}} and {get_user_access: {username}}: the
//                                                app's workbooks (those created for the user)
//   /blade/<app>/master/workbook-action-service  get_template_batch {template}; create {workbook:
//                                                {template, username, partition_element}}; commit and
//                                                refresh {workbook, group}; delete {workbook}
//   /<app>/backup-cri                            GET: the master's bundles (Workbooks.CRImplementation,
//                                                id 1), one for each delimited-file service under the
//                                                master, with the binding {"json": <its path there>}
//   /<app>/workbooks/txn                         the transaction service of DelimServices
// A template's batch has one workbook for each user of its position access (the delimited-file
// services /blade/<app>/master/authorization/position_access/<template>/<level>: user in the first
// column, element id in the second) with that user's elements, or else one workbook with neither.
// A workbook is created as the empty workspace /blade/<app>/workbooks/<template>_<id>, in the groups
// default and __legacy_ui; commit and refresh name groups of the workbook and are recorded in its
// log; delete removes the workbooks that match template, workspace_name and id, and their workspaces.
// An unknown app is answered 404; the action service's errors (no such template, workbook or group)
// are answered {"error": ...}, as the tasks read them. Every other path goes to DelimServices.
// It does not: copy data between master, templates and workbooks (commit and refresh change no data),
// check user access, keep app revisions, or keep anything across restarts.
package standin;

import com.dalbelix.bloxweb.workbooks.Workbooks;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

public class WorkbookServices {
  /** A workbook of an app; elements are JSON objects {level, id[, label]}. */
  static class Workbook {
    int id;
    String template;
    String workspace;
    String user;
    JsonArray elements = new JsonArray();
    final List<String> groups = Arrays.asList("default", "__legacy_ui");

    JsonObject json() {
      JsonObject o = new JsonObject();
      o.addProperty("id", id);
      o.addProperty("template", template);
      o.addProperty("workspace_name", workspace);
      if (user != null) {
        o.addProperty("username", user);
      }
      o.add("partition_element", elements);
      return o;
    }
  }

  private final Store store;
  private final HttpHandler delim;
  private final Map<String, List<Workbook>> workbooks = new TreeMap<>();
  private int nextId = 1;

  private WorkbookServices(Store store) {
    this.store = store;
    this.delim = DelimServices.handler(store);
  }

  /**
   * Takes the server's "/" context (call it after DelimServices.register), handing on to
   * DelimServices the paths that are not the workbook services.
   */
  static void register(HttpServer server, Store store) {
    WorkbookServices s = new WorkbookServices(store);
    try {
      server.removeContext("/");
    } catch (IllegalArgumentException e) {
      // DelimServices did not register it
    }
    server.createContext("/", s::handle);
  }

  private void handle(HttpExchange x) throws IOException {
    String[] p = x.getRequestURI().getPath().split("/");
    if (p.length == 5 && p[1].equals("blade") && p[3].equals("master") && p[4].equals("workbook-service")) {
      serve(x, p[2], r -> list(p[2], r));
    } else if (p.length == 5 && p[1].equals("blade") && p[3].equals("master") && p[4].equals("workbook-action-service")) {
      serve(x, p[2], r -> action(p[2], r));
    } else if (p.length == 3 && p[2].equals("backup-cri")) {
      WebStandin.serve(x, (e, body) -> backupCri(p[1]));
    } else if (p.length == 4 && p[2].equals("workbooks") && p[3].equals("txn") && !hasMaster(p[1])) {
      WebStandin.serve(x, (e, body) -> {
        throw new IllegalArgumentException(noApp(p[1]));
      });
    } else {
      delim.handle(x);
    }
  }

  /** Answers a JSON request: 404 for an unknown app, {"error": ...} for a failed one. */
  private void serve(HttpExchange x, String app, Function<JsonObject, JsonObject> service) throws IOException {
    int status = 200;
    JsonObject reply;
    if (!hasMaster(app)) {
      status = 404;
      reply = error(noApp(app));
    } else {
      try {
        JsonObject request = new JsonParser().parse(
            new String(ByteStreams.toByteArray(x.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        synchronized (store) {
          reply = service.apply(request);
        }
      } catch (RuntimeException e) {
        reply = error(WebStandin.message(e));
      }
    }
    LbWebServices.sendJson(x, status, reply, false);
  }

  private JsonObject list(String app, JsonObject r) {
    String user = r.has("get_user_access") ? r.getAsJsonObject("get_user_access").get("username").getAsString() : null;
    if (user == null && !r.has("get_list")) {
      throw new IllegalStateException("Expected get_list or get_user_access.");
    }
    JsonArray list = new JsonArray();
    for (Workbook w : workbooks(app)) {
      if (user == null || user.equals(w.user)) {
        list.add(w.json());
      }
    }
    return reply(user == null ? "get_list" : "get_user_access", "workbook", list);
  }

  private JsonObject action(String app, JsonObject r) {
    if (r.has("get_template_batch")) {
      String template = r.getAsJsonObject("get_template_batch").get("template").getAsString();
      checkTemplate(app, template);
      return reply("get_template_batch", "workbook", templateBatch(app, template));
    } else if (r.has("create")) {
      JsonObject req = r.getAsJsonObject("create").getAsJsonObject("workbook");
      Workbook w = new Workbook();
      w.template = req.get("template").getAsString();
      checkTemplate(app, w.template);
      w.id = nextId++;
      w.workspace = "/blade/" + app + "/workbooks/" + w.template + "_" + w.id;
      w.user = req.has("username") ? req.get("username").getAsString() : null;
      if (req.has("partition_element")) {
        w.elements = req.getAsJsonArray("partition_element");
      }
      store.createWorkspace(w.workspace, false);
      workbooks(app).add(w);
      JsonObject created = new JsonObject();
      created.addProperty("workspace_name", w.workspace);
      return reply("create", "workbook", created);
    } else if (r.has("commit") || r.has("refresh")) {
      String method = r.has("commit") ? "commit" : "refresh";
      JsonObject req = r.getAsJsonObject(method);
      List<String> groups = new ArrayList<>();
      if (req.has("group")) {
        req.getAsJsonArray("group").forEach(g -> groups.add(g.getAsString()));
      }
      for (Workbook w : find(app, req.getAsJsonObject("workbook"))) {
        if (!w.groups.containsAll(groups)) {
          throw new IllegalStateException("Workbook " + w.workspace + " is in the groups " + w.groups + ", not " + groups + ".");
        }
        store.branch(w.workspace).log.add((method.equals("commit") ? "Commit " : "Refresh ") + String.join(",", groups));
      }
      return new JsonObject();
    } else if (r.has("delete")) {
      for (Workbook w : find(app, r.getAsJsonObject("delete").getAsJsonObject("workbook"))) {
        workbooks(app).remove(w);
        store.deleteWorkspace(w.workspace);
      }
      return new JsonObject();
    }
    throw new IllegalStateException("Unknown workbook action: " + r);
  }

  /** The workbooks of the template that the request's workspace_name and id (when given) name. */
  private List<Workbook> find(String app, JsonObject req) {
    List<Workbook> found = new ArrayList<>();
    for (Workbook w : workbooks(app)) {
      if (w.template.equals(req.get("template").getAsString())
          && (!req.has("workspace_name") || w.workspace.equals(req.get("workspace_name").getAsString()))
          && (!req.has("id") || w.id == req.get("id").getAsInt())) {
        found.add(w);
      }
    }
    if (found.isEmpty()) {
      throw new IllegalStateException("No workbook " + req + " in app '" + app + "'.");
    }
    return found;
  }

  private JsonArray templateBatch(String app, String template) {
    String prefix = "/blade/" + app + "/master/authorization/position_access/" + template + "/";
    Map<String, JsonArray> elements = new TreeMap<>();
    for (Map.Entry<String, Store.Table> t : new TreeMap<>(store.tables).entrySet()) {
      if (t.getKey().startsWith(prefix)) {
        for (List<String> row : t.getValue().rows) {
          JsonObject e = new JsonObject();
          e.addProperty("level", t.getKey().substring(prefix.length()));
          e.addProperty("id", row.get(1));
          elements.computeIfAbsent(row.get(0), u -> new JsonArray()).add(e);
        }
      }
    }
    JsonArray batch = new JsonArray();
    if (elements.isEmpty()) {
      JsonObject w = new JsonObject();
      w.addProperty("template", template);
      batch.add(w);
    }
    elements.forEach((user, els) -> {
      JsonObject w = new JsonObject();
      w.addProperty("template", template);
      w.addProperty("username", user);
      w.add("partition_element", els);
      batch.add(w);
    });
    return batch;
  }

  private Message backupCri(String app) {
    if (!hasMaster(app)) {
      throw new IllegalArgumentException(noApp(app));
    }
    String prefix = "/blade/" + app + "/master/";
    Workbooks.CRImplementation.Builder cr = Workbooks.CRImplementation.newBuilder().setId(1);
    synchronized (store) {
      for (String path : new TreeSet<>(store.tables.keySet())) {
        if (path.startsWith(prefix)) {
          String rel = path.substring(prefix.length());
          Workbooks.Binding binding = Workbooks.Binding.newBuilder().setJson(rel).build();
          cr.addBundlesBuilder().setName(rel.replace('/', '.')).setExportBinding(binding).setImportBinding(binding)
              .setBlock(Workbooks.BlockList.newBuilder().addName(rel));
        }
      }
    }
    return cr.build();
  }

  private List<Workbook> workbooks(String app) {
    return workbooks.computeIfAbsent(app, a -> new ArrayList<>());
  }

  private boolean hasMaster(String app) {
    try {
      store.branch("/blade/" + app + "/master");
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private void checkTemplate(String app, String template) {
    try {
      store.branch("/blade/" + app + "/templates/" + template);
    } catch (IllegalArgumentException e) {
      throw new IllegalStateException("App '" + app + "' has no template '" + template + "'.");
    }
  }

  private static String noApp(String app) {
    return "No workbook app '" + app + "': workspace /blade/" + app + "/master does not exist.";
  }

  private static JsonObject reply(String method, String key, JsonElement value) {
    JsonObject body = new JsonObject();
    body.add(key, value);
    JsonObject reply = new JsonObject();
    reply.add(method, body);
    return reply;
  }

  private static JsonObject error(String message) {
    JsonObject e = new JsonObject();
    e.addProperty("error", message);
    return e;
  }
}
