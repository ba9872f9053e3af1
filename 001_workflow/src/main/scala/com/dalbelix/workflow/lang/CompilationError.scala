/*
 * Compilation errors and warnings are modelled as one trait: each carries a message and a source
 * Context, taken from an AST node or given directly. wrapInContext pairs every error with its
 * compilation unit's path and input buffer. printErrors and printWarnings print a count, then one
 * report per error. Parse errors are rendered by parboiled's ErrorUtils. Other errors echo the
 * offending source line with a caret underline, or just the message when their context is
 * emptyCtx.
 */
package com.dalbelix.workflow.lang

import java.io.PrintStream
import java.net.URI
import org.parboiled.errors.{ ErrorUtils, ParseError }
import org.parboiled.buffers.InputBuffer
import com.dalbelix.workflow.lang.AST._

case class CompilationErrorContext(path: Option[URI],
                                   buffer: Option[InputBuffer],
                                   error: CompilationError) extends Throwable

object CompilationError {

  val indent = "  "

   def printErrors(errors: Seq[CompilationErrorContext], out: PrintStream) {
    out.println(s"${errors.size} compilation errors found.")
    print(errors, out)
  }

   def printWarnings(errors: Seq[CompilationErrorContext], out: PrintStream) {
    out.println(s"${errors.size} compilation warnings found.")
    print(errors, out, title = "Warning")
  }

  /**
   * Both public printers share this routine and differ only in the header line and in the title
   * word used per error.
   */
  private def print(errors: Seq[CompilationErrorContext], out: PrintStream,
            title: String = "Error") {

    errors map { ctx =>
      val e = ctx.error
      e match {
        case p: ParseErrorWrapper =>
          out.println(s"$title parsing '${contextPath(ctx)}':")
          ErrorUtils.printParseError(p.error).linesIterator.foreach { line =>
            out.print(indent)
            out.println(line)
          }
          out.println
        case e =>
          out.println(s"$title compiling '${contextPath(ctx)}':")
          // An error without a position has nothing to underline. Any other error needs its
          // context to have been wrapped with a buffer, or buffer.get throws.
          if (e.context == emptyCtx) out.println("  " + e.message)
          else out.println(formatErrorMessage(ctx.buffer.get, e.message, e.context))
          out.println
      }
    }
  }

  def contextPath(ctx: CompilationErrorContext) = {
    ctx.path match {
      case None => "unknown source"
      case Some(uri) => uri.toString
    }
  }

  def formatErrorMessage(input: InputBuffer, errorMessage: String, context: Context) = {
    val from = context.from
    val to = context.to
    val builder = new java.lang.StringBuilder(indent)
    builder.append("%s (line %s, pos %s):" format(errorMessage, from.line, from.column))
    builder.append('\n').append(indent)
    // Only the line where the range starts is echoed, so a range spanning several lines is
    // underlined only up to the end of its first line.
    val line = input.extractLine(from.line)
    builder.append(line).append('\n').append(indent)
    // underline at least one character, but not beyond the end of the line
    val charCount = Math.max(Math.min(to.column - from.column, line.length - from.column + 1), 1)
    // Example: with from.column 5, to.column 9 and a 10-character line, charCount is min(4, 6) =
    // 4, so four spaces then four carets mark columns 5 to 8. Columns are 1-based, hence the minus
    // one.
    builder append (" " * (from.column - 1))
    builder append ("^" * charCount)
    builder.append('\n').toString
  }

  /**
   * Writes to standard error, numbering lines from 1 with the number right-aligned in three
   * characters.
   */
  def printLines(input: String) {
    var i = 1
    input.linesIterator foreach { line =>
      System.err.println("% 3d".format(i) + " " + line)
      i += 1
    }
  }

  /**
   * Errors with no unit get neither path nor buffer, so they are printed as coming from "unknown
   * source".
   */
  def wrapInContext(errors: Seq[CompilationError]): Seq[CompilationErrorContext] = {
    errors map { error =>
      error.unit match {
        case Some(u) => CompilationErrorContext(u.path, u.buffer, error)
        case None => CompilationErrorContext(None, None, error)
      }
    }
  }

}

trait CompilationError extends Throwable {

  def context: Context
  def message: String
  /**
   * Defaults to the context's unit. The workflow errors below override it because their context is
   * emptyCtx and the unit is passed in separately.
   */
  def unit: Option[CompilationUnit] = context.unit

}

/**
 * Has no source position of its own, so printing takes the ErrorUtils branch instead of
 * formatErrorMessage.
 */
case class ParseErrorWrapper(error: ParseError) extends CompilationError {
  def context = emptyCtx
  def message = error.getErrorMessage
}

case class UnresolvedImport(imp: Import, message: String) extends CompilationError {
  def context = imp.context
}
case class UnresolvedIdentifier(id: Identifier, message: String) extends CompilationError {
  def context = id.context
}
case class DuplicatedIdentifier(id: Identifier, message: String) extends CompilationError {
  def context = id.context
}

case class IllegalBinding(context: Context, message: String) extends CompilationError
case class CircularProcessDeclaration(process: ProcessDeclaration, message: String) extends CompilationError {
  def context = process.context
}
case class CircularTaskInheritanceDeclaration(context: Context, message: String) extends CompilationError
case class InvalidParameterDeclaration(context: Context, message: String) extends CompilationError
case class InvalidDefaultValue(context: Context, message: String) extends CompilationError
case class InvalidTransitionType(context: Context, message: String) extends CompilationError
case class InvalidStateMachine(context: Context, message: String) extends CompilationError
case class InvalidParameter(context: Context, message: String) extends CompilationError
case class MissingMainWorkflow(mainWorkflow: String, u: Option[CompilationUnit]) extends CompilationError {
  def context = emptyCtx
  def message = s"Could not find a workflow named '$mainWorkflow' to start code generation."
  override def unit = u
}
case class DuplicatedMainWorkflow(mainWorkflow: String, u: Option[CompilationUnit]) extends CompilationError {
  def context = emptyCtx
  def message = s"Found multiple workflows named '$mainWorkflow'."
  override def unit = u
}

/**
 * Shares the error trait so printWarnings can reuse the same formatting, titled "Warning".
 */
case class CompilationWarning(context: Context, message: String) extends CompilationError
