package com.dalbelix.workflow

import java.io.StringWriter
import java.nio.file.{Files, Path}
import java.util.concurrent.{CompletableFuture, ConcurrentLinkedQueue}
import java.util.function.Supplier

import com.dalbelix.bloxweb.config.Config
import com.dalbelix.workflow.task.{AsyncTask, ResponseAction, SyncTask, TaskInput, TaskOutput}
import org.apache.log4j.{Logger, PatternLayout, WriterAppender}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

/** The stand-in servers, started once for all tests of this JVM. */
object Standin {
  /**
   * Lazy, so the servers start on first access and only once per JVM; every DriverTest instance
   * forces it through store.
   */
  lazy val running = new standin.Standins()
}

/** Records what the test tasks do, in order. */
object Probe {
  /**
   * A concurrent queue, because the entries are added on the threads that run the tasks while the
   * test reads the queue. Only run and explicit clear() calls empty it.
   */
  val log = new ConcurrentLinkedQueue[String]()
}

/** Test task: logs "start name", sleeps ms, logs "end name", and succeeds with its name as output got. */
class ProbeTask extends SyncTask.AbstractSyncTask {
  override def executeSync(): ResponseAction = {
    Probe.log.add("start " + getString("name"))
    // ms defaults to 0, so a task with no ms logs its start and end back to back; a name of "a"
    // gives "start a", "end a" and output got = "a".
    Thread.sleep(getInt("ms", 0))
    Probe.log.add("end " + getString("name"))
    createScalarResponse("got", getString("name"))
  }
}

/** Test task that is acknowledged before it runs. */
class AsyncProbeTask extends AsyncTask.AbstractAsyncTask {
  override def execute(): CompletableFuture[ResponseAction] =
    // supplyAsync completes the future on another thread after execute returns, which is why the
    // task's history shows Executing between StartRequested and END.
    CompletableFuture.supplyAsync(new Supplier[ResponseAction] {
      def get = { Probe.log.add("async"); TaskOutput.success }
    })
}

/** Test task that is acknowledged before it runs and takes 300 ms to clean up. */
class SlowCleanupTask extends AsyncTask.AbstractAsyncTask {
  override def execute(): CompletableFuture[ResponseAction] = CompletableFuture.completedFuture(TaskOutput.success)
  /**
   * Cleanup completes 300 ms after it is called; the restart test sleeps 500 ms to outlast it.
   */
  override def cleanup(): CompletableFuture[Void] =
    CompletableFuture.runAsync(new Runnable { def run() = Thread.sleep(300) })
}

class DriverTest {
  val store = Standin.running.store
  /**
   * t.Probe and t.Needs run ProbeTask, and t.Async runs AsyncProbeTask. t.Needs declares an output
   * out that ProbeTask never returns, because it only returns got. t.NoClass names no
   * implementation class, and the tests expect it to end in Failed.
   */
  val tasks =
    """task t.Probe(name, ms = "0", driver_meta:DriverMeta?) : (got?) extends lb.Task(task_implementation_class="com.dalbelix.workflow.ProbeTask")
      |task t.Async(driver_meta:DriverMeta?) extends lb.Task(task_implementation_class="com.dalbelix.workflow.AsyncProbeTask")
      |task t.Needs(name) : (out, got?) extends lb.Task(task_implementation_class="com.dalbelix.workflow.ProbeTask")
      |task t.NoClass(x?) { INIT.!start -> StartRequested  StartRequested.success -> END  StartRequested.fail -> Failed }
      |""".stripMargin

  /**
   * Writes a new temp file per call, which is never deleted: the declarations followed by main {
   * body }.
   */
  def workflow(body: String): String = {
    val file = Files.createTempFile("wf", ".wf")
    Files.write(file, (tasks + "main {\n" + body + "\n}\n").getBytes("UTF-8"))
    file.toString
  }

  /**
   * States of every task of every instance, instance by instance and then in task order; for
   * example two finished tasks give List("END", "END").
   */
  def states(ws: String) = store.branch(ws).instances.flatMap(_.tasks.map(_.state)).toList

  def run(ws: String, body: String, more: String*) = {
    // Cleared before the command so Probe.log holds only this run's entries; extra arguments are
    // appended after the fixed ones.
    Probe.log.clear()
    Cli.run(Seq("run", "-f", workflow(body), "-w", ws, "--overwrite", "--auto-terminate", "1", "--frequency", "1") ++ more: _*)
  }

  @Test def createMakesWorkspaceAndRefusesAnExistingOne() {
    Standin.running
    assertEquals(0, Cli.run("create", "-w", "/t-create")._1)
    store.branch("/t-create")
    val (code, _, err) = Cli.run("create", "-w", "/t-create")
    assertEquals(1, code)
    assertTrue(err, err.contains("Workspace '/t-create' already exists."))
    // A branch suffix after @ is accepted with a warning and the command exits 0.
    val (branchCode, _, branchErr) = Cli.run("create", "-w", "/t-create2@b")
    assertEquals(0, branchCode)
    assertTrue(branchErr.contains("Warning: ignoring branch when creating a workflow workspace."))
    // A driver on a workspace with nothing installed exits 0.
    assertEquals(0, Cli.run("driver", "-w", "/t-create", "--auto-terminate", "1", "--frequency", "1")._1)
  }

  @Test def installReadsTheFactsAndRefusesASecondInstall() {
    assertEquals(0, Cli.run("create", "-w", "/t-install")._1)
    val file = workflow("t.Probe(name = \"a\") ; t.Probe(name = \"b\", ms = \"5\")")
    assertEquals(0, Cli.run("install", "-f", file, "-w", "/t-install", "--binding", "region=east")._1)
    val w = store.branch("/t-install").workflows.get("default")
    // Installed tasks are named by declaration and position, so two t.Probe calls become t.Probe_0
    // and t.Probe_1.
    assertEquals(List("t.Probe_0", "t.Probe_1"), w.tasks.map(_.name).toList)
    assertEquals(Set("5"), w.tasks.get(1).inputs.get("ms").toSet)
    // --binding region=east must show up in the workspace log as an ExecBlock setting that
    // predicate.
    assertTrue(store.branch("/t-install").log.contains("ExecBlock ^region[] = \"east\"."))
    val (code, _, err) = Cli.run("install", "-f", file, "-w", "/t-install")
    assertEquals(1, code)
    assertTrue(err, err.contains("a workflow named 'default' is already installed in workspace '/t-install'."))
  }

  @Test def runExecutesTheTasksInOrderAndNotifies() {
    val addblock = Files.createTempFile("add", ".logic")
    val (config, events) = (Files.createTempFile("driver", ".config"), Files.createTempFile("events", ".txt"))
    // One event filter keeps driver startup and shutdown and task start and success; a file
    // notifier using it writes to events.
    Files.write(config, ("[event-filter:all]\ndriver_events = startup|shutdown\ntask_events = start|success\n" +
      "[notifier:file]\nevent-filter = all\nclassname = com.dalbelix.workflow.FileNotifier\nfilename = " + events + "\n").getBytes)
    val (code, _, err) = run("/t-run", "t.Probe(name = \"a\") ; t.Probe(name = \"b\")",
      "--addblock", addblock.toString, "--binding", "p=v", "--config", config.toString)
    assertEquals(err, 0, code)
    // Collects the quoted value of each event entry in the notifier file, in file order.
    val sent = "event: \"(\\w+)\"".r.findAllMatchIn(new String(Files.readAllBytes(events))).map(_.group(1)).toList
    // Two tasks give startup, start/success per task, then shutdown: six events.
    assertEquals(List("startup", "start", "success", "start", "success", "shutdown"), sent)
    // b starts only after a ends, so the sequence runs strictly one task at a time.
    assertEquals(List("start a", "end a", "start b", "end b"), Probe.log.toList)
    assertEquals(List("END", "END"), states("/t-run"))
    assertEquals(Set("b"), store.branch("/t-run").instances.get(0).tasks.get(1).outputs.get("got").toSet)
    val log = store.branch("/t-run").log.map(_.split(" ")(0)).take(5).toList
    assertEquals(List("InstallProject", "InstallProject", "AddBlock", "AddBlock", "ExecBlock"), log)
  }

  @Test def aFailingTaskLeavesItsRootActive() {
    // The failed first task stops the sequence, so the second stays INIT and ProbeTask never runs.
    assertEquals(1, run("/t-fail", "t.NoClass() ; t.Probe(name = \"never\")")._1)
    assertEquals(List("Failed", "INIT"), states("/t-fail"))
    assertTrue(Probe.log.isEmpty)
    // A later driver run on the same workspace still exits 1.
    assertEquals(1, Cli.run("driver", "-w", "/t-fail", "--auto-terminate", "1", "--frequency", "1")._1)
  }

  @Test def anAsyncTaskIsAcknowledgedThenAnswered() {
    assertEquals(0, run("/t-async", "t.Async()")._1)
    // Field 0 of each history entry is the state name.
    val history = store.branch("/t-async").instances.get(0).tasks.get(0).history.map(_(0)).toList
    assertEquals(List("StartRequested", "Executing", "END"), history)
  }

  @Test def aMissingRequiredOutputIsReported() {
    val log = new StringWriter()
    // Captures only the message text of the Driver logger; the appender is removed in finally so
    // later tests don't write into this StringWriter.
    val appender = new WriterAppender(new PatternLayout("%m%n"), log)
    Logger.getLogger("Driver").addAppender(appender)
    try {
      // A missing required output is logged, yet the run still exits 0.
      assertEquals(0, run("/t-needs", "t.Needs(name = \"n\")")._1)
    } finally Logger.getLogger("Driver").removeAppender(appender)
    assertTrue(log.toString, log.toString.contains("did not return required output parameter 'out'."))
  }

  @Test def autoTerminateWaitsForARunningTask() {
    // The 2500 ms task far exceeds --auto-terminate 1, yet its end is logged, so the driver waits
    // for it before exiting.
    assertEquals(0, run("/t-slow", "t.Probe(name = \"slow\", ms = \"2500\")")._1)
    assertEquals(List("start slow", "end slow"), Probe.log.toList)
  }

  @Test def aGroupWithMaxOneRunsItsTasksOneAtATime() {
    assertEquals(0, Cli.run("create", "-w", "/t-group")._1)
    // Both instances put their task in group g with max 1, so the log must show one full start/end
    // pair before the next start.
    val meta = "t.Probe(name = \"g\", ms = \"300\", driver_meta = \"{\\\"group\\\": \\\"g\\\", \\\"max\\\": 1}\")"
    assertEquals(0, Cli.run("install", "-f", workflow(meta), "-w", "/t-group")._1)
    val b = store.branch("/t-group")
    // Two instances of default with empty parameters, started directly on the store before the
    // driver runs.
    store.start(b, "default", new java.util.TreeMap())
    store.start(b, "default", new java.util.TreeMap())
    Probe.log.clear()
    assertEquals(0, Cli.run("driver", "-w", "/t-group", "--auto-terminate", "1", "--frequency", "1")._1)
    assertEquals(List("start g", "end g", "start g", "end g"), Probe.log.toList)
  }

  @Test def instanceErrorsStopInstallAndRun() {
    // driver_meta is not valid JSON, which is an instance error.
    val bad = "t.Probe(name = \"a\", driver_meta = \"{not json\")"
    assertEquals(0, Cli.run("create", "-w", "/t-bad")._1)
    assertEquals(1, Cli.run("install", "-f", workflow(bad), "-w", "/t-bad")._1)
    assertTrue(store.branch("/t-bad").workflows.isEmpty)
    val (code, _, err) = run("/t-bad-run", bad)
    assertEquals(1, code)
    // run stops at compilation and never attempts the start command.
    assertTrue(err, err.contains("1 compilation errors found.") && !err.contains("start command failed"))
  }

  @Test def aRestartedAsyncTaskIsCleanedUpBeforeItStartsAgain() {
    // A messenger that polls nothing, accepts every send and reports no active roots, so the
    // Driver only acts on the actions given to it.
    val messenger = new DriverMessenger {
      def poll() = PollResponse(Nil, false, false)
      def send(input: WorkflowInput) = Future.successful(Unit)
      def collectActiveRoots = Set[Long]()
      def shutdown() {}
    }
    val driver = new Driver(new Config(null), Map("/w" -> messenger))
    val action = Action("1", "/w", "slow", "start",
      Map(TaskInput.TASK_IMPLEMENTATION_CLASS_PARAM -> Set(classOf[SlowCleanupTask].getName)), Set(), Set())
    Await.result(driver.start(action), 10.seconds)
    val first = driver.tasks(action.taskGlobalId)
    // Starting the same task id again must, after the first instance's 300 ms cleanup, leave a
    // different task object in driver.tasks; ne compares by reference.
    Await.result(driver.start(action), 10.seconds)
    Thread.sleep(500)
    assertTrue(driver.tasks.get(action.taskGlobalId).exists(_ ne first))
  }

  @Test def flatTransformFailsWithAnErrorItsHandlerDoesNotCover() {
    // The handler covers only IllegalArgumentException, so the IllegalStateException must come
    // through unchanged as the failure.
    val f = ImprovedFuture(Future.failed[Int](new IllegalStateException("boom"))).flatTransform[Int](
      Future.successful(_), { case e: IllegalArgumentException => Future.successful(Unit) })
    assertEquals("boom", Await.result(f.failed, 10.seconds).getMessage)
  }
}
