// Tests of the delimited-data tasks (TDX import and export, users and access, partitioned export)
// against the stand-ins started here: each service path is a table of the stand-in's Store. The
// tasks that run a batch spec need the `lb` stand-in (stubs/bin/lb) on the PATH.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalbelix.web.Txn;
import com.dalbelix.workflow.task.tdx.Export;
import com.dalbelix.workflow.task.tdx.Import;
import com.dalbelix.workflow.task.tdx.PartRequest;
import com.dalbelix.workflow.task.tdx.TransactionRequest;
import com.dalbelix.workflow.task.tdx.TransactionTaskUtils;
import com.dalbelix.workflow.util.CloudStoreUtils;
import com.google.common.collect.ImmutableMap;
import standin.Standins;
import standin.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One Standins instance serves every test in the class, so each test writes to its own service
 * path, such as /tdx/sales or /tdx/s3, to keep its table apart; only the temporary folder is fresh
 * per test.
 */
public class TdxTasksTest implements TaskFixtures {
  static final String S3 = "s3://lb-task-tests/" + java.util.UUID.randomUUID() + "/";
  /**
   * Tasks that take a transport are pointed at this address, where Standins has to listen.
   */
  static final String HTTP = "http://localhost:8080";
  static final CloudStoreUtils store = new SetVar().getCloudStoreUtils(null, null);
  static Standins standins;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startStandins() throws Exception {
    standins = new Standins();
    // Creates the /tdx workspace that ExportPartitionedCsv is given; /nowhere is never created,
    // which the failing workspace test relies on.
    standins.store.createWorkspace("/tdx", true);
  }

  @AfterClass
  public static void stopStandins() throws Exception {
    // Stops the services before deleting every object written under S3 and clearing the tasks'
    // shared state.
    standins.stop();
    TaskFixtures.deleteKeys(store, S3);
    AbstractTask.cleanupState();
  }

  private File f(String name) {
    return new File(tmp.getRoot(), name);
  }

  private String csv(String name, String text) throws Exception {
    return write(f(name), text);
  }

  private static String input(String file, String service, String more) {
    // Values are pasted in without escaping, so they must not hold quotes or backslashes, and more
    // must start with a comma; input("a.csv", "/tdx/s", "") gives {"file": "a.csv", "service":
    // "/tdx/s"}.
    return "{\"file\": \"" + file + "\", \"service\": \"" + service + "\"" + more + "}";
  }

  /** The service's data as a file, through TdxExport. */
  private String export(String service) throws Exception {
    // Slashes become underscores, so "/tdx/sales" exports to export_tdx_sales.csv in the test's
    // folder.
    File out = f("export" + service.replace('/', '_') + ".csv");
    assertEquals("success", run(TdxExport.class, "service", service, "file", out.getPath(), "async_poll_delay", "1").name);
    return read(out);
  }

  /** Asserts that running the task fails with a message holding the given text. */
  private static void assertFailure(String text, Callable<ResponseAction> task) throws Exception {
    try {
      // Only an ExecutionException counts as the task failing; its cause's message must hold text,
      // and any other exception propagates and fails the test.
      task.call();
    } catch (ExecutionException e) {
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(text));
      return;
    }
    // Reached when call() returned normally.
    throw new AssertionError("The task did not fail.");
  }

  private static String sorted(String text) {
    // Lines are deduplicated and sorted in String order, header included, where upper case sorts
    // before lower: "sku\nL\nM\n" gives "[L, M, sku]".
    return new TreeSet<>(Arrays.asList(text.split("\n"))).toString();
  }

  private ResponseAction tdxImport(String file, String service, String... more) throws Exception {
    // Default pairs come first and more is appended, so a key repeated in more replaces the
    // default once run puts the pairs into its map.
    List<String> kv = new ArrayList<>(Arrays.asList("input", input(file, service, ""), "async_poll_delay", "1"));
    kv.addAll(Arrays.asList(more));
    return run(TdxImport.class, kv.toArray(new String[0]));
  }

  private ResponseAction tdxImportInput(String input, String... more) throws Exception {
    // Defaults for Import: synchronous, not full, error file written even without errors, and an
    // unmatched input fails; pairs in more are put afterwards and replace these.
    Map<String, String> kv = new LinkedHashMap<>(ImmutableMap.of("input", input, "transport", HTTP, "async", "false",
        "full", "false", "error_file_only_on_error", "false"));
    kv.put("unmatched_import_reaction", "FAIL");
    for (int i = 0; i < more.length; i += 2) {
      kv.put(more[i], more[i + 1]);
    }
    return run(start(Import.class, kv));
  }

  @Test
  public void tdxImportAddsTheRowsOfEachInputAndReplacesWithFull() throws Exception {
    tdxImport(csv("a/s1.csv", "sku,qty\nA,1\n"), "/tdx/sales");
    // The second file lists its columns as qty,sku, so the export below shows its row reordered to
    // the table's header as B,2.
    tdxImport(csv("a/s2.csv", "qty,sku\n2,B\n"), "/tdx/sales");
    assertEquals("sku,qty\nA,1\nB,2\n", export("/tdx/sales"));
    // full "true" replaces the table's rows, leaving only C.
    tdxImport(csv("a/s3.csv", "sku,qty\nC,3\n"), "/tdx/sales", "full", "true");
    assertEquals("sku,qty\nC,3\n", export("/tdx/sales"));
  }

  @Test
  public void tdxImportLoadsS3FilesInOneTransaction() throws Exception {
    store.upload(new File(csv("s3/p1.csv", "sku,qty\nA,1\n")), S3 + "in/p1.csv", null).get();
    store.upload(new File(csv("s3/p2.csv", "qty,sku\n2,B\n")), S3 + "in/p2.csv", null).get();
    // The glob p*.csv matches both uploaded files, which are loaded through the /tdx/txn
    // transaction service.
    assertEquals("success", tdxImport(S3 + "in/p*.csv", "/tdx/s3", "txn_service", "/tdx/txn").name);
    Store.Table t = standins.store.tables.get("/tdx/s3");
    // The sku value is found by the table header's index because p2.csv had its columns in the
    // other order; sorting removes any dependence on load order.
    assertEquals("[A, B]", t.rows.stream().map(r -> r.get(t.header.indexOf("sku"))).sorted().collect(Collectors.toList()).toString());
  }

  @Test
  public void tdxImportLegacyLoadAndFilesRunABatch() throws Exception {
    String file = csv("legacy/l.csv", "sku\nL\n");
    // The legacy load form is service=file; these batch paths run the lb command found on the
    // PATH.
    assertEquals("success", run(TdxImport.class, "load", "/tdx/legacy=" + file, "async_poll_delay", "1").name);
    csv("legacy/m.csv", "sku\nM\n");
    assertEquals("success", runSet(TdxImport.class, "files", set(f("legacy/m.csv").getPath(), csv("legacy/n.csv", "sku\nN\n")),
        "service", "/tdx/legacy", "txn_service", "/tdx/txn", "async_poll_delay", "1").name);
    assertEquals("[L, M, N, sku]", sorted(export("/tdx/legacy")));
  }

  @Test
  public void abortOnErrorFailsOnABadRowAndImportsNothing() throws Exception {
    // The row "B" has one field against a two-column header, so with abort_on_error nothing is
    // imported.
    assertFailure("were rejected, nothing was imported", () -> tdxImport(csv("abort.csv", "sku,qty\nA,1\nB\n"), "/tdx/abort",
        "abort_on_error", "true"));
    // No table means the good row A was not loaded either.
    assertNull(standins.store.tables.get("/tdx/abort"));
  }

  @Test
  public void errorFileHoldsTheBadRowsAndTheThresholdWarns() throws Exception {
    String err = f("err/partial.err").getPath();
    // With threshold 1 and WARN the single bad row goes to the error file, the good row is kept
    // and the task still succeeds.
    assertEquals("success", run(TdxImport.class, "input", input(csv("partial.csv", "sku,qty\nA,1\nB\n"), "/tdx/partial",
        ", \"error\": \"" + err + "\""), "async_poll_delay", "1", "error_threshold", "1", "on_error_threshold_exceeded", "WARN").name);
    assertEquals("B\n", read(new File(err)));
    assertEquals("sku,qty\nA,1\n", export("/tdx/partial"));
  }

  @Test
  public void errorThresholdFailFailsTheTask() throws Exception {
    assertFailure("reported more than 1 errors", () -> run(TdxImport.class, "input", input(csv("t.csv", "sku,qty\nB\n"), "/tdx/threshold",
        ", \"error\": \"" + f("t.err").getPath() + "\""), "async_poll_delay", "1", "error_threshold", "1",
        "on_error_threshold_exceeded", "FAIL"));
    File gz = f("t.csv.gz");
    // Closing the stream writes the gzip trailer before the task reads the file; the compressed
    // copy must fail the threshold in the same way as the plain one.
    try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
      out.write("sku,qty\nB\n".getBytes("UTF-8"));
    }
    assertFailure("reported more than 1 errors", () -> run(TdxImport.class, "input", input(gz.getPath(), "/tdx/threshold",
        ", \"error\": \"" + f("gz.err").getPath() + "\""), "async_poll_delay", "1", "error_threshold", "1",
        "on_error_threshold_exceeded", "FAIL"));
  }

  @Test
  public void aServerWithoutAPortUsesTheDefaultPortOfItsScheme() throws Exception {
    // No port in the URL, so the http default of 80 is used.
    assertEquals(80, Transport.fromHttpString("http://localhost").getPort());
  }

  @Test
  public void aTransactionResponseWithoutItsTransactionFails() {
    // A default TransactionResponse carries no transaction, and the response function turns that
    // into a "fail" action.
    assertEquals("fail", TransactionTaskUtils.getTransactionResponseFunction(Txn.TransactionRequest.getDefaultInstance(),
        new TransactionRequest()).apply(Txn.TransactionResponse.getDefaultInstance()).name);
  }

  @Test
  public void aFileWithAnotherHeaderIsRefused() throws Exception {
    tdxImport(csv("h1.csv", "sku,qty\nA,1\n"), "/tdx/header");
    // The first import fixed the columns as sku,qty, so a file with sku,price is refused.
    assertFailure("does not match its columns", () -> tdxImport(csv("h2.csv", "sku,price\nA,1\n"), "/tdx/header"));
  }

  @Test
  public void tdxExportOfAnUnknownServiceFails() throws Exception {
    assertFailure("HTTP 404", () -> run(TdxExport.class, "service", "/tdx/none", "file", f("none.csv").getPath(),
        "async_poll_delay", "1"));
  }

  @Test
  public void tdxExportWritesEachFileInAnAsyncTransaction() throws Exception {
    tdxImport(csv("e.csv", "sku\nE\n"), "/tdx/exp");
    // gzip "false" applies although the second target ends in .gz; for that S3 file only its
    // existence is checked.
    assertEquals("success", runSet(TdxExport.class, "export", set("/tdx/exp=" + f("x1.csv"), "/tdx/exp=" + S3 + "x2.csv.gz"),
        "gzip", "false", "async", "true", "txn_service", "/tdx/txn", "async_poll_delay", "1").name);
    assertEquals("sku\nE\n", read(f("x1.csv")));
    assertTrue(store.fileExists(S3 + "x2.csv.gz"));
  }

  @Test
  public void importWithPartialImportReportsImportErrors() throws Exception {
    String in = input(csv("i/a.csv", "sku\nA\n"), "/tdx/import", ", \"error\": \"" + f("i/a.err") + "\"");
    assertEquals("success", tdxImportInput(in, "txn_service", "/tdx/txn").name);
    String bad = input(csv("i/b.csv", "sku\nB\nC,1\n"), "/tdx/import", ", \"error\": \"" + f("i/b.err") + "\"");
    // Row B is good and C,1 has one field too many; with partial import the good row is loaded and
    // import_errors is reported as true.
    assertSuccess(tdxImportInput(bad, "allow_partial_import", "true"), "import_errors", "true");
    assertEquals("C,1\n", read(f("i/b.err")));
    assertEquals("sku\nA\nB\n", export("/tdx/import"));
  }

  @Test
  public void importWithoutPartialImportFails() throws Exception {
    // The header has one column and the row two, so without partial import the row is rejected and
    // the task fails.
    assertFailure("were rejected", () -> tdxImportInput(input(csv("np.csv", "sku\nC,1\n"), "/tdx/nopartial", ""),
        "allow_partial_import", "false"));
  }

  @Test
  public void importWritesTheErrorFileOnlyOnErrorWhenAsked() throws Exception {
    String in = input(csv("o.csv", "sku\nO\n"), "/tdx/onerror", ", \"error\": \"" + f("o.err") + "\"");
    // The import has no errors, so with error_file_only_on_error no error file is written.
    assertEquals("success", tdxImportInput(in, "error_file_only_on_error", "true").name);
    assertFalse(f("o.err").exists());
  }

  @Test
  public void anUnmatchedImportFailsWhenItsReactionIsFail() throws Exception {
    // The glob matches no file and tdxImportInput sets the reaction to FAIL.
    assertFailure("No data files found", () -> tdxImportInput(input(f("none*.csv").getPath(), "/tdx/none", "")));
  }

  @Test
  public void anUnmatchedImportIsSkippedWhenItsReactionIsWarnOrIgnore() throws Exception {
    // WARN given as a task input skips the unmatched file.
    assertEquals("success", tdxImportInput(input(f("none*.csv").getPath(), "/tdx/none", ""),
        "unmatched_import_reaction", "WARN").name);
    // Here the task input stays FAIL while the input's own JSON says IGNORE, and the task
    // succeeds.
    assertEquals("success", tdxImportInput(input(f("none*.csv").getPath(), "/tdx/none",
        ", \"unmatched_import_reaction\": \"IGNORE\"")).name);
  }

  @Test
  public void exportWritesTheServicesFilesInAnAsyncTransaction() throws Exception {
    tdxImport(csv("ex.csv", "sku\nX\n"), "/tdx/export");
    assertEquals("success", run(Export.class, "input", input(f("out/ex.csv").getPath(), "/tdx/export", ""),
        "transport", HTTP, "async", "true", "txn_service", "/tdx/txn", "poll_delay", "100ms").name);
    assertEquals("sku\nX\n", read(f("out/ex.csv")));
  }

  @Test
  public void partRequestPostsAFile() throws Exception {
    // With content_transfer FILE, content is a local path whose file's text is posted to
    // /tdx/part.
    String request = "{\"service\": \"/tdx/part\", \"transport\": \"" + HTTP + "\", \"method\": \"POST\", \"content\": \""
        + csv("part.csv", "sku\nP\n") + "\", \"content_transfer\": \"FILE\"}";
    assertEquals("success", run(PartRequest.class, "request", request).name);
    assertEquals("sku\nP\n", export("/tdx/part"));
  }

  @Test
  public void transactionRequestAppliesItsPartsTogether() throws Exception {
    // A part template whose %s is filled with each CSV path; both parts target /tdx/txnreq inside
    // one asynchronous transaction polled every 100.
    String part = "{\"service\": \"/tdx/txnreq\", \"transport\": \"" + HTTP + "\", \"method\": \"POST\", \"content\": \"%s\"}";
    String request = "{\"service\": \"/tdx/txn\", \"transport\": \"" + HTTP + "\", \"async\": true, \"poll\": 100, \"part\": ["
        + String.format(part, csv("t1.csv", "sku\nT\n")) + ", " + String.format(part, csv("t2.csv", "sku\nU\n")) + "]}";
    assertEquals("success", run(TransactionRequest.class, "request", request).name);
    assertEquals("[T, U, sku]", sorted(export("/tdx/txnreq")));
  }

  @Test
  public void exportPartitionedCsvWritesAFilePerPartitionValue() throws Exception {
    // "New York" holds a space; with fix_file_names it becomes the directory New_York.
    tdxImport(csv("ps.csv", "sku,region\nA,east\nB,New York\nC,east\n"), "/tdx/psales");
    assertEquals("success", run(ExportPartitionedCsv.class, "workspace", "/tdx", "dest", f("parts").getPath(),
        "export_timeout", "10s", "data", "/tdx/psales=sales.csv", "partition_column", "region", "fix_file_names", "true",
        "full_dest", f("full").getPath()).name);
    assertEquals("sku,region\nA,east\nC,east\n", read(f("parts/east/sales.csv")));
    assertEquals("sku,region\nB,New York\n", read(f("parts/New_York/sales.csv")));
    // full_dest gets one file with the header and all three rows: 4 lines split, minus the header,
    // gives 3.
    assertEquals(3, read(f("full/sales.csv")).split("\n").length - 1);
    tdxImport(csv("regions.csv", "region\neast\nnorth\n"), "/tdx/regions");
    // Partition values come from /tdx/regions (east, north) rather than a column, so north gets a
    // file and New York gets none.
    assertEquals("success", run(ExportPartitionedCsv.class, "workspace", "/tdx", "dest", S3 + "parts", "export_timeout", "10s",
        "data", "/tdx/psales=sales.csv", "partition_service", "/tdx/regions").name);
    assertEquals("[" + S3 + "parts/east/sales.csv, " + S3 + "parts/north/sales.csv]",
        store.recursiveListFiles(S3 + "parts/").toString());
  }

  @Test
  public void exportPartitionedCsvFailsForAnUnknownWorkspace() throws Exception {
    // An unknown workspace yields a "fail" response rather than an exception.
    assertFail(run(ExportPartitionedCsv.class, "workspace", "/nowhere", "dest", f("p").getPath(), "export_timeout", "10s",
        "partition_column", "region"));
  }

  @Test
  public void loadUsersAndExportUsers() throws Exception {
    String users = csv("users.csv", "user,password\nalice,x\n");
    assertEquals("success", run(LoadUsers.class, "file", users, "timeout", "10s").name);
    // The load with app "shop" fills that app's users table, checked below to hold one row.
    assertEquals("success", run(LoadUsers.class, "file", users, "app", "shop", "timeout", "10s").name);
    assertEquals("success", run(ExportUsers.class, "server_uri", HTTP, "dest", f("u.csv").getPath(), "timeout", "10s").name);
    assertEquals("user,password\nalice,x\n", read(f("u.csv")));
    assertEquals(1, standins.store.tables.get("/blade/shop/master/authorization/users").rows.size());
    // A missing file gives a "fail" response, not a thrown exception.
    assertFail(run(LoadUsers.class, "file", f("missing.csv").getPath(), "timeout", "10s"));
  }

  @Test
  public void loadPositionAccessReplacesTheLevelsAccess() throws Exception {
    // The level "sku:store" appears in the table path as sku_store.
    String path = "/blade/shop/master/authorization/position_access/t1/sku_store";
    run(LoadPositionAccess.class, "file", csv("pa1.csv", "user,sku\nalice,A\n"), "app", "shop", "template", "t1",
        "level", "sku:store", "timeout", "10s");
    assertEquals("success", run(LoadPositionAccess.class, "file", csv("pa2.csv", "user,sku\nbob,B\n"), "app", "shop",
        "template", "t1", "level", "sku:store", "replace", "true", "timeout", "10s").name);
    // replace "true" drops alice's earlier row, leaving only bob's.
    assertEquals("[[bob, B]]", standins.store.tables.get(path).rows.toString());
  }

  @Test
  public void loadTemplateAccessAddsRows() throws Exception {
    assertEquals("success", run(LoadTemplateAccess.class, "file", csv("ta.csv", "user,template\nalice,t1\n"),
        "app", "shop", "timeout", "10s").name);
    assertEquals("[[alice, t1]]", standins.store.tables.get("/blade/shop/master/authorization/template_access").rows.toString());
  }
}
