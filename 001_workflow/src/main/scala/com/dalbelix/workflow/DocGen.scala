/*
 * Renders each compilation unit of a workflow system as a standalone HTML page, then copies static
 * stylesheets, scripts, images and fonts from the classpath into the output directory. generate
 * first gives every unit an output file name and builds one GenerationContext, which all later
 * steps share. Each page is written in a fixed order: header, sidebar navigation, member blocks,
 * task popups, then footer. The popup step depends on referencedTasks, which is filled while
 * workflow bodies are rendered. Anchor ids are the absolute hashCode of a declaration name, and
 * openBlock, computeNavigation and getLink must all derive them the same way.
 */
package com.dalbelix.workflow

import Main.Doc
import lang.AST
import java.io._
import java.net.URI
import java.nio.charset.Charset
import java.nio.file._
import java.nio.file.StandardCopyOption._
import com.google.common.html.HtmlEscapers
import scala.collection.mutable.{HashMap, ListBuffer}

object DocGen {
  import AST._

  /**
   * State shared by every page of one generate run. files is read with apply, so it must hold an
   * entry for every unit that a page links to or renders.
   */
  protected class GenerationContext(val system: WorkflowSystem,
                                    val start: CompilationUnit,
                                    val config: Doc,
                                    val files: Map[CompilationUnit, String]) {
    import org.pegdown._
    /**
     * One Markdown processor, reused for every comment rendered in the run.
     */
    val pegdown = new PegDownProcessor(963)
    /**
     * Cache of rendered task blocks, filled on first request by getTaskBlock, so a task shown
     * inline and in popups is rendered only once.
     */
    val taskDoc = new HashMap[TaskDeclaration, String]()
    /**
     * For each unit, the tasks invoked from its workflow bodies. addBinding creates the set on
     * first use, and a task referenced twice is stored once because the values are sets.
     */
    val referencedTasks = new HashMap[CompilationUnit, 
                                      collection.mutable.Set[TaskDeclaration]]
                            with collection.mutable.MultiMap[CompilationUnit, 
                                                             TaskDeclaration]
    /**
     * Units whose path contains the jar-entry fragment "/lb-workflow.jar!/". Units without a path
     * are excluded. It is lazy, so the filter runs once and is then reused by every page's
     * navigation.
     */
    lazy val stdlib = system.units.filter(unit => {
      unit.path
      .map(_.toString.contains("/lb-workflow.jar!/"))
      .getOrElse(false)
    })
  }

  /**
   * A sidebar entry. toString gives the bare name when there is no link, and otherwise an anchor
   * that uses the name as both text and title, unescaped.
   */
  case class Nav(name: String, children: List[Nav], link: Option[String] = None) {
    override def toString() = 
      if(link == None) name 
      else s"""<a href="${link.get}" title="$name">$name</a>"""
  } 

  /**
   * Takes the last path segment, removes a trailing ".wf" and drops every character outside
   * letters, digits, underscore and hyphen. For example "my flow.v2.wf" becomes "myflowv2". An
   * empty URL file part yields "wf".
   */
  protected def sanitizeFileName(uri: URI): String = {
    val file = uri.toURL.getFile
    if(file == "") "wf" 
    else new File(file).getName.replaceAll("\\.wf$|[^A-Za-z0-9_\\-]", "")
  }

  /**
   * Same lookup as sanitizeFileName but keeps the name untouched. It is used for page titles and
   * Standard Library labels.
   */
  protected def baseFileName(uri: URI): String = {
    val file = uri.toURL.getFile
    if(file == "") "wf" 
    else new File(file).getName
  }

  /**
   * Makes the path relative to the start unit, whose path must be defined.
   */
  protected def getRelativePath(file: URI, ctx: GenerationContext): String = 
    getRelativePath(file, ctx.start.path.get)

  /**
   * Relativizes against the directory holding baseFile, not the file itself. For example, base
   * /proj/main.wf and file /proj/lib/util.wf give "lib/util.wf".
   */
  protected def getRelativePath(file: URI, baseFile: URI): String = {
    val filePath = new File(file.toURL().getFile()).toPath()
    val baseDirPath = new File(baseFile.toURL().getFile()).getParentFile().
                        toPath()
    baseDirPath.relativize(filePath).toString()
  }
  
  /**
   * Cuts at the last dot. A name with no dot makes lastIndexOf return -1, and substring then
   * throws StringIndexOutOfBoundsException.
   */
  protected def stripExtension(filename: String) = 
    filename.substring(0, filename.lastIndexOf('.'))

  /**
   * Entry point. The start unit becomes index.html. Any other unit becomes "<sanitized name>_<abs
   * path hash>.html", for example "orders_12345.html", or "wf_<abs toString hash>.html" when it
   * has no path. The whole map is built before any page is written, because navigation and links
   * point at other units' files.
   */
  def generate(system: WorkflowSystem, start: CompilationUnit, config: Doc): Unit = {
    val files = system.units.map(unit =>
      (unit, 
       if(unit == start) "index.html" 
       else {
         unit.path match {
           case None => s"wf_${hash(unit.toString())}.html"
           case Some(path) => 
             s"${sanitizeFileName(path)}_${hash(path.toString())}.html"
         }
       })
    ).toMap
    val ctx = new GenerationContext(system, start, config, files)
    // Each unit gets its own page. Task references are recorded under the unit being rendered, so
    // the order of the units does not matter for popups.
    ctx.system.units.foreach(generate(_, ctx))
    // Resources are copied after all pages are written. The Long returned by copyResources is
    // discarded.
    copyResources(config)
  }

  /**
   * Returns the byte count of the final copy, because Files.copy is the last expression. outdir
   * itself is not created here, so it must already exist.
   */
  protected def copyResources(config: Doc): Long = {
    val outdir = new File(config.outdir)

    copyResource(outdir, "/lb-workflow.css")

    copyResource(outdir, "/bootstrap.min.css")
    copyResource(outdir, "/bootstrap.min.js")

    copyResource(outdir, "/jquery.min.js")
    copyResource(outdir, "/jquery.hoverIntent.minified.js")

    copyResource(outdir, "/lblogo.png")
    copyResource(outdir, "/lb-favicon.png")

    val fontsDir = new File(outdir, "fonts")
    // Files.copy does not create parent directories, so the fonts folder must exist before the
    // font files are copied into it.
    fontsDir.mkdirs
    copyResource(outdir, "/fonts/26E552_0_0.eot")
    copyResource(outdir, "/fonts/26E552_1_0.eot")
    copyResource(outdir, "/fonts/26E552_2_0.eot")
    copyResource(outdir, "/fonts/26E552_3_0.eot")
    copyResource(outdir, "/fonts/26E552_0_0.woff")
    copyResource(outdir, "/fonts/26E552_1_0.woff")
    copyResource(outdir, "/fonts/26E552_2_0.woff")
    copyResource(outdir, "/fonts/26E552_3_0.woff")
    copyResource(outdir, "/fonts/26E552_0_0.ttf")
    copyResource(outdir, "/fonts/26E552_1_0.ttf")
    copyResource(outdir, "/fonts/26E552_2_0.ttf")
    copyResource(outdir, "/fonts/26E552_3_0.ttf")
  }

  /**
   * The leading slash resolves the resource from the classpath root. new File(outdir, "/fonts/x")
   * still lands under outdir, so the classpath layout is mirrored there. Existing files are
   * overwritten, and the stream is closed even when the copy throws.
   */
  protected def copyResource(outdir: File, resource: String) = {
    val in = getClass.getResourceAsStream(resource)
    try Files.copy(
      in, 
      new File(outdir,resource).toPath, 
      REPLACE_EXISTING
    ) finally in.close()
  }

  /**
   * Overwrites the unit's output file, writing UTF-8 to match the meta charset. Contents must be
   * written before popups, because rendering workflow bodies fills referencedTasks for this unit.
   * closeHeader comes after contents because it closes the containers opened by generateHeader,
   * which wrap both the sidebar and the contents.
   */
  protected def generate(unit: CompilationUnit, ctx: GenerationContext) {
    val file = new OutputStreamWriter(
      new FileOutputStream(new File(ctx.config.outdir, ctx.files(unit))),
      Charset.forName("UTF-8")
    )
    try {
      generateHeader(file, ctx)
      generateNavigation(file, ctx.files(unit), computeNavigation(unit, ctx))
      generateContents(file, unit, ctx)
      closeHeader(file)
      generatePopups(file, unit, ctx)
      generateFooter(file)
    } finally {
      file.close
    }
  }

  /**
   * Opens the document and leaves the contents-container row open for the sidebar and contents
   * columns. The configured title is inserted without HTML escaping.
   */
  protected def generateHeader(writer: Writer, ctx: GenerationContext): Unit = {
    writer.write(
      s"""|<!DOCTYPE html>
           |<html lang="en">
           |  <head>
           |    <meta charset="utf-8">
           |    <meta http-equiv="X-UA-Compatible" content="IE=edge">
           |    <meta name="viewport" content="width=device-width, initial-scale=1">
           |    <title>${ctx.config.title}</title>
           |
           |    <link href="lb-favicon.png"    rel="shortcut icon" type="image/x-icon" />
           |    <link href="bootstrap.min.css" rel="stylesheet">
           |    <link href="lb-workflow.css"   rel="stylesheet">    
           |  </head>
           |  <body>
           |    <div class="container header-container">
           |      <div class="row header">
           |        <div class="col-lg-2">
           |          <a href="http://vendor.example"><img src="lblogo.png" alt="Example Corp."></a>
           |        </div>
           |        <div class="col-lg-10">
           |          <a href="index.html"><h1 class="text-center">${ctx.config.title}</h1></a>
           |        </div>
           |      </div>
           |    </div>
           |
           |    <div class="container contents-container">
           |      <div class="row">
           |""".stripMargin)
  }

  /**
   * Closes the row and contents-container divs left open by generateHeader.
   */
  protected def closeHeader(writer: Writer): Unit = {
    writer.write(
s"""      </div>
    </div>
""")
  }

  /**
   * Writes a two-level list. The nested ul is emitted only for groups that have children, so a
   * group with no children is just a header item.
   */
  protected def generateNavigation(writer: Writer, currentUnitFile: String, navs: List[Nav]): Unit = {
    writer.write(
s"""        <div class="col-lg-2 sidebar">
          <nav class="bs-docs-sidebar hidden-print hidden-xs hidden-sm">
            <ul class="nav">
""")
    navs.foreach(nav => {
      writer.write(
s"""              <li class="sidebar-group-header">$nav
""")
      if(!nav.children.isEmpty) {
        writer.write(
s"""                <ul class="nav sidebar-group">
""")
      }
      nav.children.foreach(child => {
        // A child is marked current when the page file ends with its link. For example, on
        // orders_12345.html the Standard Library or Additional Resources entry linking
        // "orders_12345.html" matches, while in-page "#..." anchors never do.
        val cssClass = if(!child.link.isEmpty && currentUnitFile.endsWith(child.link.get)) "current" else "other"
        writer.write(
s"""                    <li class="$cssClass">$child</li>
""")
      })
      if(!nav.children.isEmpty) {
        writer.write(
s"""                </ul>
""")
      }
      writer.write(
s"""              </li>
""")
    })
    writer.write(
s"""            </ul>
          </nav>
        </div>
""")
  }

  /**
   * Writes the contents column. The title is "index" for the start page when inputDirName is set,
   * and otherwise the unit's file name without extension, which requires the unit to have a path.
   */
  protected def generateContents(writer: Writer, unit: CompilationUnit, ctx: GenerationContext): Unit = {
    writer.write(
s"""
        <div class="col-lg-10 contents">
""")

    if(!ctx.config.noPageTitle) {
      val pageTitle = if(ctx.files(unit) == "index.html" && ctx.config.inputDirName != null)
        "index"
      else
        stripExtension(baseFileName(unit.path.get))

      writer.write(
s"""          <div class="lb-workflow-title">$pageTitle</div>""")
    }

    // group imports
    val importGroup = new ListBuffer[Import]
    // Consecutive imports accumulate and are flushed as one block when a non-import member or the
    // end is reached. Imports separated by a comment therefore form two blocks.
    def generatePendingImports = {
      if(!importGroup.isEmpty) {
        generateImportsBlock(writer, importGroup, ctx)
        importGroup.clear
      }
    }

    unit.members.foreach(member => member match {
      case i: Import => importGroup += i
      case comment: Comment => {
        generatePendingImports
        // Comments attached to a declaration are rendered by that declaration's block through its
        // comment field. Single-line free comments are not rendered at all.
        if(comment.multiline && (comment.target == None))
          generateCommentBlock(writer, comment, ctx)
      }
      case w: WorkflowDeclaration => {
        generatePendingImports
        generateWorkflowBlock(writer, w, ctx)
      }
      case t: TaskDeclaration => {
        generatePendingImports
        generateTaskBlock(writer, t, ctx)
      }
      case s: Synchronizer => {
        generatePendingImports
        // Pending imports are written first. The exception leaves a partial page, whose writer is
        // still closed by the finally in generate.
        throw new RuntimeException("Synchronizers are not supported.")
      }
    })

    // Flushes any imports that end the unit.
    generatePendingImports

    writer.write(
s"""        </div>
""")
  }

  /**
   * Wraps each task referenced from this page in a Bootstrap modal whose id matches the
   * data-target set in generateWorkflowExpression. The footer script opens it on hover. The cached
   * task markup is reused unchanged.
   */
  protected def generatePopups(writer: Writer, unit: CompilationUnit, ctx: GenerationContext): Unit = {
    if(ctx.referencedTasks.contains(unit)) {
      ctx.referencedTasks.get(unit).get.foreach(task => {
      writer.write('\n')
      writer.write(
s"""    <div class="modal" \n""" +
s"""                                    id="${taskNameId(task)}" \n""" +
s"""                                    tabindex="-1" \n""" +
s"""                                    role="dialog" \n""" +
s"""                                    aria-labelledby="${task.name.text}" \n""" +
s"""                                    aria-hidden="true">""")
      writer.write('\n')
      writer.write("""      <div class="modal-dialog modal-lg">""" + "\n")
      writer.write("""        <div class="modal-content contents">""" + "\n")
      writer.write("""          <div class="modal-body">""" + "\n")
      writer.write(getTaskBlock(task, ctx))
      writer.write("""          </div>""" + "\n")
      writer.write("""        </div>""" + "\n")
      writer.write("""      </div>""" + "\n")
      writer.write("""    </div>""" + "\n")
      })
    }
  }

  /**
   * Dots become underscores because a dot inside a "#id" selector would be read as a class
   * selector. For example "std.copy" becomes "popup_std_copy".
   */
  protected def taskNameId(task: TaskDeclaration) = 
    "popup_" + task.name.text.replaceAll("\\.", "_")

  /**
   * Only the first import's comment is shown for the group. Each import links to its target unit's
   * page, so i.ref must be resolved and present in files.
   */
  protected def generateImportsBlock(writer: Writer, list: ListBuffer[Import], ctx: GenerationContext): Unit = {
    openBlock(writer)
    list(0).comment.map(generateComment(writer, _, ctx))
    openCode(writer)
    list.foreach(i =>
      writer.write(
s"""<span class="keyword">import</span> <span class="string">"<a href="${ctx.files(i.ref.get)}">${i.file.value}</a>"</span>
""")
    )
    closeCode(writer)
    closeBlock(writer)
  }

  /**
   * The block id is the name hash that navigation and getLink point at. main is shown without a
   * signature. In api mode only the signature is written, with no instance variables, braces or
   * body.
   */
  protected def generateWorkflowBlock(writer: Writer, workflow: WorkflowDeclaration, ctx: GenerationContext): Unit = {
    openBlock(writer, Some(workflow.name.text))
    workflow.comment.map(generateComment(writer, _, ctx, Some(workflow.name.text)))
    openCode(writer)
    val name = workflow.name.text
    if(name == "main") 
      writer.write(
s"""<span class="keyword">main</span>""")
    else
      writer.write(
s"""<span class="keyword">workflow</span> <span class="workflow">${name}</span>""")
    if(workflow.name.text != "main") {
      workflow.input match {
        case None => writer.write("()")
        // A missing input list and an empty one both print "()".
        case Some(Nil) => writer.write("()")
        case Some(list) => {
          writer.write("(")
          generateParameters(writer, "  ", list)
          writer.write(')')
        }
      }
      workflow.output match {
        // Unlike input, a missing output list prints nothing.
        case None => ()
        case Some(list) => {
          writer.write(": (")
          generateParameters(writer, "  ", list)
          writer.write(')')
        }
      }
    }
    if(!ctx.config.api) {
      workflow.instance match {
        case Some(list) => {
          // Instance variables go on their own line between the signature and the opening brace.
          writer.write('\n')
          generateInstanceVariables(writer, "  ", list, ctx)
          writer.write(" {\n\n")
        }
        case None => writer.write(" {\n")
      }
      generateWorkflowExpression(writer, "  ", workflow.expression, ctx)
      writer.write("}\n")
    }
    closeCode(writer)
    closeBlock(writer)
  }

  protected def generateTaskBlock(writer: Writer, task: TaskDeclaration, ctx: GenerationContext): Unit = {
    writer.write(getTaskBlock(task, ctx))
  }

  /**
   * Renders into a StringWriter once and stores the result in taskDoc, so later calls for the same
   * declaration return the identical string. The extension's decl must be resolved, since it is
   * read with get.
   */
  protected def getTaskBlock(task: TaskDeclaration, ctx: GenerationContext): String = {
    if(!ctx.taskDoc.contains(task)) {
      val localWriter = new StringWriter
      openBlock(localWriter, Some(task.name.text))
      task.comment.map(generateComment(localWriter, _, ctx, Some(task.name.text)))
      openCode(localWriter)
      localWriter.write(
s"""<span class="keyword">task</span> <span class="task">${task.name.text}</span>(""")
      // A missing input leaves the parentheses empty. The final ")" written below closes either
      // the input list, or the output list opened by "): (".
      task.input.map(generateParameters(localWriter, "  ", _))
      task.output.map(list => {
        localWriter.write("): (")
        generateParameters(localWriter, "  ", list)
      })
      task.extension match {
        case Some(ref) => {
          val decl = ref.decl.get
          localWriter.write(
s""") <span class="keyword">extends</span> <span class="task"><a href="${getLink(task, decl, ctx)}">${ref.name.text}</a></span>(""")
          generateBindings(localWriter, "  ", ref.bindings)
        }
        case None => ()
      }
      localWriter.write(")\n")

      closeCode(localWriter)
      closeBlock(localWriter)
      ctx.taskDoc(task) = localWriter.toString()
    }
    ctx.taskDoc(task)
  }

  /**
   * Fewer than four parameters are written inline, separated by ", ". Four or more go one per line
   * at indent plus two spaces, with the closing position back at indent. For example, with indent
   * "  " five parameters produce "\n    a,\n    b...\n  ".
   */
  protected def generateParameters(writer: Writer, indent: String, parameters: List[Parameter]): Unit = {
    val inline = parameters.size < 4
    val i = if(inline) "" else indent+"  "
    if(!inline) writer.write('\n')
    val separator = """<span class="separator">,</span>""" + (if(inline) " " else "\n")
    writer.write(
      parameters.map(param =>
        s"$i${param.name.text}" + 
        s"${generateDecoration(param.decoration)}" +
        s"${generateDefaultValue(param.defaultValue)}")
      .mkString(separator)
    )
    if(!inline) {
      writer.write('\n')
      writer.write(indent)
    }
  }

  /**
   * A message type is shown as ": name", VarArgs adds nothing, and any other decoration prints its
   * value as a keyword. Decorations are concatenated without spaces.
   */
  protected def generateDecoration(decorations: List[ParameterDecoration]): String =
    if(decorations == Nil) ""
    else {
      val string = new StringBuilder
      decorations.foreach {
        case ParameterMessageType(name) => string.append(
s"""<span class="keyword">:</span> <span class="message-type" """ +
s""">${name.text}</span>""")
        case VarArgs => ()
        case d => string.append(
s"""<span class="keyword">${d.value}</span>""")
      }
      string.toString
    }

  protected def generateDefaultValue(`default`: Option[Expression]): String = `default` match {
    case None => ""
    case Some(expr) => " = " + generateExpression(expr)
  }

  /**
   * Output bindings are written as "expr = name" on one line. Input bindings are written as "name
   * = expr" and break onto separate lines when their combined rendered length, HTML markup
   * included, exceeds 100 characters. The span markup alone therefore makes a few short bindings
   * wrap.
   */
  protected def generateBindings(writer: Writer, indent: String, bindings: List[ParamBinding], output: Boolean = false): Unit = {
    if(output) {
      writer.write(
        bindings.map(binding =>
          s"${generateExpression(binding.value, indent)} = ${binding.name.text}")
        .mkString("""<span class="separator">,</span> """)
      )
    } else {
      val bindingCode = bindings.map(binding =>
                          s"${binding.name.text} = " +
                          s"${generateExpression(binding.value, indent+"  ")}")
      val count = bindingCode.foldLeft(0)((count, v) => count + v.length)
      if(count > 100) {
        writer.write("\n" + indent + "  " + 
          bindingCode.mkString("""<span class="separator">,</span>""" +
                               "\n" + indent + "  ") + "\n" +
          indent)
      } else {
        writer.write(
          bindingCode.mkString("""<span class="separator">,</span> """)
        )
      }
    }
  }

  /**
   * Expression kinds not matched here render as an empty string. "$$" in the interpolator emits a
   * single literal "$" before variable names.
   */
  protected def generateExpression(expr: Expression, indent: String = ""): String = expr match {
    case reference: VariableReference =>
      s"""<span class="varref">$$${reference.text}</span>"""
    case literal: PredicateLiteral =>
      s"""<span class="predicate">`${literal.text}</span>"""
    case SetLiteral(values) => {
      val expressions = values.map(generateExpression(_))
      val count = expressions.foldLeft(0)((count, v) => count + v.length)
      // The threshold counts rendered HTML, so the span markup makes sets wrap sooner than their
      // visible text would suggest.
      if(count > 60) {
        "{\n" + indent + "  " + 
          expressions.mkString("""<span class="separator">,</span>""" + 
                               "\n" + indent + "  ") + "\n" +
          indent + "}"
      } else
        "{" + expressions.mkString("""<span class="separator">,</span> """) + "}"
    }
    case literal: StringTemplate => generateStringTemplate(literal)
    case _ => ""
  }

  /**
   * A template made of one plain text segment is shown by its literal kind, and only strings get
   * quotes and escaping. Any other template is quoted, with variables and predicates interpolated
   * as "$(...)".
   */
  protected def generateStringTemplate(template: StringTemplate): String = {
    if(template.segments.size == 1 && template.segments(0).isInstanceOf[Text]) {
      val text = template.segments(0).asInstanceOf[Text]
      text.kind match {
        case TextLiteralKind.STRING =>
          s"""<span class="string">"${HtmlEscapers.htmlEscaper.escape(text.text)}"</span>"""
        case TextLiteralKind.BOOLEAN =>
          s"""<span class="boolean">${text.text}</span>"""
        case TextLiteralKind.INTEGER =>
          s"""<span class="number">${text.text}</span>"""
      }
    }
    else {
      val list = template.segments.map(part => part match {
        case Text(string) => 
          s"""<span class="string">${HtmlEscapers.htmlEscaper.escape(string)}</span>"""
        case reference: VariableReference =>
          s"""<span class="varref">$$(${reference.text})</span>"""
        case literal: PredicateLiteral =>
          s"""<span class="predicate">$$(`${literal.text})</span>"""
        case _ => ()
      })

      val joined = list.mkString("")
      s"""<span class="string">"</span>$joined<span class="string">"</span>"""
    }
  }

  /**
   * Compositions with no right-hand side unwrap to their single child. Parallel branches are each
   * parenthesized and joined by "||" at indent plus two. For example, a || b renders as "(", then
   * "  a()", then ") || (", then "  b()", then ")". Sequential parts stay at the same indent,
   * separated by ";" lines.
   */
  protected def generateWorkflowExpression(writer: Writer, indent: String, expr: WorkflowExpression, ctx: GenerationContext): Unit = {
    expr match {
      case ParallelComposition(lhs, Nil, _) =>
        generateWorkflowExpression(writer, indent, lhs, ctx)
      case ParallelComposition(lhs, rhs, _) => {
        var first = true
        (lhs :: rhs).foreach(expr => {
          if(first) {
            writer.write(
s"""$indent(\n""")
            first = false
          } else {
            writer.write(
s"""$indent) <span class="keyword">||</span> (""")
            writer.write('\n')
          }
          generateWorkflowExpression(writer, indent+"  ", expr, ctx)
        })
        writer.write(
s"""$indent)\n""")
      }
      case SequentialComposition(lhs, Nil, _) =>
        generateWorkflowExpression(writer, indent, lhs, ctx)
      case SequentialComposition(lhs, rhs, _) => {
        var first = true
        (lhs :: rhs).foreach(expr => {
          if(first) {
            first = false
          } else {
            writer.write(
s"""$indent<span class="keyword">;</span>""")
            writer.write('\n')
          }
          generateWorkflowExpression(writer, indent, expr, ctx)
        })
      }
      // The optional max is shown as "<max=...>" with escaped angle brackets, followed by the
      // variable, its binding and the body indented one level.
      case forall: ForAll => {
        writer.write(
s"""$indent<span class="keyword">forall</span>""")
        forall.max.foreach(max => writer.write(
s"""&lt;max=${generateExpression(max)}&gt;"""))
        writer.write(
s"""(${forall.variable.name.text} <span class="keyword">in</span> """ +
s"""${generateExpression(forall.binding, indent)}) {\n""")
        generateWorkflowExpression(writer, indent + "  ", forall.expr, ctx)
        writer.write(
s"""$indent}\n""")
      }
      // The cleanup section, when present, follows the body after "} with cleanup {", and a single
      // closing brace ends whichever section came last.
      case restartable: Restartable => {
        writer.write(
s"""$indent<span class="keyword">restartable</span> {\n""")
        generateWorkflowExpression(writer, indent + "  ", restartable.body, ctx)
        restartable.cleanup.foreach(cleanup => {
        writer.write(
s"""$indent} <span class="keyword">with cleanup</span> {\n""")
        generateWorkflowExpression(writer, indent + "  ", cleanup, ctx)
        })
        writer.write(
s"""$indent}\n""")
      }
      // Output bindings come before "<~", and the callee links to its declaration. A task callee
      // is recorded under the reference's own unit, which is the page being rendered, so
      // generatePopups on this page emits its modal. ref.decl and ref.unit must both be resolved.
      case ref: ProcessReference => {
        if(ref.outputBindings.isEmpty)
          writer.write(indent)
        else {
          writer.write(s"$indent(")
          generateBindings(writer, indent, ref.outputBindings, true)
          writer.write(""") <span class="keyword"><~</span> """)
        }
        ref.decl.get match {
          case wf: WorkflowDeclaration =>
            writer.write(
s"""<span class="workflow"><a href="${getLink(ref, wf, ctx)}">${ref.name.text}</a></span>(""")
          case task: TaskDeclaration => {
            ctx.referencedTasks.addBinding(ref.unit.get, task)
            writer.write(
s"""<span class="task modal-hook" """ + 
s"""data-target="#${taskNameId(task)}"><a href="${getLink(ref, task, ctx)}">${ref.name.text}</a></span>(""")
          }
          case _ => ""
        }
        if(!ref.inputBindings.isEmpty)
          generateBindings(writer, indent, ref.inputBindings)
        if(!ref.mixedBindings.isEmpty)
          generateBindings(writer, indent, ref.mixedBindings)
        writer.write(")\n")
      }
    }
  }

  /**
   * Writes the instance variables inside brackets, using the same inline or multiline layout as
   * parameters.
   */
  protected def generateInstanceVariables(writer: Writer, indent: String, variables: List[Parameter], ctx: GenerationContext): Unit = {
    writer.write(indent)
    writer.write("""<span class="separator">[</span>""")
    generateParameters(writer, indent, variables)
    writer.write("""<span class="separator">]</span>""")
  }

  /**
   * Wraps a standalone comment in its own block with no id and no title.
   */
  protected def generateCommentBlock(writer: Writer, comment: Comment, ctx: GenerationContext): Unit = {
    openBlock(writer)
    generateComment(writer, comment, ctx)
    closeBlock(writer)
  }

  /**
   * The title is written unless noCommentTitle is set. When every line is blank or starts with
   * optional spaces and "*", the leading " * " is stripped before Markdown conversion. For example
   * " * Hello" and " *" become "Hello" and "". A single line without a star keeps the text
   * unchanged.
   */
  protected def generateComment(writer: Writer, comment: Comment, ctx: GenerationContext, title: Option[String] = None): Unit = {
    if(!ctx.config.noCommentTitle) {
      title.foreach(t => {
        writer.write(
s"""<div class="lb-workflow-comment-title"><span>$t</span></div>""")
        writer.write('\n')
      })
    }

    // test all lines against spec for Markdown comment
    val hasPlainLine = comment.text.linesIterator.exists(line => !line.matches("^[ ]*\\*.*$|^[ ]*$"))

    val text = if(!hasPlainLine) {
      comment.text.linesIterator
        .map(line => line.replaceFirst("^[ ]*\\*[ ]?", ""))
        .mkString("\n")
    } else 
      comment.text

    writer.write(ctx.pegdown.markdownToHtml(text))
  }

  /**
   * "$$" emits a single "$" for jQuery. Popovers are enabled for data-toggle elements, and
   * hovering a modal-hook task name for 700 ms opens the modal named by its data-target.
   */
  protected def generateFooter(writer: Writer): Unit = {
    writer.write(
s"""    <script src="jquery.min.js"></script>
    <script src="jquery.hoverIntent.minified.js"></script>
    <script src="bootstrap.min.js"></script>
    <script type="text/javascript">
    $$(document).ready(function(){
        $$('[data-toggle="popover"]').popover();   
    });
    $$(".modal-hook").hoverIntent({
      over: function () {
        var target = $$(this).attr("data-target");
        $$(target).modal("show");
      },
      interval: 700
    });
    </script>
  </body>
</html>""")
  }

  //-----------------------------------------------------------------------

  protected def getLink(from: Node, to: AST.ProcessDeclaration, ctx: GenerationContext): String = {
    // The Options of both units are compared. In the same unit the link is only the fragment, for
    // example "#12345". Otherwise it is the target page plus the fragment, which requires the
    // target's unit to be defined.
    if(from.unit == to.unit) "#" + hash(to.name.text)
    else ctx.files(to.unit.get) + "#" + hash(to.name.text)
  }

  /**
   * Absolute value of String.hashCode. Int.MinValue stays negative under Math.abs, so such a hash
   * carries a minus sign into ids and file names.
   */
  protected def hash(s: String) = {
    Math.abs(s.hashCode)
  }

  /**
   * Builds Bootstrap popover attributes, inserting title and content verbatim inside double
   * quotes.
   */
  protected def popup(title: String, content: String) =
      """data-toggle="popover" data-placement="right" data-trigger="hover" title="""" + title + 
      """" data-content="""" + content + """""""

  /**
   * The optional id is hashed the same way as the navigation and getLink anchors, so those links
   * land on this block.
   */
  protected def openBlock(writer: Writer, id: Option[String] = None) = {
    writer.write("""          <div class="lb-workflow-block"""")
    id.foreach(id => writer.write(s""" id="${hash(id)}""""))
    writer.write(">\n")
  }

  protected def closeBlock(writer: Writer) = {
    writer.write("          </div>\n")
  }

  /**
   * Opens the preformatted wrapper that every signature and body is written into.
   */
  protected def openCode(writer: Writer) =
    writer.write("""<pre><code class="lb-workflow">""")

  protected def closeCode(writer: Writer) =
    writer.write("""</code></pre>""" + '\n')

  //-----------------------------------------------------------------------

  protected def computeNavigation(unit: CompilationUnit, ctx: GenerationContext): List[Nav] = {
    val nav = new ListBuffer[Nav]

    val workflows = unit.members.collect { case wf: WorkflowDeclaration => wf }
      .sortBy(_.name.text)
      .map(wf => Nav(wf.name.text, Nil, Some("#" + hash(wf.name.text))))
    if(!workflows.isEmpty)
      nav += Nav("Workflows", workflows)

    val tasks = unit.members.collect { case t: TaskDeclaration => t }
      .sortBy(_.name.text)
      .map(t => Nav(t.name.text, Nil, Some("#" + hash(t.name.text))))
    if(!tasks.isEmpty)
      nav += Nav("Tasks", tasks)

    val stdlib = ctx.stdlib
      .sortBy(x => baseFileName(x.path.get))
      .map(x => Nav(baseFileName(x.path.get), Nil, Some(ctx.files(x))))
    nav += Nav("Standard Library", stdlib)

    // Index is listed unless this is the start page. It is followed by every non-stdlib unit other
    // than this one and the start, sorted by path relative to the start's directory, so those
    // units need defined paths.
    var additional = if(unit == ctx.start) Nil else List(Nav("Index", Nil, Some(ctx.files(ctx.start))))
    additional = additional ::: ctx.system.units.diff(ctx.stdlib)
      .filter(_ != unit)
      .filter(_ != ctx.start)
      .sortBy(imp => getRelativePath(imp.path.get, ctx))
      .map(imp => Nav(getRelativePath(imp.path.get, ctx), Nil, Some(ctx.files(imp)))) 
    if(!additional.isEmpty)
      nav += Nav("Additional Resources", additional)

    nav.toList
  }
}
