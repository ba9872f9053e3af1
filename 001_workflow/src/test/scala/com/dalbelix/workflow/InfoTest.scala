// Tests of `info` on the saved status reports in examples/ (tree print, depth and types, longest tasks).
package com.dalbelix.workflow

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class InfoTest {
  /**
   * The same report in protobuf text and in JSON; printsTheProcessTree requires both to print the
   * same lines.
   */
  val raw = "../examples/status-report.txt"
  val json = "../examples/status-report.json"

  /** Runs `info` with the arguments; returns the exit code, the lines printed to stdout and stderr. */
  def info(args: String*): (Int, Seq[String], String) = {
    // Prepends the info command; stdout is split on newlines.
    val (code, out, err) = Cli.run("info" +: args: _*)
    (code, out.split("\n").toSeq, err)
  }

  /**
   * Requires exit code 0, with stderr as the failure message, and returns the stdout lines.
   */
  def lines(args: String*): Seq[String] = {
    val (code, out, err) = info(args: _*)
    assertEquals(err, 0, code)
    out
  }

  /** A status report of workflow w in protobuf text format, with the given processes; returns its path. */
  def report(processes: String*): String = {
    val f = File.createTempFile("report", ".txt")
    f.deleteOnExit()
    // The given processes are spliced into a single instance of workflow w with root_id 1; with
    // none the instance holds no processes.
    Files.write(f.toPath, s"""workflow { name: "w" instance { root_id: 1 ${processes.mkString(" ")} } }""".getBytes("UTF-8"))
    f.getPath
  }

  @Test def printsTheProcessTree(): Unit = {
    val out = lines("--raw", raw)
    assertEquals(out, lines("--json", json))
    assertEquals("Workflow 'nightly_load' created at '2024-03-05 02:00:00 UTC' rooted by '100'.", out.head)
    // Tree lines are picked as those ending in an id in parentheses; ├─ marks a child followed by
    // a sibling, └─ the last child, and │ continues an ancestor's column.
    assertEquals(Seq(
      "  seq_0 (100)",
      "    ├─lb.Log (101)",
      "    ├─par_0 (102)",
      "    │ ├─lb.UnpackArchive (103)",
      "    │ ├─seq_1 (104)",
      "    │ │ ├─lb.Sleep (105)",
      "    │ │ └─lb.Log (106)",
      "    │ └─lb.ExecuteLogiQL (107)",
      "    └─lb.Log (108)"), out.filter(_.matches(".*\\(\\d+\\)")))
    // Spot checks of detail lines printed under individual processes, matched as whole lines.
    for (l <- Seq(
        "    │ │     total duration: 0h 10m 06s",
        "    │ │     execution duration: 0h 10m 00s",
        "    │ │         files (3) = '/data/work/sales.csv', '/data/work/stock.csv', '/data/work/stores.csv'",
        "    │ │         (2024-03-05 02:00:05 UTC)   2 = Executing",
        "    │       current state: Failed",
        "    │           line      = '11'"))
      assertTrue(l, out.contains(l))
  }

  @Test def printsDepthAndTypes(): Unit = {
    for (file <- Seq("--raw" -> raw, "--json" -> json)) {
      // Depth 3 matches the deepest path, seq_0 to par_0 to seq_1 to a leaf, counted in edges; the
      // empty report gives 0.
      assertEquals(Seq("Workflow nightly_load has depth 3."), lines(file._1, file._2, "--depth"))
      val types = lines(file._1, file._2, "--types")
      assertEquals("Workflow has 9 processes.", types.head)
      // The largest group comes first; the groups of one have no fixed order, so they are compared
      // as a set.
      assertEquals("      3 => com.dalbelix.workflow.task.Log", types(1))
      assertEquals(Set(
        "      2 => seq", "      1 => par", "      1 => com.dalbelix.workflow.task.Sleep",
        "      1 => com.dalbelix.workflow.task.UnpackArchive",
        "      1 => com.dalbelix.workflow.task.ExecuteLogiQL"), types.drop(2).toSet)
    }
    val empty = report()
    assertEquals(Seq("Workflow has 0 processes."), lines("--raw", empty, "--types"))
    assertEquals(Seq("Workflow w has depth 0."), lines("--raw", empty, "--depth"))
  }

  @Test def ordersTasksByDuration(): Unit = {
    def top(option: String): Seq[String] = {
      // Asks for the top 3 by the given measure; each measure must give a different order of the
      // same tasks.
      val out = lines("--json", json, option, "3")
      assertEquals("Workflow rooted at 100 has 9 processes.", out.head)
      assertEquals(Seq("Task 1", "Task 2", "Task 3"), out.filter(_.startsWith("Task ")))
      out.filter(_.matches("  lb\\.\\w+ \\(\\d+\\)")).map(_.trim)
    }
    assertEquals(Seq("lb.ExecuteLogiQL (107)", "lb.UnpackArchive (103)", "lb.Sleep (105)"), top("--total"))
    assertEquals(Seq("lb.UnpackArchive (103)", "lb.Sleep (105)", "lb.Log (101)"), top("--exec"))
    assertEquals(Seq("lb.Sleep (105)", "lb.UnpackArchive (103)", "lb.Log (101)"), top("--non-exec"))
    // A task without the execution span (2) comes after the tasks with one, whatever their order.
    def task(id: Int, history: String) =
      s"""process { id: $id type: "task" process_name: "lb.T" begins_timestamp: "2024-03-05 02:00:00 UTC" """ +
      s"""terminates_timestamp: "2024-03-05 02:00:09 UTC" $history }"""
    def span(secs: Int) = """history { state: "StartRequested" timestamp: "2024-03-05 02:00:00 UTC" } """ +
      s"""history { state: "END" timestamp: "2024-03-05 02:00:0$secs UTC" }"""
    // Task 3 (5 s) ranks before task 1 (1 s), and task 2, which has no history, comes last.
    val order = lines("--raw", report(task(1, span(1)), task(2, ""), task(3, span(5))), "--exec", "3")
    assertEquals(Seq("lb.T (3)", "lb.T (1)", "lb.T (2)"), order.filter(_.startsWith("  lb.")).map(_.trim))
    // The two ranking options are mutually exclusive, and the exact stderr is compared.
    val (code, _, err) = info("--raw", raw, "--total", "3", "--exec", "3")
    assertEquals((1, "error: Options --total and --exec cannot be used together.\n"), (code, err))
  }
}
