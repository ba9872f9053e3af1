// Tests of the web-service tasks against the stand-ins (standin.Standins), started here. The batch-style
// tasks run `lb web-client batch`, found in stubs/bin on the PATH that Surefire sets. Each test works in
// workspaces of its own, checked in the stand-in's Store.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import standin.Standins;
import standin.Store;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the Standins servers once for the whole class and keeps their Store, which tests both
 * seed directly (workspaces, branches, tables) and read back (branch logs, loaded services,
 * documents, recorded calls) to see what each task did. Nothing resets the Store between tests, so
 * each test uses workspace names of its own. A failure shows up in one of three ways: a returned
 * response that assertFail accepts, an ExecutionException thrown out of run, or a RuntimeException
 * when an argument value is refused.
 */
public class WebServiceTasksTest implements TaskFixtures {
  static Standins standins;
  static Store store;

  /**
   * A single folder serves the whole class, so each test writes its archives and outputs under
   * distinct file names.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startStandins() throws Exception {
    // Constructing Standins starts the servers; the store field keeps its Store so tests can
    // inspect it.
    standins = new Standins();
    store = standins.store;
  }

  @AfterClass
  public static void stopStandins() throws Exception {
    standins.stop();
    AbstractTask.cleanupState();
  }

  /** A new workspace with the named branches, each with one log entry naming it. */
  private static String workspace(String name, String... branches) {
    store.createWorkspace(name, true);
    for (String b : branches) {
      store.createBranch(name, b, false);
      // Each branch's log starts with its own name, e.g. /backed@b2 holds ["b2"], so comparing
      // logs after a copy or restore shows that the right branch's data moved.
      store.branch(name + "@" + b).log.add(b);
    }
    return name;
  }

  private String backup(String ws, String dest) throws Exception {
    // The success check sits here, so callers get the destination path back only when the backup
    // worked.
    assertEquals("success", run(BackupWorkspace.class, "workspace", ws, "dest", dest).name);
    return dest;
  }

  @Test
  public void aBackupRestoredUnderAnotherNameHasTheSameBranches() throws Exception {
    String archive = backup(workspace("/backed", "b1", "b2"), tmp.getRoot() + "/backed.tgz");
    assertEquals("success", run(RestoreWorkspace.class, "workspace", "/restored", "src", archive).name);
    // The restored workspace has a different name but must list the same branches and hold the
    // same log for b2.
    assertEquals(store.branchNames("/backed"), store.branchNames("/restored"));
    assertEquals(store.branch("/backed@b2").log, store.branch("/restored@b2").log);
    // /restored now exists, so a second restore into it must fail; the next line's backup of a
    // workspace that was never created must fail too.
    assertFail(run(RestoreWorkspace.class, "workspace", "/restored", "src", archive));
    assertFail(run(BackupWorkspace.class, "workspace", "/none", "dest", tmp.getRoot() + "/none.tgz"));
  }

  @Test
  public void exportAndImportThroughAServiceStartsTheImportedServices() throws Exception {
    String file = tmp.getRoot() + "/exported.json";
    // The "service" argument sends the backup through /workspaces, writing to a .json file instead
    // of an archive.
    run(BackupWorkspace.class, "workspace", workspace("/exported", "b"), "dest", file, "service", "/workspaces");
    assertEquals("success", run(RestoreWorkspace.class, "workspace", "/imported", "src", file, "service", "/workspaces",
        "start_services", "true").name);
    // The default branch of /imported being what the Store reports as loaded shows that
    // start_services took effect.
    assertEquals(store.branch("/imported"), store.services());
    assertEquals(store.branchNames("/exported"), store.branchNames("/imported"));
  }

  @Test(expected = ExecutionException.class)
  public void restoringAMissingArchiveThroughAServiceFails() throws Exception {
    // Through the service, a missing source file throws ExecutionException instead of returning a
    // failed response as the direct restore does.
    run(RestoreWorkspace.class, "workspace", "/x", "src", tmp.getRoot() + "/none.json", "service", "/workspaces");
  }

  @Test
  public void createWorkspaceUnpacksATarArchive() throws Exception {
    String archive = backup(workspace("/packed", "b"), tmp.getRoot() + "/packed.tar.gz");
    assertEquals("success", run(CreateWorkspace.class, "workspace", "/unpacked", "archive", archive).name);
    assertEquals(store.branchNames("/packed"), store.branchNames("/unpacked"));
    // A file containing only "x" is not a tar archive, so the task must report failure.
    assertFail(run(CreateWorkspace.class, "workspace", "/bad", "archive", write(tmp.newFile("bad.tgz"), "x")));
  }

  @Test
  public void startAndStopServicesLoadAndUnloadAWorkspace() throws Exception {
    // The workspace name holds double quotes, so the name must pass intact through the task to the
    // services.
    workspace("/\"served\"");
    assertEquals("success", run(StartServices.class, "version", "4", "workspaces", "/\"served\"").name);
    assertEquals(store.branch("/\"served\""), store.services());
    assertEquals("success", run(StopServices.class, "version", "4", "workspaces", "/\"served\"").name);
    try {
      // After StopServices the Store throws IllegalStateException here; the AssertionError is
      // reached only if services() still returns.
      store.services();
      throw new AssertionError("services still loaded");
    } catch (IllegalStateException e) {
      // unloaded
    }
  }

  @Test(expected = ExecutionException.class)
  public void startingTheServicesOfAnUnknownWorkspaceFails() throws Exception {
    run(StartServices.class, "version", "4", "workspaces", "/none");
  }

  @Test(expected = RuntimeException.class)
  public void startServicesRefusesAnUnsupportedVersion() throws Exception {
    // /served was never created (the workspace above is /"served" with quotes), and the expected
    // RuntimeException is not an ExecutionException, so the version check must refuse 5 before any
    // workspace lookup.
    run(StartServices.class, "version", "5", "workspaces", "/served");
  }

  @Test(expected = RuntimeException.class)
  public void stopServicesRefusesAnUnsupportedVersion() throws Exception {
    run(StopServices.class, "version", "5", "workspaces", "/served");
  }

  @Test
  public void createBranchCopiesItsParent() throws Exception {
    workspace("/branched", "parent");
    assertEquals("success", run(CreateBranch.class, "ws", "/branched", "branch", "child", "parent", "parent",
        "service", "/branch/create").name);
    assertEquals(store.branch("/branched@parent").log, store.branch("/branched@child").log);
    // A missing workspace fails by default; the next call makes the same failure with on_error
    // WARN and expects "success".
    assertFail(run(CreateBranch.class, "ws", "/none", "branch", "b", "service", "/branch/create"));
    assertEquals("success", run(CreateBranch.class, "ws", "/none", "branch", "b", "service", "/branch/create",
        "on_error", "WARN").name);
  }

  @Test
  public void aDeletedBranchIsNoLongerListed() throws Exception {
    workspace("/pruned", "b1", "b2");
    assertEquals("success", run(DeleteBranch.class, "ws", "/pruned", "branch", "b1", "service", "/branch/delete").name);
    // After b1 is deleted only b2 is listed; here the transport is given explicitly instead of
    // left to the task.
    assertSuccess(run(GetBranchNames.class, "ws", "/pruned", "service", "/branch/names",
        "transport", "http://localhost:8080"), "branches", set("b2"));
    // b1 is already gone, so deleting it again must fail.
    assertFail(run(DeleteBranch.class, "ws", "/pruned", "branch", "b1", "service", "/branch/delete"));
  }

  @Test
  public void replaceDefaultBranchKeepsTheFormerDefaultAsAnAutoVersion() throws Exception {
    workspace("/replaced", "b");
    assertEquals("success", run(ReplaceDefaultBranch.class, "ws", "/replaced", "branch", "b",
        "service", "/branch/replace_default").name);
    // The default branch now has b's log ["b"].
    assertEquals(store.branch("/replaced@b").log, store.branch("/replaced").log);
    ResponseAction names = run(GetBranchNames.class, "ws", "/replaced", "service", "/branch/names",
        "include_auto_versions", "true");
    // With auto versions included the list holds 2 names: branch b and the former default kept as
    // an auto version.
    assertEquals(2, names.output.get("branches").size());
    assertFail(run(ReplaceDefaultBranch.class, "ws", "/replaced", "branch", "none",
        "service", "/branch/replace_default"));
    // A workspace name with an apostrophe checks that such names survive the call.
    workspace("/o'neil", "b");
    assertEquals("success", run(ReplaceDefaultBranch.class, "ws", "/o'neil", "branch", "b",
        "service", "/branch/replace_default").name);
  }

  @Test(expected = ExecutionException.class)
  public void getBranchNamesOfAnUnknownWorkspaceFails() throws Exception {
    run(GetBranchNames.class, "ws", "/none", "service", "/branch/names");
  }

  @Test
  public void executeLogiQLRecordsTheLogicAndBlocks() throws Exception {
    workspace("/logic");
    // A non-legacy query is recorded as ExecBlock with its text, and the next call's block set as
    // one ExecInactive per block.
    run(ExecuteLogiQL.class, "service", "/exec", "legacy", "false", "workspace", "/logic", "query", "+a(1).");
    runSet(ExecuteLogiQL.class, "service", "/exec-inactive", "legacy", "false", "workspace", "/logic",
        "blocks", set("b1", "b2"));
    // Legacy mode runs the block through /exec-legacy; its name keeps the double quote, recorded
    // as ExecInactive b"3.
    assertEquals("success", run(ExecuteLogiQL.class, "service", "/exec-legacy", "legacy", "true", "workspace", "/logic",
        "block", "b\"3").name);
    assertEquals("success", run(ExecuteLogiQL.class, "service", "/exec-legacy", "legacy", "true", "workspace", "/logic",
        "query", "+p(\"C:\\in\").\n+q(1).").name);
    // The expected log lists the five commands in call order; the legacy multi-line query, with
    // its quotes and backslash, must arrive unchanged.
    assertEquals("[ExecBlock +a(1)., ExecInactive b1, ExecInactive b2, ExecInactive b\"3, ExecBlock +p(\"C:\\in\").\n+q(1).]",
        store.branch("/logic").log.toString());
    // On an unknown workspace the legacy path returns a failed response, while the non-legacy path
    // (test below) throws ExecutionException.
    assertFail(run(ExecuteLogiQL.class, "service", "/exec-legacy", "legacy", "true", "workspace", "/none",
        "query", "a(x)"));
  }

  @Test
  public void exportPartitionedCsvTakesATabDelimiterAndADestWithABackslash() throws Exception {
    workspace("/parted");
    Store.Table t = new Store.Table();
    t.header.addAll(java.util.Arrays.asList("sku", "region"));
    t.rows.add(java.util.Arrays.asList("A", "east"));
    // The table is put straight into the Store under the key that the "data" argument names before
    // its '='.
    store.tables.put("/parted/sales", t);
    // On a Unix file system the backslash is an ordinary character, so "out\parts" is a single
    // directory name that the task must not split.
    java.io.File dest = new java.io.File(tmp.getRoot(), "out\\parts");
    assertEquals("success", run(ExportPartitionedCsv.class, "workspace", "/parted", "dest", dest.getPath(),
        "export_timeout", "10s", "data", "/parted/sales=sales.csv", "partition_column", "region", "delim", "\t").name);
    // Partitioning on region puts the one row under a directory named by its value, east; the file
    // keeps both columns, header first, joined by the tab delimiter.
    assertEquals("sku\tregion\nA\teast\n", read(new java.io.File(dest, "east/sales.csv")));
  }

  @Test(expected = ExecutionException.class)
  public void executeLogiQLOnAnUnknownWorkspaceFails() throws Exception {
    run(ExecuteLogiQL.class, "service", "/exec", "legacy", "false", "workspace", "/none", "query", "+a(1).");
  }

  @Test
  public void measureWarmupSendsEachRequest() throws Exception {
    assertEquals("success",
        runSet(ExecuteMeasureWarmup.class, "service", "/measure", "requests", set("{\"q\": 1}")).name);
    // The call log records the request in compact form: {"q": 1} is expected as {"q":1}.
    assertTrue(store.calls.contains("measure {\"q\":1}"));
  }

  @Test(expected = ExecutionException.class)
  public void aWarmupRequestTheServiceRejectsFails() throws Exception {
    // Text that is not valid JSON is rejected by the service and surfaces as ExecutionException.
    runSet(ExecuteMeasureWarmup.class, "service", "/measure", "requests", set("{not json"));
  }

  @Test
  public void jsonServicePostsGetsAndDeletesADocument() throws Exception {
    String out = tmp.getRoot() + "/doc.json";
    run(JsonService.class, "uri", "/json/doc", "method", "POST", "json", "{\"a\": [1]}", "format", "false",
        "gzip", "true");
    assertEquals("success", run(JsonService.class, "uri", "/json/doc", "method", "GET", "output_file", out,
        "format", "false", "gzip", "false").name);
    // The document posted gzip-compressed comes back uncompressed, in compact form without the
    // space.
    assertEquals("{\"a\":[1]}", read(new java.io.File(out)));
    run(JsonService.class, "uri", "/json/doc", "method", "DELETE", "format", "false", "gzip", "false");
    try {
      // After DELETE a GET must throw; the catch then checks that the Store no longer holds the
      // document.
      run(JsonService.class, "uri", "/json/doc", "method", "GET", "format", "false", "gzip", "false");
      throw new AssertionError("expected a failure");
    } catch (ExecutionException e) {
      assertFalse(store.documents.containsKey("/json/doc"));
    }
  }

  @Test
  public void killConnectbloxProcessEndsTheProcess() throws Exception {
    // The shell prints its own pid and then exec replaces itself with sleep, so the pid read back
    // belongs to the sleeping process that is to be killed.
    Process p = new ProcessBuilder("sh", "-c", "echo $$; exec sleep 600").start();
    String pid = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    assertEquals("success", run(KillConnectbloxProcess.class, "pid", pid, "host", "localhost", "port", "55181").name);
    // waitFor returns true only if the process ended within 10 seconds.
    assertTrue(p.waitFor(10, TimeUnit.SECONDS));
    // The process is already gone, so a second kill of the same pid must fail.
    assertFail(run(KillConnectbloxProcess.class, "pid", pid, "host", "localhost", "port", "55181"));
  }

  @Test
  public void jsonServiceWritesAnOutputFileNamedWithoutADirectory() throws Exception {
    // A bare file name resolves against the working directory; the random UUID keeps runs from
    // colliding, and finally removes the file even when an assertion fails.
    java.io.File out = new java.io.File("json-service-" + java.util.UUID.randomUUID() + ".json");
    run(JsonService.class, "uri", "/json/rel", "method", "POST", "json", "{}", "format", "false", "gzip", "false");
    try {
      assertEquals("success", run(JsonService.class, "uri", "/json/rel", "method", "GET", "output_file", out.getPath(),
          "format", "false", "gzip", "false").name);
      assertEquals("{}", read(out));
    } finally {
      out.delete();
    }
  }
}
