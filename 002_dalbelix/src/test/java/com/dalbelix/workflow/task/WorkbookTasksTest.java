// Tests of the workbook tasks against the stand-ins (standin.Standins, started here): the app "sales"
// has a master, the template "plan" and position access for ann and bob; each test makes the
// workbooks it needs. The batch tasks run `lb web-client batch` (stubs/bin/lb on the PATH).
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbelix.workflow.task.wb.BackupMasterWorkbook;
import com.dalbelix.workflow.task.wb.RecoverMasterWorkbook;
import standin.Standins;
import standin.Store;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Class setup starts the Standins servers, imports the master and the "plan" template of app sales
 * from a minimal archive, then loads position access giving ann the region east and bob the region
 * west. Tests then create workbooks from creation parameters and check the Store's branch logs and
 * tables. Workbooks made by earlier tests stay in the Store, so tests find their own by name.
 */
public class WorkbookTasksTest implements TaskFixtures {
  /**
   * ANN and BOB are the exact creation parameters expected from the position access rows loaded in
   * setup; they are compared as strings, so key order and spacing matter.
   */
  static final String ANN = "{\"app\":\"sales\",\"template\":\"plan\",\"username\":\"ann\","
      + "\"partition_element\":[{\"id\":\"east\",\"level\":\"region\",\"label\":\"east\"}]}";
  static final String BOB = "{\"app\":\"sales\",\"template\":\"plan\",\"username\":\"bob\","
      + "\"partition_element\":[{\"id\":\"west\",\"level\":\"region\",\"label\":\"west\"}]}";
  /**
   * run and write are instance methods of TaskFixtures, so the static setup and load code call
   * them through this empty implementation.
   */
  static final TaskFixtures fx = new TaskFixtures() {};
  static Standins standins;
  static String archive;

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startStandins() throws Exception {
    standins = new Standins();
    // Every master and template import in this class reads this one archive.
    archive = fx.write(tmp.newFile("ws.json"), "{\"\": {}}");
    fx.run(ImportWorkbookMaster.class, "app", "sales", "src", archive, "start_services", "false");
    fx.run(ImportWorkbookTemplate.class, "app", "sales", "template", "plan", "src", archive, "start_services", "false");
    // One row per user: ann gets east and bob gets west, which yields the two parameters ANN and
    // BOB.
    load("authorization/position_access/plan/region", "USER,ELEMENT\nann,east\nbob,west\n");
  }

  /** Imports a delimited file into the delimited-file service at path under the master of sales. */
  static void load(String path, String csv) throws Exception {
    // The input JSON names the written CSV file and the target service path under the sales
    // master; the poll delay of 1 keeps the waiting short.
    fx.run(TdxImport.class, "async_poll_delay", "1", "input", "{\"file\": \"" + fx.write(tmp.newFile(), csv)
        + "\", \"service\": \"/blade/sales/master/" + path + "\"}");
  }

  @AfterClass
  public static void stopStandins() throws Exception {
    standins.stop();
    AbstractTask.cleanupState();
  }

  /** Creates a workbook from a creation parameter; its WorkbookInfo JSON as GetWorkbookInfo gives it. */
  private String create(String param) throws Exception {
    String name = runSet(CreateWorkbooks.class, "params", set(param), "start_services", "false")
        .output.get("workbooks").iterator().next();
    for (String wb : runSet(GetWorkbookInfo.class, "app", "sales").output.get("workbooks")) {
      // Each entry is a WorkbookInfo JSON string, and the first one containing the new name is
      // returned; if none does, the AssertionError below is thrown.
      if (wb.contains(name)) {
        return wb;
      }
    }
    throw new AssertionError(name + " is not listed");
  }

  private List<String> log(String workbook) {
    // The workbook's name is the key of its branch in the Store.
    return standins.store.branch(WorkbookInfo.fromJson(workbook).getName()).log;
  }

  @Test
  public void importWorkbookMasterCreatesTheMasterWorkspace() throws Exception {
    assertEquals("success", run(ImportWorkbookMaster.class, "app", "hr", "src", archive, "start_services", "false").name);
    // The returned branch is not used; the lookup of /blade/hr/master is the check.
    standins.store.branch("/blade/hr/master");
    assertFail(run(ImportWorkbookMaster.class, "app", "hr2", "src", tmp.getRoot() + "/none.json"));
  }

  @Test
  public void importWorkbookTemplateCreatesTheTemplateWorkspace() throws Exception {
    assertEquals("success", run(ImportWorkbookTemplate.class, "app", "sales", "template", "forecast", "src", archive,
        "start_services", "false").name);
    standins.store.branch("/blade/sales/templates/forecast");
  }

  @Test
  public void getWorkbookCreationParamsGivesAWorkbookForEachUserOfThePositionAccess() throws Exception {
    assertSuccess(run(GetWorkbookCreationParams.class, "app", "sales", "template", "plan"), "params", set(ANN, BOB));
  }

  @Test(expected = ExecutionException.class)
  public void getWorkbookCreationParamsOfAnUnknownTemplateFails() throws Exception {
    run(GetWorkbookCreationParams.class, "app", "sales", "template", "none");
  }

  @Test
  public void createWorkbooksCreatesTheirWorkspaces() throws Exception {
    Set<String> names = runSet(CreateWorkbooks.class, "params", set(ANN, BOB), "start_services", "false")
        .output.get("workbooks");
    // Two parameters give two workbooks, each with its own workspace.
    assertEquals(2, names.size());
    for (String name : names) {
      standins.store.branch(name);
    }
  }

  @Test
  public void getWorkbookInfoListsTheWorkbooksOfAUser() throws Exception {
    String ann = create(ANN);
    create(BOB);
    ResponseAction r = run(GetWorkbookInfo.class, "app", "sales", "user", "ann");
    assertTrue(r.output.get("workbooks").contains(ann));
    for (String wb : r.output.get("workbooks")) {
      // bob's workbook exists too, yet every entry listed for user ann must belong to ann.
      assertEquals("ann", WorkbookInfo.fromJson(wb).getUser());
    }
    assertFail(run(GetWorkbookInfo.class, "app", "nosuchapp"));
  }

  @Test
  public void commitWorkbooksCommitsTheirGroups() throws Exception {
    String wb = create(ANN);
    assertEquals("success", runSet(CommitWorkbooks.class, "workbooks", set(wb), "commit_groups", set("default")).name);
    // The commit must add "Commit default" as the newest entry of the workbook's log; an unknown
    // group must fail.
    assertEquals("Commit default", log(wb).get(log(wb).size() - 1));
    assertFail(runSet(CommitWorkbooks.class, "workbooks", set(wb), "commit_groups", set("nosuchgroup")));
  }

  @Test
  public void refreshWorkbooksRefreshesTheirGroups() throws Exception {
    String wb = create(BOB);
    assertEquals("success", runSet(RefreshWorkbooks.class, "workbooks", set(wb), "refresh_groups", set("__legacy_ui")).name);
    assertEquals("Refresh __legacy_ui", log(wb).get(log(wb).size() - 1));
  }

  @Test
  public void deleteWorkbooksDeletesThemOnce() throws Exception {
    String wb = create(ANN);
    assertEquals("success", runSet(DeleteWorkbooks.class, "workbooks", set(wb)).name);
    assertTrue(!runSet(GetWorkbookInfo.class, "app", "sales").output.get("workbooks").contains(wb));
    // The workbook is gone after the first delete, so deleting it again must fail.
    assertFail(runSet(DeleteWorkbooks.class, "workbooks", set(wb)));
  }

  @Test
  public void aTemplateWithAQuoteInItsNameFromAPathWithABackslashGoesThroughTheLifecycle() throws Exception {
    // The backslash is part of a single file name, and the template name "o\"plan" carries a
    // double quote that must be escaped in the creation parameter.
    String src = write(new File(tmp.getRoot(), "in\\ws.json"), "{\"\": {}}");
    assertEquals("success", run(ImportWorkbookMaster.class, "app", "ops", "src", src, "start_services", "false").name);
    assertEquals("success", run(ImportWorkbookTemplate.class, "app", "ops", "template", "o\"plan", "src", src,
        "start_services", "false").name);
    String name = runSet(CreateWorkbooks.class, "params", set("{\"app\":\"ops\",\"template\":\"o\\\"plan\"}"),
        "start_services", "false").output.get("workbooks").iterator().next();
    // The WorkbookInfo is built from the returned name instead of being looked up, with null as
    // its last field.
    String wb = new WorkbookInfo(name, "o\"plan", "ops", null).toJsonString();
    assertEquals("success", runSet(RefreshWorkbooks.class, "workbooks", set(wb)).name);
    assertEquals("success", runSet(DeleteWorkbooks.class, "workbooks", set(wb)).name);
  }

  @Test
  public void aMasterBackedUpAndRecoveredIntoAFreshAppHasTheSameData() throws Exception {
    load("prices", "SKU,PRICE\na,1\nb,2\n");
    // A random prefix under the bucket keeps runs apart; deleteKeys at the end removes what the
    // backup wrote there.
    String root = "s3://lb-task-tests/" + java.util.UUID.randomUUID() + "/";
    assertEquals("success", run(BackupMasterWorkbook.class, "app_prefix", "sales", "backup_root", root,
        "generate_index", "true", "poll_delay", "1s").name);
    run(ImportWorkbookMaster.class, "app", "fresh", "src", archive, "start_services", "false");
    assertEquals("success", run(RecoverMasterWorkbook.class, "app_prefix", "fresh", "backup_root", root,
        "lookup_index", "true", "poll_delay", "1s").name);
    // Both tables under the sales master, prices and the position access, must come back in fresh
    // with the same header and rows.
    for (String data : new String[] {"prices", "authorization/position_access/plan/region"}) {
      Store.Table before = standins.store.tables.get("/blade/sales/master/" + data);
      Store.Table after = standins.store.tables.get("/blade/fresh/master/" + data);
      assertEquals(before.header, after.header);
      assertEquals(before.rows, after.rows);
    }
    TaskFixtures.deleteKeys(new SetVar().getCloudStoreUtils(null, null), root);
  }

  @Test(expected = ExecutionException.class)
  public void backupOfAnUnknownAppFails() throws Exception {
    // The backup root is a local folder here, so only the unknown app can cause the failure.
    run(BackupMasterWorkbook.class, "app_prefix", "nosuchapp", "backup_root", tmp.newFolder().getPath(),
        "generate_index", "false", "poll_delay", "1s");
  }

  @Test(expected = ExecutionException.class)
  public void recoveryIntoAnAppWithoutMasterFails() throws Exception {
    File root = tmp.newFolder();
    run(BackupMasterWorkbook.class, "app_prefix", "sales", "backup_root", root.getPath(), "generate_index", "false",
        "poll_delay", "1s");
    // The backup above succeeds, so the ExecutionException comes from recovering into an app that
    // has no master.
    run(RecoverMasterWorkbook.class, "app_prefix", "nosuchapp", "backup_root", root.getPath(), "lookup_index", "false",
        "poll_delay", "1s");
  }
}
