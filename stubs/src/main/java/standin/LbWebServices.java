// Plain stand-in for the web server's application services on localhost:8080, answered from the Store
// of the database stand-in. JSON services take lenient JSON and answer JSON; an error is a non-2xx
// reply {"error": ...} (the ErrorReport in JSON). Its own services, at fixed paths:
//   /cbfr_batch          the multi-service: {name: {...}} answered {name: {success, error}}; backup_workspace,
//                        restore_workspace and create_workspace here, others added with batchService(..)
//   /workspaces          export_workspace {dest_filepath, name, overwrite},
//                        import_workspace {src_filepath, name, overwrite}
//   /branch/create, /branch/delete, /branch/replace_default, /branch/names
//                        {request: {workspace, branch | older_branch, from_branch, include_auto_versions}}
//   /exec, /exec-inactive  BloxwebConnectblox ExecRequest and ExecInactiveRequest (protobuf or JSON)
//   /exec-legacy         {exec: {workspace, block | query}} answered {exec: {success, error}}
//   /measure             measure warmup: any JSON request, answered {}
//   /json/...            plain JSON documents: POST stores the body at the path, GET and DELETE return it
// A workspace archive is the stand-in's own: a JSON file with the branches' logs and installed
// workflows (no instances); a name ending in .tgz or .tar.gz is that file, workspace.json, in a tar
// archive made by tar. Keys (encryption) are ignored; paths are local. No LogiQL is evaluated: exec
// services record the logic or block names in the branch's log.
package standin;

import com.dalbelix.bloxweb.connectblox.BloxwebConnectblox;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class LbWebServices {
  interface JsonService {
    JsonElement answer(HttpExchange x, JsonElement request) throws Exception;
  }

  /** A member of the /cbfr_batch multi-service; its answer (or null) gets "success": true. */
  public interface BatchService {
    JsonObject run(Store store, JsonObject request) throws Exception;
  }

  private static final Map<String, BatchService> BATCH = new ConcurrentHashMap<>();
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  static {
    batchService("backup_workspace", (store, r) ->
        save(store.copyWorkspace(string(r, "workspace")), string(r, "dest")));
    batchService("restore_workspace", (store, r) ->
        restore(store, string(r, "workspace"), string(r, "source"), false, r));
    batchService("create_workspace", (store, r) -> restore(store, string(r, "dest_path"), string(r, "src_archive"),
        r.has("archive_type") && r.get("archive_type").getAsString().equals("tgz"), r));
  }

  /** Adds (or replaces) a member of the /cbfr_batch multi-service. */
  public static void batchService(String name, BatchService service) {
    BATCH.put(name, service);
  }

  private final HttpServer server;

  public LbWebServices(Store store, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    server.createContext("/cbfr_batch", x -> serve(x, (e, r) -> batch(store, r.getAsJsonObject())));
    server.createContext("/workspaces", x -> serve(x, (e, r) -> workspaces(store, r.getAsJsonObject())));
    server.createContext("/branch/create", x -> serve(x, (e, r) -> {
      JsonObject b = request(r);
      String from = b.has("from_branch") ? string(b, "from_branch") : "";
      store.createBranch(string(b, "workspace"), string(b, "branch"), from, false);
      return new JsonObject();
    }));
    server.createContext("/branch/delete", x -> serve(x, (e, r) -> {
      store.deleteBranch(string(request(r), "workspace"), string(request(r), "branch"));
      return new JsonObject();
    }));
    server.createContext("/branch/replace_default", x -> serve(x, (e, r) -> {
      store.replaceDefaultBranch(string(request(r), "workspace"), string(request(r), "older_branch"));
      return new JsonObject();
    }));
    server.createContext("/branch/names", x -> serve(x, (e, r) -> branchNames(store, request(r))));
    server.createContext("/exec", x -> WebStandin.serve(x, (e, body) -> {
      BloxwebConnectblox.ExecRequest.Builder req =
          WebStandin.parse(e, body, BloxwebConnectblox.ExecRequest.newBuilder());
      record(store, req.getWorkspaceName(), "ExecBlock " + req.getExecute().getLogic().toStringUtf8());
      return BloxwebConnectblox.ExecResponse.getDefaultInstance();
    }));
    server.createContext("/exec-inactive", x -> WebStandin.serve(x, (e, body) -> {
      BloxwebConnectblox.ExecInactiveRequest.Builder req =
          WebStandin.parse(e, body, BloxwebConnectblox.ExecInactiveRequest.newBuilder());
      store.branch(req.getWorkspaceName());
      req.getBlockList().forEach(b -> record(store, req.getWorkspaceName(), "ExecInactive " + b.getBlockName()));
      return BloxwebConnectblox.ExecInactiveResponse.getDefaultInstance();
    }));
    server.createContext("/exec-legacy", x -> serve(x, (e, r) -> legacyExec(store, r.getAsJsonObject())));
    server.createContext("/measure", x -> serve(x, (e, r) -> {
      synchronized (store) {
        store.calls.add("measure " + r);
      }
      return new JsonObject();
    }));
    server.createContext("/json", x -> serve(x, (e, r) -> document(store, e, r)));
    DelimServices.register(server, store);
    WorkbookServices.register(server, store);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** Answers a JSON service; the body may be gzipped, and so is the answer when the client accepts it. */
  static void serve(HttpExchange x, JsonService service) throws IOException {
    int status = 200;
    JsonElement reply;
    try {
      InputStream in = x.getRequestBody();
      if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) {
        in = new GZIPInputStream(in);
      }
      String body = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
      reply = service.answer(x, body.trim().isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(body));
    } catch (Exception e) {
      status = e instanceof IllegalArgumentException ? 404 : e instanceof JsonParseException
          || e instanceof IllegalStateException || e instanceof NullPointerException ? 400 : 500;
      reply = new JsonObject();
      reply.getAsJsonObject().addProperty("error", WebStandin.message(e));
    }
    String accept = x.getRequestHeaders().getFirst("Accept-Encoding");
    sendJson(x, status, reply, accept != null && accept.contains("gzip"));
  }

  /** Logs a JSON reply and sends it, gzipped when asked. */
  static void sendJson(HttpExchange x, int status, JsonElement reply, boolean gzip) throws IOException {
    String text = reply.toString();
    System.out.println("web stand-in: " + x.getRequestMethod() + " " + x.getRequestURI() + " " + status + " "
        + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
    byte[] out = text.getBytes(StandardCharsets.UTF_8);
    if (gzip) {
      x.getResponseHeaders().set("Content-Encoding", "gzip");
      out = DelimServices.gzip(out);
    }
    WebStandin.send(x, status, "application/json", out);
  }

  private static String string(JsonObject o, String key) {
    if (!o.has(key)) {
      throw new IllegalStateException("Missing '" + key + "' in " + o);
    }
    return o.get(key).getAsString();
  }

  private static boolean flag(JsonObject o, String key) {
    return o.has(key) && o.get(key).getAsBoolean();
  }

  private static JsonObject request(JsonElement r) {
    return r.getAsJsonObject().getAsJsonObject("request");
  }

  private static void record(Store store, String workspace, String entry) {
    synchronized (store) {
      store.branch(workspace).log.add(entry);
    }
    System.out.println("web stand-in: " + workspace + ": " + entry.split("\n")[0]);
  }

  private static JsonObject batch(Store store, JsonObject request) {
    JsonObject reply = new JsonObject();
    for (Map.Entry<String, JsonElement> call : request.entrySet()) {
      JsonObject answer;
      try {
        BatchService s = BATCH.get(call.getKey());
        if (s == null) {
          throw new IllegalArgumentException("Unknown batch service '" + call.getKey() + "'.");
        }
        answer = s.run(store, call.getValue().getAsJsonObject());
        answer = answer == null ? new JsonObject() : answer;
        answer.addProperty("success", true);
      } catch (Exception e) {
        answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("error", WebStandin.message(e));
      }
      reply.add(call.getKey(), answer);
    }
    return reply;
  }

  private static JsonObject workspaces(Store store, JsonObject request) throws IOException {
    if (request.has("export_workspace")) {
      JsonObject r = request.getAsJsonObject("export_workspace");
      if (new File(string(r, "dest_filepath")).exists() && !flag(r, "overwrite")) {
        throw new IllegalStateException("'" + string(r, "dest_filepath") + "' exists.");
      }
      save(store.copyWorkspace(string(r, "name")), string(r, "dest_filepath"));
    } else if (request.has("import_workspace")) {
      JsonObject r = request.getAsJsonObject("import_workspace");
      restore(store, string(r, "name"), string(r, "src_filepath"), false, r);
    } else {
      throw new IllegalStateException("Expected export_workspace or import_workspace.");
    }
    return new JsonObject();
  }

  private static JsonObject branchNames(Store store, JsonObject request) {
    JsonArray names = new JsonArray();
    for (String name : store.branchNames(string(request, "workspace"))) {
      if (!name.isEmpty() && (!name.startsWith(Store.AUTO_VERSION) || flag(request, "include_auto_versions"))) {
        names.add(name);
      }
    }
    JsonObject response = new JsonObject();
    response.add("names", names);
    JsonObject reply = new JsonObject();
    reply.add("response", response);
    return reply;
  }

  private static JsonObject legacyExec(Store store, JsonObject request) {
    JsonObject r = request.getAsJsonObject("exec");
    JsonObject answer = new JsonObject();
    try {
      String entry = r.has("block") ? "ExecInactive " + string(r, "block") : "ExecBlock " + string(r, "query");
      record(store, string(r, "workspace"), entry);
      answer.addProperty("success", true);
    } catch (RuntimeException e) {
      answer.addProperty("success", false);
      answer.addProperty("error", e.getMessage());
    }
    JsonObject reply = new JsonObject();
    reply.add("exec", answer);
    return reply;
  }

  private static JsonElement document(Store store, HttpExchange x, JsonElement body) {
    String path = x.getRequestURI().getPath();
    synchronized (store) {
      String doc = x.getRequestMethod().equals("POST") ? store.documents.put(path, body.toString())
          : x.getRequestMethod().equals("DELETE") ? store.documents.remove(path) : store.documents.get(path);
      if (x.getRequestMethod().equals("POST")) {
        return body;
      }
      if (doc == null) {
        throw new IllegalArgumentException("No document at '" + path + "'.");
      }
      return new JsonParser().parse(doc);
    }
  }

  /** Writes a workspace archive: the JSON file, or workspace.json in a tar archive made by tar. */
  static JsonObject save(Map<String, Store.Branch> branches, String dest) throws IOException {
    File file = new File(dest);
    if (file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    if (!tgz(dest)) {
      Files.write(GSON.toJson(branches), file, StandardCharsets.UTF_8);
      return null;
    }
    File dir = java.nio.file.Files.createTempDirectory("workspace").toFile();
    try {
      Files.write(GSON.toJson(branches), new File(dir, "workspace.json"), StandardCharsets.UTF_8);
      tar("czf", file.getAbsolutePath(), "-C", dir.getPath(), "workspace.json");
    } finally {
      new File(dir, "workspace.json").delete();
      dir.delete();
    }
    return null;
  }

  /** Reads a workspace archive (packed: made by tar, as is one named .tgz) and creates the workspace. */
  static JsonObject restore(Store store, String workspace, String src, boolean packed, JsonObject r)
      throws IOException {
    File file = new File(src);
    if (!file.exists()) {
      throw new IllegalArgumentException("No workspace archive '" + src + "'.");
    }
    String json;
    if (packed || tgz(src)) {
      File dir = java.nio.file.Files.createTempDirectory("workspace").toFile();
      try {
        tar("xzf", file.getAbsolutePath(), "-C", dir.getPath(), "workspace.json");
        json = Files.toString(new File(dir, "workspace.json"), StandardCharsets.UTF_8);
      } finally {
        new File(dir, "workspace.json").delete();
        dir.delete();
      }
    } else {
      json = Files.toString(file.isDirectory() ? new File(file, "workspace.json") : file, StandardCharsets.UTF_8);
    }
    Map<String, Store.Branch> branches;
    try {
      branches = GSON.fromJson(json, new TypeToken<Map<String, Store.Branch>>() {}.getType());
    } catch (JsonParseException e) {
      throw new IllegalStateException("'" + src + "' is not a workspace archive: " + e.getMessage());
    }
    if (branches == null) {
      throw new IllegalStateException("'" + src + "' is not a workspace archive.");
    }
    store.putWorkspace(workspace, branches, flag(r, "overwrite"));
    if (flag(r, "start_services")) {
      store.loadServices(workspace);
    }
    return null;
  }

  private static boolean tgz(String name) {
    return name.endsWith(".tgz") || name.endsWith(".tar.gz");
  }

  private static void tar(String... args) throws IOException {
    String[] command = new String[args.length + 1];
    command[0] = "tar";
    System.arraycopy(args, 0, command, 1, args.length);
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(ByteStreams.toByteArray(p.getInputStream()), StandardCharsets.UTF_8);
    try {
      if (p.waitFor() != 0) {
        throw new IOException("tar " + String.join(" ", args) + ": " + out.trim());
      }
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }
}
