/*
 * Defines an intermediate representation of workflows: data values (literals, string templates,
 * variable references), variable declarations, process nodes (task, synchronizer, seq, parallel,
 * forall, restartable) and state machines built from actions, states and transitions. Every node
 * prints itself as indented text, and toString captures that output as a string.
 * StringTemplate.evaluate simplifies a template by resolving variables bound to literals and
 * merging neighbouring literals. accept walks a node tree depth-first, calling a pre-visitor
 * before the children and a post-visitor after them. Process variable declarations and start
 * parameters are mutable fields set after construction, and Seq.inline and Parallel.inline copy
 * them onto the node they build.
 */
package com.dalbelix.workflow.lang

import java.io.{PrintStream, ByteArrayOutputStream}
import java.net.URI
import org.apache.commons.io.FilenameUtils
import com.dalbelix.workflow.lang
import scala.collection.mutable.ListBuffer
import lang.AST.{VariableCardinality, Context}

object Instance {

  /**
   * A node in the intermediate representation.
   */
  sealed trait Node {

    /**
     * Prints the IR in a human-readable form.
     */
    def print(stream: PrintStream = System.out, indent: String = ""): Unit

    /**
     * Runs print with an empty indent into an in-memory buffer. The stream encodes with the
     * platform default charset, and the buffer decodes with it too.
     */
    override def toString: String = {
      val string = new ByteArrayOutputStream
      val stream = new PrintStream(string)
      print(stream, "")
      string.toString
    }
  }

  /**
   * A data value, which can be stored in one of two variable cardinalities (scalar or set)
   */
  sealed trait Data extends Node

  case class PredicateLiteral(name: String, cardinality: Cardinality.Cardinality) extends Data {
    /**
     * Only a backtick and the name are printed. The cardinality does not appear in the output.
     */
    def print(s: PrintStream, indent: String) = {
      s.print("`")
      s.print(name)
    }
  }

  object Cardinality extends Enumeration {
    type Cardinality = Value

    val SCALAR: Cardinality =    Value
    val SET:    Cardinality =    Value

    /**
     * Only VariableCardinality.SET maps to SET. Any other AST cardinality becomes SCALAR.
     */
    def fromVariableCardinality(cardinality: VariableCardinality.VariableCardinality) =
      if (cardinality == VariableCardinality.SET) SET else SCALAR
  }

  case class SetLiteral(elements: List[Data]) extends Data {
    /**
     * Elements are rendered through mkString, which calls their toString. Each element is
     * therefore printed with an empty indent, one per line, with commas between them. The closing
     * brace sits at the deeper indent.
     */
    def print(s: PrintStream, indent: String) {
      val nextIndent = indent + "  "

      s.print("{\n")
      s.print(nextIndent)
      s.print(elements.mkString(",\n" + nextIndent))
      s.print("\n")
      s.print(nextIndent)
      s.print("}")
    }
  }

  /**
   * context sits in a second parameter list, so it is left out of equals, hashCode and the
   * extractor. Two literals with the same value but different contexts are equal.
   */
  case class StringLiteral(value: String)(val context: Context) extends Data {
    def print(s: PrintStream, indent: String) {
      s.print('"')
      // The value is printed between quotes as is, with no escaping.
      s.print(value)
      s.print('"')
    }
  }

  case class StringTemplate(segments: List[Data])(val context: Context) extends Data {

    /**
     * Computed once, on first use. Example: segments ["a", ref x, ref y], where x is bound to the
     * literal "b" and y has no value, fold to ["ab", ref y]. That list has two entries, so the
     * result is a StringTemplate. If y were also bound to "c", the fold gives ["abc"] and the
     * result is StringLiteral("abc").
     */
    lazy val evaluate: Data = {
      val simplified =
        // An empty template evaluates to an empty string literal that carries this template's
        // context.
        if (segments.isEmpty)
          List(StringLiteral("")(context))
        else
          // Nested templates are spliced in first, so the fold only sees non-template segments at
          // the top level.
          flatten(segments).foldLeft(List(): List[Data])((list, seg) => {
            seg match {
              case literal: StringLiteral => appendStringLiteral(list, literal)

              case ref: VariableRef =>
                // A variable bound to a template is evaluated recursively. If that does not reduce
                // to a single literal, the reference is kept, not the template's segments.
                ref.decl.value match {
                  case Some(template: StringTemplate) =>
                    template.evaluate match {
                      case literal: StringLiteral => appendStringLiteral(list, literal)
                      case _ => list :+ ref
                    }

                  case Some(literal: StringLiteral) => appendStringLiteral(list, literal)

                  case _ => list :+ ref
                }

              case _ => list :+ seg
            }
          })

      // Only a lone literal collapses. A lone variable reference stays wrapped in a new template.
      if (simplified.length == 1 && simplified.last.isInstanceOf[StringLiteral]) {
        simplified.last
      }
      else {
        StringTemplate(simplified)(context)
      }
    }

    // Merges the literal into a trailing string literal, if there is one
    private def appendStringLiteral(list: List[Data], literal: StringLiteral): List[Data] = {
      if (list.length > 0) {
        list.last match {
          // The merged literal keeps the earlier literal's context.
          case last: StringLiteral => list.init :+ StringLiteral(last.value + literal.value)(last.context)
          case _ => list :+ literal
        }
      }
      else {
        list :+ literal
      }
    }

    /**
     * Prints the evaluated form. The remaining segments are joined with " + " through their
     * toString, so the indent is not passed down.
     */
    def print(s: PrintStream, indent: String) = evaluate match {
      case StringTemplate(segments) => {
        s.print(segments.mkString(" + "))
      }

      case other => other.print(s, indent)
    }

    /**
     * Concatenates only the literal segments in the unevaluated segment list and drops references
     * and nested templates. For example, ["a", ref x, "b"] gives "ab".
     */
    def toSimplifiedString(): String = {
      segments.foldLeft(new StringBuilder) { (builder, segment) =>
        segment match {
          case StringLiteral(value) => builder.append(value)
          case _ => builder
        }
      }.toString
    }

  }

  case class VariableRef(decl: VariableDecl) extends Data {
    def qualifiedName : String = decl.qualifiedName
    def name = decl.name
    /**
     * A reference prints as the qualified name of its declaration.
     */
    def print(s: PrintStream, indent: String) = s.print(decl.qualifiedName)
  }

  /**
   * Equality covers scope, name, value and cardinality. printVarDecls relies on it when it checks
   * membership in startParameters.
   */
  case class VariableDecl(scope: String,
                          name: java.lang.String,
                          value: Option[Data] = None,
                          cardinality: Cardinality.Cardinality = Cardinality.SCALAR) extends Node {

    /**
     * For example, scope "t1" and name "x" give "t1:x".
     */
    def qualifiedName:String = scope + ":" + name

    /**
     * The cardinality is not printed. The value follows " = " only when one is present.
     */
    def print(s: PrintStream, indent: String) {
      s.print(qualifiedName)
      value match {
        case Some(v) =>
          s.print(" = ")
          v.print(s, indent)

        case None =>
      }
    }
  }

  sealed trait Element extends Node

  sealed trait Action extends Element {
    def id: String
    def input: Boolean

    def markerPredicate: String

    /**
     * Actions print nothing, so they never appear in the text form of a workflow.
     */
    override def print(s: PrintStream, indent: String) {}
  }

  case class Console(id: String, input: Boolean) extends Action {
    def markerPredicate = "lb:workflow:schema:consoleAction"
  }

  case class Driver(id: String, input: Boolean) extends Action {
    def markerPredicate = "lb:workflow:schema:driverAction"
  }

  case class InternalAction(id: String) extends Action {
    def markerPredicate = "lb:workflow:schema:internalAction"
    /**
     * Internal actions never accept input.
     */
    def input = false
  }

  sealed trait Process extends Element {
    def info: ProcessInfo
    def data: Map[String, Data]

    def id = info.id

    def description = info.description
    def workflow = info.sourceRef.workflow

    /**
     * These are declared in the body, not the constructor, so they are not part of equality. A
     * case-class copy or a newly built node starts them at Nil, and callers must assign them after
     * construction.
     */
    var vardecls: List[VariableDecl] = Nil
    var startParameters: List[VariableDecl] = Nil

    protected def printVarDecls(s: PrintStream, indent: String) {
      val nextIndent = indent + "  "
      // Prints nothing when there are no declarations. Otherwise each declaration goes on its own
      // line at the deeper indent, starting parameters are tagged " (start)", and the closing
      // bracket goes at the given indent.
      if (!vardecls.isEmpty) {
        s.print(" [")
        vardecls.foreach(decl => {
          s.print('\n')
          s.print(nextIndent)
          decl.print(s, nextIndent)
          if (startParameters.contains(decl)) {
            s.print(" (start)")
          }
        })
        s.print('\n')
        s.print(indent)
        s.print("]")
      }
    }
  }

  case class ProcessInfo(id: String, description: String, sourceRef:ProcessSourceReference) extends Node {
    /**
     * Prints a leading space, the quoted id and the source reference in parentheses. The
     * description is not printed.
     */
    def print(s: PrintStream, indent: String) {
      s.print(" \"")
      s.print(id)
      s.print("\" (")
      sourceRef.print(s, indent)
      s.print(")")
    }
  }

  /**
   * Only workflow is compared for equality. Path, line, column and ancestors sit in the second
   * parameter list.
   */
  case class ProcessSourceReference(workflow: String)(val path: URI, val line: Int, val column: Int, val ancestors: String) extends Node {

    def description(): String = ancestors + " (" + FilenameUtils.getName(path.toString) + ", line " + line + ")"

    def print(s: PrintStream, indent: String) {
      s.print(path)
      s.print(" (line ")
      s.print(line)
      s.print(", pos ")
      s.print(column)
      s.print(", workflow ")
      s.print(workflow)
      s.print(") with ancestors '")
      s.print(ancestors)
      s.print("'")
    }
  }

  /**
   * messageType is outside equality. The printed form is the id, followed by "?" when the
   * parameter is optional.
   */
  case class Parameter(id: String, optional: Boolean)(val messageType: Option[String]) extends Node {
    def print(s: PrintStream, indent: String) {
      s.print(indent)
      s.print(id)
      if (optional)
        s.print("?")
    }
  }

  case class Task(info: ProcessInfo,
                  data: Map[String, Data],
                  inputParams:List[Parameter],
                  outputParams: List[Parameter],
                  sm: StateMachine)(val context: Context) extends Process {

    def print(s: PrintStream, indent: String) {
      val nextIndent = indent + "  "

      s.print(indent)
      s.print("task")

      info.print(s, indent)
      printVarDecls(s, indent)

      s.print(" {")

      // Entries print in the map's iteration order, one per line, as key => value.
      data.foreach({case (key, data) =>
        s.print('\n')
        s.print(nextIndent)
        s.print(key)
        s.print(" => ")
        data.print(s, nextIndent)
      })
      s.print('\n')

      s.print(nextIndent)
      s.print("INPUTS => ")
      // Parameters are rendered through toString, for example "a, b?". The state machine is not
      // printed.
      s.print(inputParams.mkString(", "))
      s.print("\n")

      s.print(nextIndent)
      s.print("OUTPUTS => ")
      s.print(outputParams.mkString(", "))
      s.print("\n")

      s.print(indent)
      s.print("}\n")
    }
  }

  case class Synchronizer(info: ProcessInfo) extends Process {
    /**
     * An empty Map[String, Nothing] satisfies Map[String, Data] because Map is covariant in its
     * value type.
     */
    def data = Map.empty[String, Nothing]

    def print(s: PrintStream, indent: String) {
      s.print(indent)
      s.print("synchronizer")

      info.print(s, indent)
      // The deeper indent is passed, so the closing bracket of the declarations lands two spaces
      // in.
      printVarDecls(s, indent + "  ")
      s.print('\n')
    }
  }

  case class Seq(info: ProcessInfo, processes: List[Process]) extends Process {
    /**
     * This returns this unchanged when no child is a Seq. Otherwise it flattens exactly one level:
     * the processes of direct Seq children are spliced in place. A fresh Seq starts with no
     * vardecls, so this Seq's own vardecls and start parameters are carried over, and the
     * children's vardecls are gathered after them as they are spliced.
     */
    def inline() : Seq = {
      // Example: Seq(a, Seq(b, Seq(c)), d) becomes Seq(a, b, Seq(c), d). The innermost Seq stays
      // nested.
      if(processes.find(p => p.isInstanceOf[Seq]) == None) {
        this
      }
      else {
        val decls = new ListBuffer[VariableDecl]() ++= vardecls
        val ret = Seq(info, processes.flatMap {
          case s: Seq => {
            decls ++= s.vardecls
            s.processes
          }

          case head => List(head)
        })

        ret.vardecls = decls.toList
        ret.startParameters = startParameters

        ret
      }
    }

    /**
     * Replaces the info description with the children's descriptions joined by " ; ", applied
     * recursively through nested processes.
     */
    override def description = processes.map(p => p.description).mkString(" ; ")

    def data = Map.empty[String, Nothing]

    def print(s: PrintStream, indent: scala.Predef.String) {
      val nextIndent = indent + "  "

      s.print(indent)
      s.print("seq")

      info.print(s, indent)
      printVarDecls(s, nextIndent)

      s.print(" (\n")

      // A ";" line is printed before every child except the first.
      var first = true
      processes.foreach(p => {
        if (!first) {
          s.print(nextIndent)
          s.print(";\n")
        }
        first = false

        p.print(s, nextIndent)
      })

      s.print(indent)
      s.print(")\n")
    }
  }

  case class Parallel(info: ProcessInfo, processes: List[Process]) extends Process {
    /**
     * This mirrors Seq.inline: one level of nested Parallel children is spliced in, and this
     * Parallel's own vardecls and start parameters and the children's vardecls are carried over.
     */
    def inline() : Parallel = {
      // Example: Parallel(a, Parallel(b, c)) becomes Parallel(a, b, c).
      if(processes.find(p => p.isInstanceOf[Parallel]) == None) {
        this
      }
      else {
        val decls = new ListBuffer[VariableDecl]() ++= vardecls
        val ret = Parallel(info, processes.flatMap {
                                           case par: Parallel =>
                                             decls ++= par.vardecls
                                             par.processes

                                           case head => List(head)
                                         }
                                      )

        ret.vardecls = decls.toList
        ret.startParameters = startParameters

        ret
      }
    }

    /**
     * Joins the children's descriptions with " || " instead of using the info description.
     */
    override def description = processes.map(p => p.description).mkString(" || ")

    def data = Map.empty[String, Nothing]

    def print(s: PrintStream, indent: scala.Predef.String) = {
      val nextIndent = indent + "  "

      s.print(indent)
      s.print("par")

      info.print(s, indent)
      printVarDecls(s, nextIndent)

      s.print(" (\n")

      var first = true
      processes.foreach(p => {
        if (!first) {
          s.print(nextIndent)
          s.print("||\n")
        }
        first = false

        p.print(s, nextIndent)
      })

      s.print(indent)
      s.print(")\n")
    }
  }

  case class ForAll(info: ProcessInfo, process: Process, param: VariableRef, max: Option[VariableRef] = None) extends Process {

    def data = Map.empty[String, Nothing]

    /**
     * Option.get throws NoSuchElementException when the parameter's declaration has no value.
     */
    def binding = param.decl.value.get

    def print(s: PrintStream, indent: scala.Predef.String) {
      val nextIndent = indent + "  "

      s.print(indent)
      s.print("forall ")
      info.print(s, indent)
      printVarDecls(s, nextIndent)

      // The limit is printed as "<max = ref>" only when one is given.
      max match {
        case Some(ref) =>
          s.print("<max = ")
          ref.print(s, nextIndent)
          s.print(">")

        case None => ()
      }

      s.print(" [")
      param.print(s, nextIndent)
      s.print("] (\n")
      process.print(s, nextIndent)
      s.print(indent)
      s.print(")\n")
    }
  }

  /**
   * Safe restartable block, with optional cleanup phase
   */
  case class Restartable(info: ProcessInfo, body: Process, cleanup: Option[Process]) extends Process {

    def data = Map.empty[String, Nothing]

    /**
     * Generates the process invocations for the "enables" relationship between
     * the body and the cleanup process.
     */
    def generateEnables() = {
      // With a cleanup, returns a new Seq whose id is this id plus "_enables", whose description
      // is "restart", and which shares this source reference. It runs the cleanup first and then
      // this restartable, and starts with empty vardecls. Without a cleanup it returns this, so
      // the result is typed only as a common Process supertype.
      cleanup match {
        case Some(p) =>
          Seq(ProcessInfo(info.id + "_enables", "restart", info.sourceRef),
            List(p, this))
        case None => this
      }
    }

    def print(s: PrintStream, indent: scala.Predef.String) {
      val nextIndent = indent + "  "

      s.print(indent)
      s.print("restartable ")
      info.print(s, indent)
      s.print(" { \n")

      body.print(s, nextIndent)

      cleanup match {
        case Some(p) =>
          s.print(indent)
          s.print("} with cleanup {\n")
          p.print(s, nextIndent)

        case None =>
      }

      s.print(indent)
      s.print("}\n")
    }
  }

  case class StateMachine(id: String, init: State, transitions: List[Transition]) extends Node {

    /**
     * Both sets are derived lazily from the transitions, with duplicates removed by case-class
     * equality. init is included in states only if some transition uses it as a source or target.
     */
    lazy val actions = transitions.map(t => t.action).toSet

    lazy val states = transitions.flatMap(t => List(t.source, t.target)).toSet

    def print(s: PrintStream, indent: scala.Predef.String) {}
  }

  sealed trait State extends Element {
    def id: String
    def localName: String

    override def print(s: PrintStream, indent: String) {}
  }

  case class Choice(id: String, localName: String) extends State

  case class Transition(source: State, action: Action, target: State) extends Element {
    def print(s: PrintStream, indent: scala.Predef.String) {}
  }

  case object End extends State {
    /**
     * End and Aborted use fixed ids that match their local names.
     */
    def id = "END"
    def localName = "END"
  }

  case object Aborted extends State {
    def id = "ABORTED"
    def localName = "ABORTED"
  }

  // Replaces nested templates by their segments
  private def flatten(list: List[Data]): List[Data] = {
    // Recursively splices the segments of nested templates. For example, [a, T([b, T([c])]), d]
    // becomes [a, b, c, d].
    list match {
      case Nil => Nil
      case StringTemplate(segments) :: tail => flatten(segments) ::: flatten(tail)
      case head :: tail => head :: flatten(tail)
    }
  }

  /**
   * visitor runs before a node's children and post runs after them. v is the partially applied
   * recursion used for each child. Child order for a Task is info, inputs, outputs and then the
   * state machine. Task data values and state machine transitions are not visited.
   */
  def accept(visitor: Node => Unit, post: Node => Unit = EmptyVisitor)(node: Node) {
    val v = accept(visitor, post) _

    visitor(node)
    node match {
      case Task(info, data, ips, ops, sm) =>
        v(info)
        iterate(v, ips)
        iterate(v, ops)
        v(sm)

      case Seq(info, processes) =>
        v(info)
        iterate(v, processes)

      case Parallel(info, processes) =>
        v(info)
        iterate(v, processes)

      case ForAll(info, process, param, max) =>
        v(info)
        v(process)
        v(param)
        max.foreach(v(_))

      case Restartable(info, body, cleanup) =>
        v(info)
        v(body)
        cleanup.foreach(v(_))

      case Synchronizer(info) =>
        v(info)

      // Leaf nodes, and any node not matched above, have no children to visit.
      case _ =>
    }
    post(node)
  }

  object EmptyVisitor extends ((Node) => Unit) {
    /**
     * The default post-visitor, which does nothing.
     */
    def apply(n: Node) {}
  }

  def iterate(accept: Node => Unit,
              nodes: List[Node]):Unit = {
    nodes.foreach(accept)
  }

  def iterate(accept: Node => Unit,
              nodes: Option[List[Node]]):Unit = {
    // None visits nothing; Some visits each node in list order.
    nodes.foreach(_.foreach(accept))
  }
}
