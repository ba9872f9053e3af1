// Plain stand-in for the web server's delimited-file (TDX) services and their transaction service,
// on the 8080 server. Every path that no other stand-in context claims is a delimited-file service
// whose data is a table in the Store: a header and rows, comma-separated with "..." quoting.
// POST adds rows (an identical row is kept once), PUT or a "full" query replaces them, GET returns
// the table as a delimited file (gzipped with out_gzip). Query parameters are those of the client
// replacement (DelimServiceClient): data_url (file:, s3://, gs:// or a path) and data_gzip for the
// data, out_url and out_gzip for where the export or the rejected rows go, abort_on_error,
// tdx_return_errors=on_error, txn. A service's columns are those of the first file posted to it; a
// file whose header names other columns is refused (HTTP 400); a row whose field count is not the
// header's is rejected: the rejected lines, as they were, are the reply body and go to out_url.
// With abort_on_error a rejected row fails the request (HTTP 400) and nothing is imported.
// GET of a path that holds no table answers 404. The transaction service is any path called with
// action=start|commit|abort|status: parts sent with txn=ID are checked at once and applied together
// at commit; an async commit answers at once and ends shortly after, so that status is polled.
// partitionedExport answers the partitioned_export member of /cbfr_batch from the same tables.
// Not done: keys, column types, other delimiters on import, encryption keys (data_key, out_key),
// transaction timeouts, isolation (a GET in a transaction reads the committed data).
package standin;

import com.dalbelix.bloxweb.ErrorReport;
import com.dalbelix.s3lib.CloudStoreClient;
import com.dalbelix.s3lib.GCSClientBuilder;
import com.dalbelix.s3lib.S3Client;
import com.dalbelix.s3lib.Utils;
import com.dalbelix.web.Txn;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DelimServices implements HttpHandler {
  /** An open transaction: the changes of its parts, applied together at commit. */
  static class Transaction {
    final Store store;
    final boolean async;
    final List<Runnable> changes = new ArrayList<>();
    String failure;
    Txn.Transaction.Outcome outcome;

    Transaction(Store store, boolean async) {
      this.store = store;
      this.async = async;
    }
  }

  private static final AtomicLong nextTxn = new AtomicLong(1);
  private static final Map<String, Transaction> txns = new ConcurrentHashMap<>();
  private final Store store;

  private DelimServices(Store store) {
    this.store = store;
  }

  static void register(HttpServer server, Store store) {
    server.createContext("/", handler(store));
    LbWebServices.batchService("partitioned_export", DelimServices::partitionedExport);
  }

  /** The delimited-file and transaction services, for a stand-in context that hands paths on to them. */
  public static HttpHandler handler(Store store) {
    return new DelimServices(store);
  }

  public void handle(HttpExchange x) throws IOException {
    int status = 200;
    byte[] out;
    try {
      Map<String, String> q = WebStandin.query(x.getRequestURI().getRawQuery());
      String path = x.getRequestURI().getPath();
      byte[] body = ByteStreams.toByteArray(x.getRequestBody());
      String method = x.getRequestMethod();
      out = q.containsKey("action") ? transaction(q.get("action"), q)
          : method.equals("GET") ? export(path, q)
          : importFile(path, q, body, method.equals("PUT") || q.containsKey("full"));
    } catch (Exception e) {
      status = e instanceof IllegalArgumentException ? 404 : e instanceof IllegalStateException ? 409 : 400;
      out = ErrorReport.Response.newBuilder().setError(WebStandin.message(e))
          .build().toByteArray();
    }
    WebStandin.send(x, status, status == 200 ? "text/csv" : "application/octet-stream", out);
  }

  private byte[] importFile(String path, Map<String, String> q, byte[] body, boolean replace) throws Exception {
    byte[] data = q.containsKey("data_url") ? read(q.get("data_url")) : body;
    if ("true".equals(q.get("data_gzip"))) {
      data = ByteStreams.toByteArray(new GZIPInputStream(new ByteArrayInputStream(data)));
    }
    Transaction txn = q.containsKey("txn") ? part(q.get("txn")) : null;
    String[] lines = new String(data, StandardCharsets.UTF_8).split("\r?\n");
    List<String> header = fields(lines[0]);
    if (header.get(0).isEmpty()) {
      throw failure(txn, "The file for " + path + " has no header.");
    }
    synchronized (store) {
      String mismatch = mismatch(store.tables.get(path), header, path);
      if (mismatch != null) {
        throw failure(txn, mismatch);
      }
    }
    List<List<String>> rows = new ArrayList<>();
    StringBuilder rejected = new StringBuilder();
    for (int i = 1; i < lines.length; i++) {
      List<String> row = fields(lines[i]);
      if (lines[i].isEmpty()) {
        continue;
      } else if (row.size() == header.size()) {
        rows.add(row);
      } else {
        rejected.append(lines[i]).append('\n');
      }
    }
    byte[] errors = rejected.toString().getBytes(StandardCharsets.UTF_8);
    if (q.containsKey("out_url") && (errors.length > 0 || !"on_error".equals(q.get("tdx_return_errors")))) {
      write(q.get("out_url"), "true".equals(q.get("out_gzip")) ? gzip(errors) : errors);
    }
    if (errors.length > 0 && "true".equals(q.get("abort_on_error"))) {
      throw failure(txn, "Rows of the file for " + path + " were rejected, nothing was imported:\n" + rejected);
    }
    Runnable change = () -> {
      Store.Table table = store.tables.computeIfAbsent(path, p -> new Store.Table());
      if (table.header.isEmpty()) {
        table.header.addAll(header);
      } else if (mismatch(table, header, path) != null) {
        throw new IllegalStateException(mismatch(table, header, path));
      }
      if (replace) {
        table.rows.clear();
      }
      for (List<String> row : rows) {
        List<String> ordered = new ArrayList<>();
        table.header.forEach(c -> ordered.add(row.get(header.indexOf(c))));
        if (!table.rows.contains(ordered)) {
          table.rows.add(ordered);
        }
      }
    };
    synchronized (store) {
      if (txn != null) {
        txn.changes.add(change);
      } else {
        change.run();
      }
    }
    return errors;
  }

  private byte[] export(String path, Map<String, String> q) throws Exception {
    if (q.containsKey("txn")) {
      part(q.get("txn"));
    }
    Store.Table t;
    synchronized (store) {
      t = copy(store, path);
    }
    byte[] data = csv(t.header, t.rows, ",");
    if ("true".equals(q.get("out_gzip"))) {
      data = gzip(data);
    }
    if (q.containsKey("out_url")) {
      write(q.get("out_url"), data);
      return new byte[0];
    }
    return data;
  }

  private byte[] transaction(String action, Map<String, String> q) throws Exception {
    if (action.equals("start")) {
      String id = "txn-" + nextTxn.getAndIncrement();
      txns.put(id, new Transaction(store, "true".equals(q.get("async"))));
      return id.getBytes(StandardCharsets.UTF_8);
    }
    Transaction t = txn(q.get("txn"));
    switch (action) {
      case "status":
        Txn.Transaction.Builder b = Txn.Transaction.newBuilder();
        if (t.outcome != null) {
          b.setOutcome(t.outcome);
        }
        return b.build().toByteArray();
      case "abort":
        synchronized (t.store) {
          t.changes.clear();
          t.outcome = Txn.Transaction.Outcome.ABORTED;
        }
        return new byte[0];
      case "commit":
        part(q.get("txn"));
        if (t.async) {
          new Thread(() -> {
            try {
              Thread.sleep(300);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
            end(t);
          }).start();
        } else if (end(t) != Txn.Transaction.Outcome.SUCCESS) {
          throw new IllegalStateException("Transaction " + q.get("txn") + " failed: " + t.failure);
        }
        return new byte[0];
      default:
        throw new Exception("Unknown transaction action '" + action + "'.");
    }
  }

  /**
   * The partitioned_export member of the /cbfr_batch service (a failure is thrown). Each
   * export {service, file} is written whole to full_dest/file when full_dest is given, and for each
   * partition value V to (partition_dest or dest)/V/file with the rows whose partition column holds
   * V. The partition column is partition_column, with the values found in the exported rows, or the
   * first column of partition_service's table, with the values of its rows (a value without rows
   * gets a file with the header alone). delim is the output delimiter; gzip gzips each file (adding
   * .gz to its name); fix_file_names makes each value a plain file name. The workspace must exist;
   * chunk_size, key and the timeouts are ignored.
   */
  static JsonObject partitionedExport(Store store, JsonObject r) throws Exception {
    store.branch(r.get("workspace").getAsString());
    String delim = r.has("delim") ? r.get("delim").getAsString() : ",";
    boolean gzip = r.has("gzip") && r.get("gzip").getAsBoolean();
    boolean fix = r.has("fix_file_names") && r.get("fix_file_names").getAsBoolean();
    String dest = r.has("partition_dest") ? r.get("partition_dest").getAsString() : r.get("dest").getAsString();
    Map<String, Store.Table> tables = new LinkedHashMap<>();
    String column;
    Set<String> values = new LinkedHashSet<>();
    synchronized (store) {
      if (r.has("exports")) {
        for (JsonElement e : r.getAsJsonArray("exports")) {
          String service = e.getAsJsonObject().get("service").getAsString();
          tables.put(e.getAsJsonObject().get("file").getAsString(), copy(store, service));
        }
      }
      if (r.has("partition_service")) {
        Store.Table p = copy(store, r.get("partition_service").getAsString());
        column = p.header.get(0);
        p.rows.forEach(row -> values.add(row.get(0)));
      } else {
        column = r.get("partition_column").getAsString();
      }
    }
    for (Map.Entry<String, Store.Table> e : tables.entrySet()) {
      Store.Table t = e.getValue();
      int c = t.header.indexOf(column);
      if (c < 0) {
        throw new Exception("The data for " + e.getKey() + " has no column '" + column + "'.");
      }
      if (!r.has("partition_service")) {
        t.rows.forEach(row -> values.add(row.get(c)));
      }
    }
    for (Map.Entry<String, Store.Table> e : tables.entrySet()) {
      Store.Table t = e.getValue();
      String file = gzip && !e.getKey().endsWith(".gz") ? e.getKey() + ".gz" : e.getKey();
      if (r.has("full_dest")) {
        writeTable(r.get("full_dest").getAsString() + "/" + file, t.header, t.rows, delim, gzip);
      }
      int c = t.header.indexOf(column);
      for (String v : values) {
        List<List<String>> rows = new ArrayList<>();
        t.rows.stream().filter(row -> row.get(c).equals(v)).forEach(rows::add);
        writeTable(dest + "/" + (fix ? v.replaceAll("[^A-Za-z0-9._-]", "_") : v) + "/" + file, t.header, rows, delim, gzip);
      }
    }
    return null;
  }

  private static Store.Table copy(Store store, String service) {
    Store.Table t = store.tables.get(service);
    if (t == null) {
      throw new IllegalArgumentException("No delimited-file service " + service + ": nothing was imported there.");
    }
    Store.Table c = new Store.Table();
    c.header.addAll(t.header);
    c.rows.addAll(t.rows);
    return c;
  }

  private static void writeTable(String url, List<String> header, List<List<String>> rows, String delim, boolean gzip)
      throws Exception {
    byte[] data = csv(header, rows, delim);
    write(url, gzip ? gzip(data) : data);
  }

  /** A header and rows as a delimited file. */
  private static byte[] csv(List<String> header, List<List<String>> rows, String delim) {
    StringBuilder csv = new StringBuilder(line(header, delim));
    rows.forEach(row -> csv.append(line(row, delim)));
    return csv.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** Why a file with this header can't go into table t, or null when it can. */
  private static String mismatch(Store.Table t, List<String> header, String path) {
    return t == null || t.header.size() == header.size() && t.header.containsAll(header) ? null
        : "The header " + header + " of the file for " + path + " does not match its columns " + t.header + ".";
  }

  /** Applies a transaction's changes unless one of its parts failed; returns its outcome. */
  private static Txn.Transaction.Outcome end(Transaction t) {
    synchronized (t.store) {
      if (t.outcome == null) {
        try {
          if (t.failure == null) {
            t.changes.forEach(Runnable::run);
          }
        } catch (IllegalStateException e) {
          t.failure = e.getMessage();
        }
        t.outcome = t.failure == null ? Txn.Transaction.Outcome.SUCCESS : Txn.Transaction.Outcome.FAILED;
      }
      return t.outcome;
    }
  }

  private static Transaction txn(String id) {
    Transaction t = id == null ? null : txns.get(id);
    if (t == null) {
      throw new IllegalArgumentException("No transaction '" + id + "'.");
    }
    return t;
  }

  /** A transaction that takes parts: one that has not ended. */
  private static Transaction part(String id) {
    Transaction t = txn(id);
    if (t.outcome != null) {
      throw new IllegalStateException("Transaction " + id + " has ended: " + t.outcome);
    }
    return t;
  }

  /** A part's failure, which fails its transaction too. */
  private static Exception failure(Transaction txn, String msg) {
    if (txn != null) {
      txn.failure = msg;
    }
    return new Exception(msg);
  }

  /** The fields of a comma-separated line; a field in "..." may hold commas and "" for a quote. */
  static List<String> fields(String line) {
    List<String> fields = new ArrayList<>();
    StringBuilder f = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
        f.append(c);
        i++;
      } else if (c == '"') {
        quoted = !quoted;
      } else if (c == ',' && !quoted) {
        fields.add(f.toString());
        f.setLength(0);
      } else {
        f.append(c);
      }
    }
    fields.add(f.toString());
    return fields;
  }

  /** One delimited line, quoting the fields that need it. */
  static String line(List<String> fields, String delim) {
    StringBuilder b = new StringBuilder();
    for (String f : fields) {
      if (b.length() > 0) {
        b.append(delim);
      }
      b.append(f.contains(delim) || f.contains("\"") ? "\"" + f.replace("\"", "\"\"") + "\"" : f);
    }
    return b.append('\n').toString();
  }

  static byte[] gzip(byte[] data) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream z = new GZIPOutputStream(bytes)) {
      z.write(data);
    }
    return bytes.toByteArray();
  }

  /** Reads a file: URL, a local path, or an object of the local object store (s3://, gs://). */
  static byte[] read(String url) throws Exception {
    if (!Utils.isStorageServiceURL(url)) {
      return Files.readAllBytes(path(url));
    }
    File tmp = File.createTempFile("delim", ".data");
    try {
      cloud(url).download(tmp, URI.create(url)).get();
      return Files.readAllBytes(tmp.toPath());
    } finally {
      tmp.delete();
    }
  }

  /** Writes data to a file: URL, a local path, or an object of the local object store. */
  static void write(String url, byte[] data) throws Exception {
    if (!Utils.isStorageServiceURL(url)) {
      Path p = path(url);
      if (p.getParent() != null) {
        Files.createDirectories(p.getParent());
      }
      Files.write(p, data);
      return;
    }
    File tmp = File.createTempFile("delim", ".data");
    try {
      Files.write(tmp.toPath(), data);
      cloud(url).upload(tmp, URI.create(url), null).get();
    } finally {
      tmp.delete();
    }
  }

  private static Path path(String url) {
    return url.startsWith("file:") ? Paths.get(URI.create(url)) : Paths.get(url);
  }

  private static CloudStoreClient cloud(String url) {
    if (url.startsWith("s3://")) {
      return new S3Client(null, MoreExecutors.newDirectExecutorService(), null, 0, null);
    }
    GCSClientBuilder b = new GCSClientBuilder();
    b.setApiExecutor(MoreExecutors.newDirectExecutorService());
    return b.createGCSClient();
  }
}
