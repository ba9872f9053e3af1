// Plain stand-in for the database's web server: HTTP on localhost (the workflow services and admin
// on one port, 55183 by default). Protobuf services take and answer binary protobuf, or JSON when the
// request's Content-Type says so; an error is a non-2xx reply carrying an ErrorReport. It serves the
// admin service (which workspace's services are loaded) and the workflow /control and /status
// services (WorkflowServices), answered from the Store that the database stand-in keeps. It is not a
// web server for anything else.
package standin;

import com.dalbelix.bloxweb.ErrorReport;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebStandin {
  interface Service {
    Message answer(HttpExchange x, byte[] body) throws Exception;
  }

  private final Store store;
  private final HttpServer server;

  public WebStandin(Store store, int port) throws IOException {
    this.store = store;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    server.createContext("/lb-web/admin", x -> serve(x, this::admin));
    server.createContext("/bloxweb/admin", x -> serve(x, this::admin));
    WorkflowServices.register(server, store);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  static boolean json(HttpExchange x) {
    String type = x.getRequestHeaders().getFirst("Content-Type");
    String accept = x.getRequestHeaders().getFirst("Accept");
    return (type != null ? type : accept != null ? accept : "application/json").contains("json");
  }

  static <B extends Message.Builder> B parse(HttpExchange x, byte[] body, B builder) throws IOException {
    if (json(x)) {
      JsonFormat.parser().ignoringUnknownFields().merge(new String(body, StandardCharsets.UTF_8), builder);
    } else {
      builder.mergeFrom(body);
    }
    return builder;
  }

  static void serve(HttpExchange x, Service service) throws IOException {
    int status = 200;
    Message reply;
    try {
      reply = service.answer(x, ByteStreams.toByteArray(x.getRequestBody()));
    } catch (Exception e) {
      status = e instanceof IllegalArgumentException ? 404 : 500;
      reply = ErrorReport.Response.newBuilder().setError(message(e)).build();
    }
    byte[] out = json(x)
        ? JsonFormat.printer().preservingProtoFieldNames().print(reply).getBytes(StandardCharsets.UTF_8)
        : reply.toByteArray();
    send(x, status, json(x) ? "application/json" : "application/octet-stream", out);
  }

  /** Sends a reply of the stand-ins' HTTP servers. */
  static void send(HttpExchange x, int status, String type, byte[] out) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    try (OutputStream o = x.getResponseBody()) {
      o.write(out);
    }
  }

  /** The decoded parameters of a raw query string (which may be null). */
  static Map<String, String> query(String rawQuery) throws IOException {
    Map<String, String> q = new HashMap<>();
    if (rawQuery != null) {
      for (String kv : rawQuery.split("&")) {
        int eq = kv.indexOf('=');
        q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
              eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
      }
    }
    return q;
  }

  /** An exception's message for an error reply, or the exception itself when it has none. */
  static String message(Throwable e) {
    return e.getMessage() == null ? e.toString() : e.getMessage();
  }

  /** {"stop": {"workspace": [..]}, "start": {"workspace": [..]}}: loads and unloads services. */
  private Message admin(HttpExchange x, byte[] body) {
    JsonObject request = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    if (request.has("stop")) {
      for (JsonElement ws : request.getAsJsonObject("stop").getAsJsonArray("workspace")) {
        store.unloadServices(ws.getAsString());
      }
    }
    if (request.has("start")) {
      for (JsonElement ws : request.getAsJsonObject("start").getAsJsonArray("workspace")) {
        store.loadServices(ws.getAsString());
      }
    }
    return ErrorReport.Response.getDefaultInstance();
  }
}
