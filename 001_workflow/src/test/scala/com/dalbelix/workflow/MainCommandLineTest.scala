/*
 * Checks how the command line refuses bad input: each case goes through Cli.run as main would and
 * must exit 1. With no command at all the usage text must be printed, and every other refusal must
 * begin with "error: " and contain the given message.
 */
package com.dalbelix.workflow

import org.junit.Assert._
import org.junit.Test

/** The command-line rules that every command rests on, through Main.execute as main runs it. */
class MainCommandLineTest {

  def run(args: String*): (Int, String) = { val (code, _, err) = Cli.run(args: _*); (code, err) }

  def assertRefused(expected: String, args: String*): Unit = {
    val (code, err) = run(args: _*)
    assertEquals(1, code)
    // The message must both start the stderr output with "error: " and contain the expected text.
    assertTrue(err, err.startsWith("error: ") && err.contains(expected))
  }

  @Test def missingCommandPrintsUsage(): Unit = {
    val (code, err) = run()
    assertEquals(1, code)
    assertTrue(err, err.contains("Usage: lb workflow [options] command [command options]"))
    for (c <- Seq("generate", "check", "create", "install", "start", "status", "info",
                  "driver", "action", "purge", "run", "replay", "doc"))
      // Each command name must appear indented by four spaces in the usage text.
      assertTrue(c, err.contains("    " + c))
  }

  @Test def badOptionValuesAreRefused(): Unit = {
    assertRefused("Invalid param syntax for 'x': it must be parameter=value.",
                  "check", "--param", "x", "-f", "a.wf")
    assertRefused("Invalid binding syntax for 'p': it must be predicate=value.",
                  "run", "--binding", "p", "-f", "a.wf")
    // A missing file is reported by its absolute path, resolved against the working directory.
    assertRefused("File '" + new java.io.File("missing.wf").getAbsolutePath + "' does not exist",
                  "check", "-f", "missing.wf")
    assertRefused("Invalid commit mode: 'fast' ('diskcommit' and 'softcommit' are valid modes)",
                  "driver", "--commit-mode", "fast")
  }

  @Test def purgeNeedsOneKindOfCriterion(): Unit = {
    assertRefused("Some criteria must be specified to purge workflows.", "purge")
    assertRefused("--all cannot be used together with other criteria.",
                  "purge", "--all", "--name", "wf")
  }

  @Test def infoNeedsAReport(): Unit = {
    assertRefused("Either --raw or --json is required.", "info")
    assertRefused("Options --raw and --json cannot be used together.",
                  "info", "--raw", "pom.xml", "--json", "pom.xml")
  }
}
