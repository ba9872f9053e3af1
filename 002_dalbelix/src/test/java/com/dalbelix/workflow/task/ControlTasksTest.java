// Tests of the control tasks lb.control.Start, Action and Purge against the /control service of the
// stand-ins, on a one-task workflow put straight into the stand-ins' Store.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbelix.workflow.task.control.Action;
import com.dalbelix.workflow.task.control.Purge;
import com.dalbelix.workflow.task.control.Start;
import standin.Standins;
import standin.Store;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ControlTasksTest implements TaskFixtures {
  /**
   * The service path that every control task is pointed at.
   */
  static final String SERVICE = "/control";
  static final String WEB = "http://localhost:55183";
  static Standins standins;
  static Store store;
  static Store.Branch b;

  /**
   * Builds the workspace /ctl with one workflow "wf" that has a single process t_0. The workflow
   * is put into the branch before loadServices is called, so the /control service can see it.
   */
  @BeforeClass
  public static void startStandins() throws Exception {
    standins = new Standins();
    store = standins.store;
    store.createWorkspace("/ctl", true);
    b = store.branch("/ctl");
    Store.Workflow w = new Store.Workflow();
    w.name = "wf";
    Store.Process p = new Store.Process();
    p.name = "t_0";
    p.source = new String[] {"p", "t_0", "file:///x.wf", "1", "1", "main > t", "main", "main > t (x.wf, line 1)"};
    w.tasks.add(p);
    b.workflows.put(w.name, w);
    store.loadServices("/ctl");
  }

  @AfterClass
  public static void stopStandins() throws Exception {
    standins.stop();
    AbstractTask.cleanupState();
  }

  /**
   * Starts "wf" with the given args and returns the root_id from the task's output. A
   * LinkedHashSet keeps the args in order and drops exact duplicates.
   */
  private long start(String... args) throws Exception {
    ResponseAction r = runSet(Start.class, "service", SERVICE, "transport", WEB, "workflow_name", "wf",
        "args", new LinkedHashSet<>(Arrays.asList(args)));
    return Long.parseLong(r.output.get("root_id").iterator().next());
  }

  private Store.Instance instance(long root) {
    return b.instances.stream().filter(i -> i.rootId == root).findFirst().get();
  }

  @Test
  public void startStartsTheNamedWorkflowWithItsArguments() throws Exception {
    long root = start("k=v", "k=w");
    // The two args that share the key k are grouped under that key, giving k → {v, w}.
    assertEquals(new TreeMap<>(java.util.Collections.singletonMap("k", set("v", "w"))), instance(root).args);
    try {
      runSet(Start.class, "service", SERVICE, "transport", WEB, "workflow_name", "nope");
      fail("started");
    } catch (ExecutionException e) {
      // The error text from the service arrives with its quote escaped, so the test looks for a
      // backslash before the apostrophe.
      assertTrue(e.getMessage(), e.getMessage().contains("nope\\' is not installed."));
    }
  }

  @Test
  public void actionRetriesByIdsOverTheNameAndAbortsByRoot() throws Exception {
    long root = start();
    // The first task of the instance is read only after offer and is then failed through reply.
    store.offer(b);
    Store.Task t = instance(root).tasks.get(0);
    store.reply(b, String.valueOf(t.id), "fail", new TreeMap<>());
    // A selection that matches no process still succeeds, with an empty target_process_ids.
    assertSuccess(runSet(Action.class, "service", SERVICE, "transport", WEB, "action", "retry", "process_states", set("END")),
        "target_process_ids", set());
    // An explicit process_id is honoured even though workflow_name names a workflow that is not
    // installed. The failed task goes back to INIT.
    assertSuccess(runSet(Action.class, "service", SERVICE, "transport", WEB, "action", "retry", "workflow_name", "nope",
        "process_id", String.valueOf(t.id)), "target_process_ids", set(String.valueOf(t.id)));
    assertEquals("INIT", t.state);
    // An abort chosen by root_ids targets the root id itself and marks the instance aborted.
    assertSuccess(runSet(Action.class, "service", SERVICE, "transport", WEB, "action", "abort", "root_ids", String.valueOf(root)),
        "target_process_ids", set(String.valueOf(root)));
    assertTrue(instance(root).aborted);
  }

  @Test
  public void actionWithoutASelectionFails() throws Exception {
    try {
      // With no selection parameter, run throws the RuntimeException itself rather than through a
      // future, so the check happens when the task is set up.
      run(Action.class, "service", SERVICE, "transport", WEB, "action", "retry");
      fail("started");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("No parameters were passed to select the workflow instance"));
    }
  }

  @Test
  public void purgeRemovesTheEndedInstancesSelectedByRootsAndAge() throws Exception {
    long ended = start();
    long running = start();
    store.abort(instance(ended));
    // The short sleep makes the ended instance strictly older than "0s".
    Thread.sleep(5);
    // Nothing is older than two minutes, so nothing is purged.
    assertSuccess(runSet(Purge.class, "service", SERVICE, "transport", WEB, "root_ids", set(String.valueOf(ended), String.valueOf(running)),
        "older_than", "2M"), "purged_root_ids", set());
    // With "0s" only the ended instance is purged. The running one is kept even though its root id
    // was selected.
    assertSuccess(runSet(Purge.class, "service", SERVICE, "transport", WEB, "root_ids", set(String.valueOf(ended), String.valueOf(running)),
        "older_than", "0s"), "purged_root_ids", set(String.valueOf(ended)));
    // Of the two instances only the running one remains.
    assertEquals(1, b.instances.stream().filter(i -> i.rootId == ended || i.rootId == running).count());
    try {
      run(Purge.class, "service", SERVICE, "transport", WEB);
      fail("started");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("No parameters were passed to select the workflow instance"));
    }
  }
}
