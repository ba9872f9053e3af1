// Plain stand-in for the steve job service: an HTTP server on localhost that keeps job implementations
// and jobs in memory and answers the JSON requests of com.dalbelix.steve.client.SteveClient
// (POST add_job_impl and create_job, GET state?job_id= and result?job_id=; only the last path
// segment counts, so any service path works, e.g. http://localhost:55185/job).
// A created job runs plainly on one background thread: it checks that its implementation's archive
// and its inputs exist in the local object store (s3lib: s3://b/k is <store_root>/s3/b/k, store_root
// from lb-web-client.config), writes <output_prefix>/result.txt listing its inputs, and ends
// SUCCEEDED, or FAILED when an object is missing or cannot be written.
// Signed requests (X-Signature-User and X-Signature, the SHA256withRSA signature of the body as sent,
// as Transports.sign makes them) are checked against the PEM public key <key dir>/<user>.pem and
// rejected with 403 when the key is missing or the signature does not match; unsigned requests are
// the sandbox and always accepted.
// It does not: run job code or unpack archives, keep queues, priorities, timeouts or correlation
// ids, encrypt outputs, cancel jobs, or keep anything across restarts.
package standin;

import com.dalbelix.s3lib.CloudStoreClient;
import com.dalbelix.s3lib.GCSClientBuilder;
import com.dalbelix.s3lib.S3Client;
import com.dalbelix.s3lib.Utils;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class SteveStandin {
  /** An HTTP error with its status. */
  private static class Failure extends RuntimeException {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private static class Job {
    final JsonObject request;
    volatile String state = "QUEUED";
    volatile List<String> files = Collections.emptyList();

    Job(JsonObject request) {
      this.request = request;
    }
  }

  private final HttpServer server;
  private final File keyDir;
  private final ListeningScheduledExecutorService internal =
      MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
  private final CloudStoreClient s3, gs;
  private final ExecutorService runner = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "steve-standin-jobs");
    t.setDaemon(true);
    return t;
  });
  private final Map<String, String> archives = new ConcurrentHashMap<>();
  private final Map<String, Job> jobs = new ConcurrentHashMap<>();

  private SteveStandin(int port, File keyDir) throws IOException {
    this.keyDir = keyDir;
    s3 = new S3Client(null, MoreExecutors.newDirectExecutorService(), internal, Utils.getDefaultChunkSize(), null);
    GCSClientBuilder b = new GCSClientBuilder();
    b.setApiExecutor(MoreExecutors.newDirectExecutorService());
    b.setInternalExecutor(internal);
    gs = b.createGCSClient();
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Serves on localhost:port (0: a free port); signed requests are all rejected. */
  public static SteveStandin start(int port) throws IOException {
    return start(port, null);
  }

  /** Serves on localhost:port (0: a free port), checking signed requests against keyDir/<user>.pem. */
  public static SteveStandin start(int port, File keyDir) throws IOException {
    return new SteveStandin(port, keyDir);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    runner.shutdownNow();
    internal.shutdown();
  }

  /** Arguments: [port (55185)] [directory of users' public keys, <user>.pem]. */
  public static void main(String[] args) throws IOException {
    SteveStandin s = start(args.length > 0 ? Integer.parseInt(args[0]) : 55185,
                           args.length > 1 ? new File(args[1]) : null);
    System.out.println("steve stand-in on http://localhost:" + s.port());
  }

  private void handle(HttpExchange ex) throws IOException {
    int status = 200;
    JsonObject reply;
    try {
      byte[] body = ByteStreams.toByteArray(ex.getRequestBody());
      checkSignature(ex.getRequestHeaders(), body);
      InputStream in = new ByteArrayInputStream(body);
      if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
        in = new GZIPInputStream(in);
      }
      String text = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
      String path = ex.getRequestURI().getPath();
      reply = answer(path.substring(path.lastIndexOf('/') + 1), ex.getRequestURI().getRawQuery(), text);
    } catch (Exception e) {
      status = e instanceof Failure ? ((Failure) e).status : 400;
      reply = object("error", String.valueOf(e.getMessage()));
    }
    WebStandin.send(ex, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
  }

  private JsonObject answer(String op, String query, String body) throws Exception {
    switch (op) {
      case "add_job_impl": {
        JsonObject r = JsonParser.parseString(body).getAsJsonObject();
        String id = r.get("job_impl_id").getAsString();
        archives.put(id, r.getAsJsonObject("archive").get("url").getAsString());
        return object("job_impl_id", id);
      }
      case "create_job": {
        JsonObject r = JsonParser.parseString(body).getAsJsonObject();
        String impl = r.get("job_impl_id").getAsString();
        if (!archives.containsKey(impl)) {
          throw new Failure(404, "No job implementation " + impl);
        }
        String id = UUID.randomUUID().toString();
        Job job = new Job(r);
        jobs.put(id, job);
        runner.submit(() -> run(id, job));
        return object("job_id", id);
      }
      case "state":
        return object("state", job(query).state);
      case "result": {
        JsonArray files = new JsonArray();
        for (String url : job(query).files) {
          files.add(object("url", url));
        }
        JsonObject o = new JsonObject();
        o.add("files", files);
        return o;
      }
      default:
        throw new Failure(404, "No such operation: " + op);
    }
  }

  private Job job(String query) throws IOException {
    Job job = jobs.get(WebStandin.query(query).getOrDefault("job_id", ""));
    if (job == null) {
      throw new Failure(404, "No such job: " + query);
    }
    return job;
  }

  private void run(String id, Job job) {
    job.state = "RUNNING";
    try {
      List<String> needed = new ArrayList<>();
      needed.add(archives.get(job.request.get("job_impl_id").getAsString()));
      StringBuilder record = new StringBuilder();
      for (JsonElement f : job.request.getAsJsonArray("inputs")) {
        String url = f.getAsJsonObject().get("url").getAsString();
        needed.add(url);
        record.append(url).append('\n');
      }
      for (String url : needed) {
        if (store(url).exists(URI.create(url)).get() == null) {
          throw new IOException(url + " does not exist");
        }
      }
      String out = job.request.get("output_prefix").getAsString().replaceAll("/+$", "") + "/result.txt";
      File tmp = File.createTempFile("steve-standin-", ".txt");
      try {
        Files.write(tmp.toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
        store(out).upload(tmp, URI.create(out), null).get();
      } finally {
        tmp.delete();
      }
      job.files = Collections.singletonList(out);
      job.state = "SUCCEEDED";
    } catch (Exception e) {
      System.err.println("steve stand-in: job " + id + " FAILED: " + e.getMessage());
      job.state = "FAILED";
    }
  }

  private CloudStoreClient store(String url) throws IOException {
    if (!Utils.isStorageServiceURL(url)) {
      throw new IOException(url + " is not an s3:// or gs:// URL");
    }
    return url.startsWith("gs://") ? gs : s3;
  }

  private void checkSignature(Headers headers, byte[] body) throws Exception {
    String user = headers.getFirst("X-Signature-User");
    if (user == null) {
      return;
    }
    File pem = keyDir == null ? null : new File(keyDir, user + ".pem");
    if (pem == null || !pem.isFile()) {
      throw new Failure(403, "No public key for user " + user);
    }
    String base64 = new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII)
        .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(base64))));
    s.update(body);
    String signature = headers.getFirst("X-Signature");
    if (signature == null || !s.verify(Base64.getDecoder().decode(signature))) {
      throw new Failure(403, "Bad signature for user " + user);
    }
  }

  private static JsonObject object(String name, String value) {
    JsonObject o = new JsonObject();
    o.addProperty(name, value);
    return o;
  }
}
