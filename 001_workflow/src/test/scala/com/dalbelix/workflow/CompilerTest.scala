/*
 * Drives the check, generate and doc commands through Cli.run and asserts on their exit codes,
 * stderr and the files they write. Sources are written to temp .wf files, output goes to a fresh
 * temp directory per call, and the shipped examples are reached through a path relative to the
 * module directory, so the tests depend on that working directory. assertError runs check on a
 * source and requires exit code 1 with every expected fragment somewhere in stderr.
 */
package com.dalbelix.workflow

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

/** check, generate and doc on workflow files, and the compiler's rules, through Main.execute. */
class CompilerTest {

  /**
   * Stdout is dropped; all the assertions here use only the exit code and stderr.
   */
  def run(args: String*): (Int, String) = { val (code, _, err) = Cli.run(args: _*); (code, err) }

  /**
   * Each call makes a new temp file, even for identical text; the file is removed when the JVM
   * exits, not when the test ends.
   */
  def source(text: String): String = {
    val f = File.createTempFile("test", ".wf")
    f.deleteOnExit()
    Files.write(f.toPath, text.getBytes("UTF-8"))
    f.getPath
  }

  /**
   * A new empty directory per call; it is not deleted afterwards.
   */
  def tempDir(): File = Files.createTempDirectory("out").toFile

  /**
   * Stderr is the assertion message, so a failure prints the whole compiler output. Fragments may
   * appear in any order.
   */
  def assertError(text: String, expected: String*): Unit = {
    val (code, err) = run("check", "-f", source(text))
    assertEquals(err, 1, code)
    for (e <- expected) assertTrue(err, err.contains(e))
  }

  @Test def checkAcceptsTheExamples(): Unit = {
    for (f <- Seq("files", "pipeline")) {
      val (code, err) = run("check", "-f", s"../examples/$f.wf")
      assertEquals(err, 0, code)
      assertTrue(err, err.contains("Source check successful."))
    }
  }

  /**
   * The data file must hold at least one pulse fact for a start request, besides flow.logic and a
   * process-table CSV.
   */
  @Test def generateWritesLogicAndFacts(): Unit = {
    val out = tempDir()
    val (code, err) = run("generate", "-f", "../examples/pipeline.wf", "-o", out.getPath)
    assertEquals(err, 0, code)
    val names = out.list.toSet
    assertTrue(names.toString, names("flow.logic") && names("flow_data.logic"))
    assertTrue(names.toString, names.exists(_.endsWith("_processTable.csv")))
    val data = new String(Files.readAllBytes(new File(out, "flow_data.logic").toPath), "UTF-8")
    assertTrue(data, data.contains("lang:pulse(`start_requested_"))
  }

  @Test def blockKindFollowsTheOptions(): Unit = {
    // Regenerates into a new directory on each call, so the three option runs never read one
    // another's flow.logic.
    def flow(options: String*): String = {
      val out = tempDir()
      val (code, err) = run(Seq("generate", "-f", "../examples/files.wf", "-o", out.getPath) ++ options: _*)
      assertEquals(err, 0, code)
      new String(Files.readAllBytes(new File(out, "flow.logic").toPath), "UTF-8")
    }
    // The default block starts with execute(), --inactive swaps that for inactive(), and --legacy
    // writes no block header at all.
    assertTrue(flow().startsWith("block(`flow) {\n  execute(),"))
    assertTrue(flow("--inactive").startsWith("block(`flow) {\n  inactive(),"))
    assertFalse(flow("--legacy").contains("block(`"))
  }

  @Test def docWritesPagesAndAssets(): Unit = {
    val out = tempDir()
    // The --title value must reach index.html.
    val (code, err) = run("doc", "-f", "../examples/pipeline.wf", "-o", out.getPath, "--title", "T1")
    assertEquals(err, 0, code)
    for (f <- Seq("index.html", "lb-workflow.css", "jquery.min.js", "bootstrap.min.js", "fonts/26E552_0_0.woff"))
      assertTrue(f, new File(out, f).exists)
    val index = new String(Files.readAllBytes(new File(out, "index.html").toPath), "UTF-8")
    assertTrue(index.contains("T1"))
  }

  @Test def rulesOfTheFrontEnd(): Unit = {
    assertError("main {\n  lb.Log(msg = \"a\"\n}\n", "Error parsing", "(line 3, pos 1)")
    assertError("main {\n  lb.NoSuchTask(msg = \"a\")\n}\n",
                "Could not resolve process identified by 'lb.NoSuchTask' (line 2, pos 3)")
    assertError("main {\n  lb.Log(level = \"info\")\n}\n",
                "Required parameter 'msg' must be bound by process reference.")
    assertError("workflow w() { lb.Log(msg = \"a\") }\nworkflow w() { lb.Log(msg = \"b\") }\nmain { w() }\n",
                "Duplicated process name 'w'.")
    assertError("main [t*] {\n  ($t = tuples) <~ lb.ReadCsv(file = \"f\", delim = \",\", unquote = \"true\", nosuch = \"y\")\n}\n",
                "Process 'lb.ReadCsv' does not declare a parameter named 'nosuch'.")
  }

  @Test def typedParametersAreChecked(): Unit =
    // poll_interval is typed, so a value that doesn't parse as a Duration message fails check, not
    // just generate.
    assertError("main {\n  lb.FilePoller(patterns = {\"a\"}, poll_interval = \"soon\")\n}\n",
                "Input cannot be parsed as message 'Duration'")

  /**
   * With no main workflow, check still exits 0 and only skips the instance check, but generate
   * needs main and exits 1.
   */
  @Test def generateNeedsTheMainWorkflow(): Unit = {
    val wf = source("workflow w() { lb.Log(msg = \"a\") }\n")
    val (checked, err) = run("check", "-f", wf)
    assertEquals(0, checked)
    assertTrue(err, err.contains("instance check not performed because no main workflow was defined"))
    val (code, err2) = run("generate", "-f", wf, "-o", tempDir().getPath)
    assertEquals(1, code)
    assertTrue(err2, err2.contains("Could not find a workflow named 'main' to start code generation."))
  }
}
