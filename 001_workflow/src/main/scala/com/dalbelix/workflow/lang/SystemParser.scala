/*
 * Parses a workflow program and everything it imports into one WorkflowSystem. A work stack of
 * sources drives the main parse: each popped source is parsed with the parboiled grammar and
 * recorded by its normalized URI so it is parsed once. Its imports are resolved by checkImport,
 * which fills in variables from the constructor's map, resolves relative paths against the
 * importing file and falls back to extension directories. The first parse failure, or any
 * unresolved import, aborts with error contexts; otherwise the parsed units, the main unit and the
 * requested main workflow are returned.
 */
package com.dalbelix.workflow.lang

import java.io.File
import java.net.URI

import com.dalbelix.workflow.lang.AST._
import org.parboiled.scala._

import scala.util.{Failure, Success}
import scala.io.Source

class SystemParser(env: Map[String, String]) {
  def parse(input: FrontEndInput): Either[List[CompilationErrorContext], WorkflowSystem] = {
    val origSource = input.getSource
    val origPath = input.filepath

    // The input source is pushed last, so it is popped first and becomes main; without an input
    // source main stays None.
    var main: Option[CompilationUnit] = None
    val units = collection.mutable.HashMap[Source, CompilationUnit]()
    // URIs already parsed; a source with no path is never recorded here, so it cannot be
    // deduplicated.
    val buffer = collection.mutable.ListBuffer[URI]()
    val stack = collection.mutable.Stack[(Source, Option[URI])]()

    if (input.loadStdLib)
      // Pushed before the user source, so on the LIFO stack it is popped only after the user
      // source and the imports that source pushes.
      stack.push((Source.fromURL(getClass.getResource("/stdlib.wf"), "UTF-8"), Some(getClass.getResource("/stdlib.wf").toURI.normalize())))

    origSource match {
      case Some(source) =>
        origPath match {
          case None => stack.push((source, origPath))
          case Some(path) => stack.push((source, Some(path.normalize())))
        }
      case None =>
    }

    while (stack.nonEmpty) {
      val (source, path) = stack.pop()

      // if we have already parsed the target of that URI (or we are in the process of it), stop
      if (!(path.nonEmpty && buffer.contains(path.get))) {

        val parsingResult = parse(source)
        if (!parsingResult.matched) {
          return Left(
            parsingResult
              .parseErrors
              .map(e => CompilationErrorContext(path, Some(parsingResult.inputBuffer), ParseErrorWrapper(e)))
          )
        }

        val unit = parsingResult.result.get
        unit.path = path
        units += source -> unit

        if (path.nonEmpty)
          buffer += path.get

        if(main.isEmpty && origSource.isDefined)
          main = Some(unit)

        // Reversing before pushAll makes the first import in the file end up on top of the stack,
        // so it is parsed first.
        val imports = ASTSupport.collectImports(unit)
          .reverse
          .map(imp => checkImport(path, input.extensions)(imp))

        // All unresolved imports of this unit are collected, so they are reported together.
        val errors = for (Left(x) <- imports)
          yield CompilationErrorContext(path, Some(parsingResult.inputBuffer), x)

        if (errors.nonEmpty)
          return Left(errors)

        // if we have already parsed the target of that URI (or we are in the process of it), stop
        stack.pushAll(imports.flatMap {
          // Skips URIs already parsed or already waiting on the stack.
          case Right(uri) if !buffer.contains(uri) && !stack.exists(_._2 == Some(uri.normalize())) =>
            Some((Source.fromURL(uri.toURL, "UTF-8"), Some(uri.normalize())))
          case _ => None
        })
      }
    }

    Right(WorkflowSystem(units.values.toList, main, input.mainWorkflow))
  }

  def parse(input: String): ParsingResult[CompilationUnit] = {
    val parser = new Parser()
    val runner = ReportingParseRunner(parser.CompilationUnit)
    val result = runner.run(new Input(input.toCharArray))

    if (result.matched) {
      val unit = result.result.get
      unit.buffer = Some(result.inputBuffer)
      result
    }
    else
      result
  }

  def parse(source: Source): ParsingResult[CompilationUnit] = {
    parse(load(source))
  }

  /**
   * Reads the whole source and then closes it, so a Source can be loaded only once.
   */
  protected def load(source: Source): String = {
    val input = source.mkString
    source.close()
    input
  }

  protected def source(path: URI): Source = {
    Source.fromURL(path.toURL, "UTF-8")
  }

  protected def checkImport(referencePath: Option[URI], extensions: Seq[String])(imp: Import): Either[UnresolvedImport, URI] = {
    replaceEnvironmentVariables(imp.file) match {
      case Failure(e) =>
        Left(UnresolvedImport(imp, e.getMessage))
      case Success(value) =>
        var path = new URI(value)

        if (!path.isAbsolute) {
          // A relative import needs the importing file's URI, so a pathless input may only use
          // absolute imports.
          if (referencePath.isEmpty) {
            return Left(UnresolvedImport(imp, "Must be absolute import"))
          } else {
            val ctx = referencePath.get
            // An opaque context such as jar:file:/a/lib.jar!/std/x.wf cannot resolve directly, so
            // its scheme-specific part is resolved and the scheme re-added: importing y.wf gives
            // jar:file:/a/lib.jar!/std/y.wf.
            if(ctx.isOpaque) {
              val ssp = new URI(ctx.getSchemeSpecificPart)
              path = new URI(s"${ctx.getScheme}:${ssp.resolve(path)}")
            } else
              path = ctx.resolve(path)
          }
        }

        try {
          // Opening and closing a stream checks that the target exists; any failure falls through
          // to the extension search.
          path.toURL.openConnection().getInputStream().close()
          imp.path = Some(path)

          Right(path)
        } catch {
          case e: Throwable =>
            // A value like ext::mod searches only extension directories named ext for
            // lib/wf/mod.wf; a value without :: searches every extension directory for value.wf.
            val pieces = value.split("::")
            val extension = if (pieces.length == 1)
              None
            else
              Some(pieces(0))
            val module = if (pieces.length > 1)
              pieces(1)
            else
              value

            for (extensionPath <- extensions) {
              if (extension.isEmpty || extension.get == new File(extensionPath).getName) {
                val file = new File(s"$extensionPath/lib/wf/$module.wf")
                if (file.exists()) {
                  path = new URI(s"file://${file.getAbsolutePath}")
                  imp.path = Some(path)

                  return Right(path)
                }
              }
            }

            // With no matching extension file, the original connection error's message is
            // reported.
            Left(UnresolvedImport(imp, e.getMessage))
        }
    }
  }

  /**
   * An undefined variable only prints a warning and adds nothing, while a predicate literal fails
   * the whole template.
   */
  protected def replaceEnvironmentVariables(template: StringTemplate): scala.util.Try[String] = {
    val builder = new scala.collection.mutable.StringBuilder
    for (segment <- template.segments) {
      segment match {
        case VariableReference(id) =>
          env.get(id.text) match {
            case Some(x) =>
              builder.append(x)

            case None =>
              System.err.println("Warning: environment variable not defined: " + id.text)
          }
        case Text(s) =>
          builder.append(s)

        case PredicateLiteral(id) =>
          return Failure(new Exception("Predicate literals are not allowed in import statements: '" + id.text + "'."))

      }
    }
    Success(builder.toString())
  }

}
