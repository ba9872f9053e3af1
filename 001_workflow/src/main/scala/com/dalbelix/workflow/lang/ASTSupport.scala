/*
 * Helpers over the workflow AST: they print a tree as indented text, gather imports,
 * synchronizers, tasks and workflows, list the variable names in scope at a node, and set
 * child-to-parent links. Visitor.accept drives most traversals, taking a visitor for each node
 * and, in simplePrint, a second one run on leaving it. simplePrint's two visitors share an indent
 * counter. The scope lookup reads parent fields, the same ones SetParent writes, so those links
 * must be set before it gives useful results.
 */
package com.dalbelix.workflow.lang

import scala.collection.mutable.ListBuffer

import java.io.ByteArrayOutputStream
import java.io.PrintStream

object ASTSupport {
  import AST._

  /**
   * Prints into an in-memory buffer through simplePrint and returns the text, decoded with the
   * platform default charset.
   */
  def toSimplePrint(node: Node) = {
    val bytes = new ByteArrayOutputStream()
    simplePrint(new PrintStream(bytes), node)
    bytes.toString()
  }

  /**
   * Writes one line per node, two spaces per depth: the first visitor prints the indent, class
   * name and a suffix, then deepens the indent, and the second visitor undoes that after the
   * children. For example, Text("abc") at depth 2 prints "    Text: 'abc'".
   */
  def simplePrint(out: PrintStream, node: Node): Unit = {
    var indent = 0

    Visitor.accept(new Visitor {
      def apply(n: Node) {
        n match {
          case c:Context =>

          // These print only the indent; the second match ends the line with the quoted id or "!",
          // and OptionalParameter gives an indented empty line.
          case _:Identifier | OptionalParameter | InputAction =>
            out.print("  " * indent)

          case n => {
            out.print("  " * indent)
            out.print(n.getClass.getSimpleName)
          }
        }

        n match {
          case lit:PredicateLiteral  => out.println()
          case ref:VariableReference => out.println()
          case Text(text)  => out.println(": '" + text + "'")
          case st:StringTemplate => out.println()
          case InputAction    => out.println("!")
          case Identifier(id,c) => out.println("'" + id + "'")
          case Comment(text) => out.println(": '" + text + "'")

          // A Context printed nothing above either, so it leaves no line at all.
          case ctx:Context =>

          case _ => out.println()
        }

        // Runs for every node, Context included, so a Context's children still sit one level
        // deeper.
        indent = indent + 1
      }
    }, new Visitor {
      def apply(n: Node) {
        indent = indent - 1
      }
    })(node)
  }

  /**
   * Gathers every Import the traversal reaches from the unit, in visit order.
   */
  def collectImports(unit: CompilationUnit): List[Import] = {
    val list = new ListBuffer[Import]()

    Visitor.accept(new Visitor {
      def apply(n: Node) {
        n match {
          case x:Import => list += x
          case _ =>
        }
      }
    })(unit)

    list.toList
  }

  /**
   * Same traversal as collectImports, keeping Synchronizer nodes.
   */
  def collectSynchronizers(unit: CompilationUnit): List[Synchronizer] = {
    val list = new ListBuffer[Synchronizer]()

    Visitor.accept(new Visitor {
      def apply(n: Node) {
        n match {
          case x:Synchronizer => list += x
          case _ =>
        }
      }
    })(unit)

    list.toList
  }

  /**
   * Keeps the unit order of the system, with each unit's tasks in member order.
   */
  def collectTasks(system: WorkflowSystem): List[TaskDeclaration] =
    system.units.flatMap(collectTasks(_))

  /**
   * Checks only the unit's direct members, with no traversal, unlike the Import and Synchronizer
   * collectors.
   */
  def collectTasks(unit: CompilationUnit): List[TaskDeclaration] =
    unit.members.flatten {
      case x:TaskDeclaration => Some(x)
      case _ => None
    }

  def collectWorkflows(unit: CompilationUnit): List[WorkflowDeclaration] = 
    unit.members.flatten {
      case x:WorkflowDeclaration => Some(x)
      case _ => None
    }

  // Scoping
  def collectAncestorDeclaredVariables(node: Node): List[String] = {
    // Starts at the node itself and follows parent links until one is None, adding the variable
    // names of each VariableHolder and the name of each VariableDeclaration. Nearer scopes come
    // first and duplicates are kept.
    val list = new ListBuffer[String]()
    var current: Option[Node] = Some(node)

    while (current.isDefined) {
      current.get match {
        case vh:VariableHolder => {
          list ++= (vh.variables.map(_.name.text))
        }

        case vd:VariableDeclaration => {
          list += vd.name.text
        }

        case _ =>
      }

      current = current.get.parent
    }

    list.toList
  }

  /**
   * Points the parent of each direct child, and of the node's Context, at the node. It does not
   * recurse, so it must be applied to every node for a whole tree to be linked. A node type with
   * no case here throws MatchError.
   */
  object SetParent extends Visitor {
    def apply(n: Node) {
      val me = Some(n)
      n match {
        case WorkflowSystem(units,_,_) => units.foreach(_.parent = me)

        case CompilationUnit(members) =>
          members.foreach(_.parent = me)

        case WorkflowDeclaration(
              name,input,output,instance,expression,context) =>
          name.parent = me
          // Optional lists are linked only when present.
          if (input.isDefined) input.get.foreach(_.parent = me)
          if (output.isDefined) output.get.foreach(_.parent = me)
          if (instance.isDefined) instance.get.foreach(_.parent = me)
          expression.parent = me
          context.parent = me

        case TaskDeclaration(
              name,input,output,extension,statements,context) =>
          name.parent = me
          if (input.isDefined) input.get.foreach(_.parent = me)
          if (output.isDefined) output.get.foreach(_.parent = me)
          if (extension.isDefined) extension.get.parent = me
          statements.foreach(_.parent = me)
          context.parent = me

        case Synchronizer(name,formals,context) =>
          name.parent = me
          formals.foreach(_.parent = me)
          context.parent = me

        case Import(file,context) =>
          file.parent = me
          context.parent = me

        case Parameter(name,decoration,default,context) =>
          name.parent = me
          decoration.foreach(_.parent = me)
          if (default.isDefined) default.get.parent = me
          context.parent = me

        case ParamBinding(name,value,context) =>
          name.parent = me
          value.parent = me
          context.parent = me

        case ParallelComposition(lhs,rhs,context) =>
          lhs.parent = me
          rhs.foreach(_.parent = me)
          context.parent = me

        case SequentialComposition(lhs,rhs,context) =>
          lhs.parent = me
          rhs.foreach(_.parent = me)
          context.parent = me

        case ForAll(variable,binding,expr,_,instance,context) =>
          variable.parent = me
          if (instance.isDefined) instance.get.foreach(_.parent = me)
          binding.parent = me
          expr.parent = me
          context.parent = me

        case Restartable(body,cleanup,instance,context) =>
          if (instance.isDefined) instance.get.foreach(_.parent = me)
          body.parent = me
          if (cleanup.isDefined) cleanup.get.parent = me
          context.parent = me

        // Bindings come from the reference itself, not from a pattern field.
        case ref @ ProcessReference(name,_,_,_,context) =>
          name.parent = me
          ref.bindings.foreach(_.parent = me)
          context.parent = me

        case Transition(
              sourceState,_,actionType,action,targetState,context) =>
          sourceState.parent = me
          if (actionType.isDefined) actionType.get.parent = me
          action.parent = me
          targetState.parent = me
          context.parent = me

        // These markers have no children to link.
        case InputAction =>
        case OptionalParameter =>
        case SetParameter =>
        case VarArgs =>

        case ParameterMessageType(name) => name.parent = me

        case StringTemplate(segments,context) =>
          segments.foreach(_.parent = me)
          context.parent = me

        case SetLiteral(values) => values.foreach(_.parent = me)

        case PredicateLiteral(name) => name.parent = me

        case VariableReference(reference) => reference.parent = me

        case JSONObject(value) =>

        case Text(text) =>

        // Only the Context is linked; the text is a plain value.
        case Identifier(text,context) => context.parent = me

        case Comment(text) =>
        case Context(from,to) =>
      }
    }
  }
}
