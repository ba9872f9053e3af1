// Plain stand-in for the host's `lb web-client batch -i SPEC -o OUT` (stubs/bin/lb runs it): reads a
// Batch.Spec in protobuf text, runs its statements in order against the web stand-in through the
// web-client replacement (TCPTransport), and writes the spec back to OUT (stdout without -o) with each
// statement's status and exception; exits 1 when the top statement failed, 2 on a usage error.
// CallProto posts its input as is (JSON or binary) to its service (a path alone goes to localhost:8080)
// and writes the reply to its output file. A sequence stops at its first failed statement. A
// transaction runs its statements as a sequence: its txn service is not called, nothing is rolled back.
// Delimited import and export run through DelimBatch. SQS transports are not supported.
package standin;

import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.TCPTransport;
import com.google.common.io.Files;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class WebClientBatch {
  public static void main(String[] args) throws Exception {
    String in = null;
    String out = null;
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("-i")) {
        in = args[i + 1];
      } else if (args[i].equals("-o")) {
        out = args[i + 1];
      }
    }
    if (in == null || args.length % 2 != 0) {
      System.err.println("usage: lb web-client batch -i SPEC [-o OUT]");
      System.exit(2);
    }
    Batch.Spec.Builder spec = Batch.Spec.newBuilder();
    TextFormat.merge(Files.toString(new File(in), StandardCharsets.UTF_8), spec);
    if (spec.getConfig().getTcpClientThreads() > 0) {
      ClientConfigUtils.configureTCPThreadPool(spec.getConfig().getTcpClientThreads());
    }
    run(spec.getStmBuilder());
    if (out != null) {
      Files.write(spec.build().toString(), new File(out), StandardCharsets.UTF_8);
    } else {
      System.out.print(spec.build());
    }
    if (spec.getStm().getStatus() != Batch.Status.SUCCESS) {
      System.err.println("batch failed: " + spec.getStm().getException());
      System.exit(1);
    }
    System.exit(0);
  }

  /** Runs a statement and sets its status, and its exception when it failed. */
  static void run(Batch.Stm.Builder stm) {
    try {
      if (stm.hasSimple()) {
        simple(stm.getSimple());
      } else if (stm.hasSeq()) {
        sequence(stm.getSeqBuilder().getStmBuilderList());
      } else if (stm.hasTransaction()) {
        transaction(stm.getTransactionBuilder());
      }
      stm.setStatus(Batch.Status.SUCCESS);
    } catch (Exception e) {
      stm.setStatus(Batch.Status.FAILED).setException(WebStandin.message(e));
    }
  }

  private static void sequence(Iterable<Batch.Stm.Builder> stms) throws Exception {
    for (Batch.Stm.Builder s : stms) {
      run(s);
      if (s.getStatus() != Batch.Status.SUCCESS) {
        throw new Exception(s.getException());
      }
    }
  }

  static void transaction(Batch.StmTxn.Builder txn) throws Exception {
    sequence(txn.getStmBuilderList());
  }

  static void simple(Batch.StmSimple simple) throws Exception {
    if (simple.hasCallProto()) {
      callProto(simple.getCallProto());
    } else if (simple.hasImportDelim()) {
      importDelim(simple.getImportDelim());
    } else if (simple.hasExportDelim()) {
      exportDelim(simple.getExportDelim());
    }
  }

  /** Delimited import, run by DelimBatch. */
  static void importDelim(Batch.ImportDelim stm) throws Exception {
    DelimBatch.importDelim(stm, transport(stm.getTransport()));
  }

  /** Delimited export, run by DelimBatch. */
  static void exportDelim(Batch.ExportDelim stm) throws Exception {
    DelimBatch.exportDelim(stm, transport(stm.getTransport()));
  }

  static void callProto(Batch.CallProto call) throws Exception {
    boolean json = call.getEncoding() == Batch.ProtoBufEncoding.JSON;
    String type = json ? "application/json" : "application/octet-stream";
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", type);
    headers.put("Accept", type);
    byte[] body = call.getInput().getBinary().toByteArray();
    if (call.getGzip()) {
      body = DelimServices.gzip(body);
      headers.put("Content-Encoding", "gzip");
      headers.put("Accept-Encoding", "gzip");
    }
    String uri = call.getService().startsWith("http") ? call.getService() : "http://localhost:8080" + call.getService();
    byte[] reply = send(transport(call.getTransport()), uri, headers, body);
    if (call.hasOutputFile()) {
      if (json && call.getFormat()) {
        String text = new String(reply, StandardCharsets.UTF_8);
        reply = new GsonBuilder().setPrettyPrinting().create().toJson(new JsonParser().parse(text))
            .getBytes(StandardCharsets.UTF_8);
      }
      Files.write(reply, new File(call.getOutputFile()));
    }
  }

  static TCPTransport transport(Batch.TransportConfig config) {
    if (config.hasConfig()) {
      throw new UnsupportedOperationException("lb web-client batch: only TCP transports are supported");
    }
    return config.hasTcp() ? ClientConfigUtils.getTCPTransport(config.getTcp()) : ClientConfigUtils.getTCPTransport();
  }

  /** POSTs the body; a failed call throws the service's error (for an HTTP error, its ErrorReport). */
  static byte[] send(TCPTransport transport, String uri, Map<String, String> headers, byte[] body) throws Exception {
    try {
      return transport.send("POST", uri, headers, body).get();
    } catch (ExecutionException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }
}
