package com.dalbelix.workflow

import java.io.{ByteArrayOutputStream, PrintStream}

/** Runs a command line through Main.execute, as main does; returns the exit code, stdout and stderr. */
object Cli {
  def run(args: String*): (Int, String, String) = {
    val (out, err) = (new ByteArrayOutputStream(), new ByteArrayOutputStream())
    val ps = new PrintStream(out, true, "UTF-8")
    val (savedOut, savedErr) = (System.out, System.err)
    System.setOut(ps)
    System.setErr(new PrintStream(err, true, "UTF-8"))
    try {
      val code = Console.withOut(ps)(Main.execute(Main.create(), args.toArray))
      (code, out.toString("UTF-8"), err.toString("UTF-8"))
    } finally { System.setOut(savedOut); System.setErr(savedErr) }
  }
}
