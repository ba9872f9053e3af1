// Tests of start, status, action, purge and replay against the /control and /status services of the
// stand-ins (Standin.running, shared with DriverTest), on a workflow of two test tasks.
package com.dalbelix.workflow

import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Collections

import com.dalbelix.workflow.control.Control
import com.dalbelix.workflow.task.{ResponseAction, SyncTask, TaskOutput}
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._

/** How often FlakyTask is still to fail, and how often it ran. */
object Flaky {
  /**
   * Shared by all tests; FlakyTask updates both under Flaky's lock, and installed resets them.
   */
  var failures = 0
  var runs = 0
}

/** Test task: fails while Flaky.failures is above zero, counting it down; else succeeds with out = name. */
class FlakyTask extends SyncTask.AbstractSyncTask {
  /**
   * With failures = 1 the first run fails and every later run succeeds with out = name; every run
   * increments runs.
   */
  override def executeSync(): ResponseAction = Flaky.synchronized {
    Flaky.runs += 1
    if (Flaky.failures > 0) {
      Flaky.failures -= 1
      TaskOutput.fail
    } else new ResponseAction(Collections.singletonMap("out", Collections.singleton(getString("name"))))
  }
}

class WorkflowServicesTest {
  val store = Standin.running.store
  /**
   * Written once per test instance: two t.Flaky tasks in sequence, each with a required output
   * out.
   */
  val wf = {
    val file = Files.createTempFile("svc", ".wf")
    Files.write(file, ("task t.Flaky(name) : (out) extends lb.Task(task_implementation_class=\"com.dalbelix.workflow.FlakyTask\")\n" +
      "main {\n  t.Flaky(name = \"a\") ; t.Flaky(name = \"b\")\n}\n").getBytes("UTF-8"))
    file.toString
  }

  /**
   * Requires exit code 0 and returns only stdout; out and err together form the failure message.
   */
  def ok(args: String*): String = {
    val (code, out, err) = Cli.run(args: _*)
    assertEquals(out + err, 0, code)
    out
  }

  /**
   * Requires exit code 1 and returns stdout and stderr joined, since callers search for the
   * message in both.
   */
  def refused(args: String*): String = {
    val (code, out, err) = Cli.run(args: _*)
    assertEquals(out + err, 1, code)
    out + err
  }

  /** A workspace with the workflow installed and its services loaded; Flaky reset. */
  def installed(ws: String) {
    ok("create", "-w", ws)
    ok("install", "-f", wf, "-w", ws)
    // Reset after install so counts left by earlier tests don't leak in.
    Flaky.failures = 0
    Flaky.runs = 0
  }

  /**
   * Takes the first "id 'N'" in the start output; the tests address that root's two tasks as N + 1
   * and N + 2.
   */
  def start(args: String*): Long = "id '(\\d+)'".r.findFirstMatchIn(ok("start" +: args: _*)).get.group(1).toLong

  /** Main.Action is one object, whose options JCommander leaves as the call before set them. */
  def freshAction() {
    // Resets every option the tests set, so an earlier --id, --failed, --global or --name can't
    // carry over into the next action; uri is not reset here.
    val a = Main.Action
    a.processInstanceIds = new java.util.ArrayList()
    a.roots = new java.util.ArrayList()
    a.state = new java.util.ArrayList()
    a.global = false
    a.failed = false
    a.successful = false
    a.workflowName = "default"
  }

  def action(args: String*) {
    freshAction()
    // --silent is always added.
    ok("action" +: "--silent" +: args: _*)
  }

  /**
   * Returns the driver's exit code; the retry test expects 1 when a task failed.
   */
  def drive(ws: String): Int = Cli.run("driver", "-w", ws, "--auto-terminate", "1", "--frequency", "1")._1

  def states(ws: String) = store.branch(ws).instances.flatMap(_.tasks.map(_.state)).toList

  @Test def startThenStatusShowsTheInstanceTree() {
    installed("/t-svc-start")
    val id = start("--param", "k=v")
    assertEquals(0, drive("/t-svc-start"))
    val out = ok("status", "--root", id.toString, "--vars")
    assertTrue(out, out.startsWith(s"Workflow 'default' created at '"))
    // The root is the sequence and its tasks follow with the next two ids.
    assertEquals(Seq(s"  seq_0 ($id)", s"    ├─t.Flaky_0 (${id + 1})", s"    └─t.Flaky_1 (${id + 2})"),
      out.split("\n").filter(_.matches(".*\\(\\d+\\)")).toSeq)
    assertTrue(out, out.contains("k = 'v'") && out.contains("out = 'b'") && out.contains("current state: END"))
    assertTrue(refused("start", "--name", "nope").contains("Workflow 'nope' is not installed."))
  }

  @Test def statusSelectsByItsOptions() {
    installed("/t-svc-status")
    val ended = start()
    assertEquals(0, drive("/t-svc-status"))
    val active = start()
    // One instance driven to the end and one still pending give the counts 3 and 1, while --all
    // gives 3 and 3.
    assertEquals(Seq("3", "1"), ok("status", "--count").trim.split("\n").toSeq)
    assertEquals(Seq("3", "3"), ok("status", "--count", "--all").trim.split("\n").toSeq)
    assertTrue(ok("status", "--list-states").contains("  Failed"))
    assertEquals("Installed workflows:\n  default\n", ok("status", "--list-workflows"))
    val roots = ok("status", "--active-roots")
    // --active-roots lists the pending instance but not the finished one.
    assertTrue(roots, roots.contains(s"rooted by '$active'") && !roots.contains(s"rooted by '$ended'"))
    assertEquals(2, "rooted by".r.findAllIn(ok("status", "--list-roots")).size)
    val named = ok("status", "-n", "Flaky_1", "--history", "--source")
    // -n selects by process name, so only Flaky_1 of the finished instance is shown.
    assertTrue(named, named.contains(s"t.Flaky_1 (${ended + 2})") && !named.contains("Flaky_0"))
    assertTrue(named, named.contains("= StartRequested") && named.contains("workflow  = 'main'"))
    assertEquals(Seq(s"  t.Flaky_0 (${active + 1})"),
      ok("status", "--all", "--state", "INIT", "--id", (active + 1).toString).split("\n").filter(_.matches(".*\\(\\d+\\)")).toSeq)
  }

  @Test def retryRunsAFailedTaskAgainOnTheNextDriverRun() {
    installed("/t-svc-retry")
    Flaky.failures = 1
    start()
    // The first task fails, so the driver exits 1 and the second task stays INIT.
    assertEquals(1, drive("/t-svc-retry"))
    assertEquals(List("Failed", "INIT"), states("/t-svc-retry"))
    action("-a", "retry", "--failed")
    assertEquals(List("INIT", "INIT"), states("/t-svc-retry"))
    assertEquals(0, drive("/t-svc-retry"))
    assertEquals(List("END", "END"), states("/t-svc-retry"))
    // Three runs: the failure, then both tasks after the retry.
    assertEquals(3, Flaky.runs)
  }

  @Test def actionIdsOverrideNameAndRootThenStatesSelect() {
    installed("/t-svc-select")
    Flaky.failures = 1
    val id = start()
    drive("/t-svc-select")
    // None of these three changes anything: --end selects no task in that state here, the name
    // nope matches no workflow, and frobnicate still exits 0.
    action("-a", "retry", "--end", "--global")
    action("-a", "retry", "--failed", "--name", "nope")
    action("-a", "frobnicate", "--global")
    assertEquals(List("Failed", "INIT"), states("/t-svc-select"))
    // With --id the task is reset even though --name and --root point elsewhere.
    action("-a", "retry", "--id", (id + 1).toString, "--name", "nope", "--root", "999999")
    assertEquals(List("INIT", "INIT"), states("/t-svc-select"))
    freshAction()
    // With only -a given and nothing selected, the action is refused.
    assertTrue(refused("action", "-a", "retry").contains("At least one of --global, --id or a state selection must be used."))
  }

  @Test def abortEndsARootAsAborted() {
    installed("/t-svc-abort")
    val id = start()
    // Aborting a task by id does not mark its instance aborted.
    action("-a", "abort", "--id", (id + 1).toString)
    assertFalse(store.branch("/t-svc-abort").instances.get(0).aborted)
    action("-a", "abort", "--global", "--root", id.toString)
    val out = ok("status", "--root", id.toString, "--aborted")
    assertTrue(out, out.contains("The workflow was ABORTED.") && out.contains("current state: ABORTED"))
    // The driver has nothing to run afterwards, so FlakyTask never runs.
    assertEquals(0, drive("/t-svc-abort"))
    assertEquals(0, Flaky.runs)
  }

  @Test def purgeRemovesTheEndedInstancesItsCriteriaSelect() {
    installed("/t-svc-purge")
    val (a, b) = (start(), start())
    drive("/t-svc-purge")
    val running = start()
    // An unknown unit is refused; the two criteria that match nothing print nothing.
    assertTrue(refused("purge", "--older-than", "7x").contains("Invalid --older-than duration specification: '7x'"))
    assertEquals("", ok("purge", "--older-than", "2months"))
    assertEquals("", ok("purge", "--name", "nope"))
    // Of the two roots only a is purged; running is still active.
    assertTrue(ok("purge", "--root", a.toString, "--root", running.toString).endsWith(s"purged:\n    $a\n"))
    // Waits past one second so that --older-than 1s covers b; running, though older too, is still
    // active.
    Thread.sleep(1100)
    assertTrue(ok("purge", "--older-than", "1s").endsWith(s"purged:\n    $b\n"))
    // Once aborted, running is purged by --all, which leaves the workspace with no instances.
    action("-a", "abort", "--global", "--root", running.toString)
    assertTrue(ok("purge", "--all").endsWith(s"purged:\n    $running\n"))
    assertTrue(store.branch("/t-svc-purge").instances.isEmpty)
  }

  @Test def aSavedReportIsReadByInfoAndReplayed() {
    installed("/t-svc-json")
    val id = start()
    drive("/t-svc-json")
    val report = Files.createTempFile("report", ".json")
    // The JSON status of the finished root is saved as a report for both info and replay.
    Files.write(report, ok("status", "--json", "--root", id.toString).getBytes("UTF-8"))
    assertTrue(ok("info", "--json", report.toString).contains(s"rooted by '$id'."))
    Flaky.runs = 0
    ok("replay", "--json", report.toString, "-f", wf, "-w", "/t-svc-replay", "--overwrite", "--auto-terminate", "1", "--frequency", "1")
    // Replay reproduces the recorded outputs in a new workspace without running FlakyTask at all.
    assertEquals(0, Flaky.runs)
    val outputs = store.branch("/t-svc-replay").instances.get(0).tasks.map(_.outputs.get("out").toSet).toList
    assertEquals(List(Set("a"), Set("b")), outputs)
  }

  @Test def anActionTheServiceAnswersWithAnExceptionFails() {
    // Port 0 takes any free port; the handler answers every /control request with a response
    // holding one exception.
    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    server.createContext("/control", new HttpHandler {
      def handle(x: HttpExchange) {
        val reply = Control.Response.newBuilder
        reply.addExceptionBuilder.setError("Workflow 'default' is not installed.")
        val body = reply.build.toByteArray
        x.sendResponseHeaders(200, body.length)
        x.getResponseBody.write(body)
        x.close()
      }
    })
    server.start()
    // -c stores the URI on the shared Main.Action, so the old value is saved here and restored in
    // finally.
    val uri = Main.Action.uri
    try {
      freshAction()
      val out = refused("action", "-a", "retry", "--global", "-c", s"http://localhost:${server.getAddress.getPort}/control")
      // The exception text from the service must appear under the failure line, indented four
      // spaces.
      assertTrue(out, out.contains("Action command failed:\n    Workflow 'default' is not installed."))
    } finally {
      Main.Action.uri = uri
      server.stop(0)
    }
  }
}
