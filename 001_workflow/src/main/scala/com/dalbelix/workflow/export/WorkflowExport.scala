/*
 * Defines an export interface parameterized by a config type and a Graphviz DOT implementation
 * that draws a task's state machine. ExportMain compiles a small inline workflow, finds and
 * instantiates its main workflow, and writes that task's states and transitions to sm.dot. The
 * exporter appends directly to the config's PrintStream: a digraph header, one line per state, one
 * colored edge per transition, then closing braces. The caller owns the stream and closes it.
 */
package com.dalbelix.workflow.export

import java.io.{PrintStream, FileOutputStream}

import com.dalbelix.workflow.lang._

import scala.concurrent.Future
import scala.io.Source

/**
 * Each operation fails with UnsupportedOperationException unless a subclass overrides it, so an
 * implementation overrides only the targets it supports.
 */
trait WorkflowExport[C] {

  def exportWorkflow(config: C, system: AST.WorkflowSystem): Future[Any] = {
    Future.failed(new UnsupportedOperationException)
  }

  def exportWorkflow(config: C, process: Instance.Process): Future[Any] = {
    Future.failed(new UnsupportedOperationException)
  }

  def exportStateMachine(config: C, task: Instance.Task): Future[Any] = {
    Future.failed(new UnsupportedOperationException)
  }

}

object ExportMain {

  def main(args: Array[String]): Unit = {
    val source =
      """
        |main wf()
        |workflow wf() lb.Log(msg="")
      """.stripMargin
    val out = new PrintStream(new FileOutputStream("sm.dot"))
    // On compile errors, they are printed to stderr and the already-opened file is closed before
    // returning.
    val system = FrontEnd.analyze(FrontEndInput(source = Some(Source.fromString(source)))) match {
      case Right(sys) => sys
      case Left(errors) =>
        CompilationError.printErrors(errors, System.err)
        out.close()
        return
    }
    val instantiator = new WorkflowInstantiator()
    val main = system.findMainWorkflow() match {
      case Right(wf) => wf
      case Left(error) => throw error
    }
    val mainProcess = instantiator.instance(main)
    // The cast assumes the main process is a Task; any other Process type throws
    // ClassCastException here.
    new GraphVizExport().exportStateMachine(GraphVizConfig(out), mainProcess.asInstanceOf[Instance.Task])
    out.close()
  }

}

case class GraphVizConfig(out:PrintStream)

class GraphVizExport extends WorkflowExport[GraphVizConfig] {

  override def exportStateMachine(config: GraphVizConfig, task: Instance.Task): Future[Any] = {
    val indent = "    "
    val out = config.out
    out.append("digraph G {\n")
    out.append(indent).append("rankdir=LR").append("\n")
    out.append(indent).append("label=<" + task.info.description + ">\n")
    out.append(indent).append("labelloc=\"t\"\n")
    out.append(indent).append("labeljust=\"l\"\n")
    // A subgraph named after the description opens inside the digraph; the final "}}" closes both.
    out.append(s"""subgraph "${task.info.description}" {\n""")

    for (state <- task.sm.states) {
      out.append(indent).append(generate(state)).append("\n")
    }

    for (transition <- task.sm.transitions) {
      out.append(indent).append(transition.source.localName).append(" -> ")
        .append(transition.target.localName).append(generateActionLabel(transition.action))
      out.append("\n")
    }

    out.append("}}\n")
    out.flush()
    // Writing is synchronous, so the Future is already completed.
    Future.successful(Unit)
  }

  /**
   * Builds the edge attributes, e.g. an input action with id go yields [label="! go" color=blue
   * fontcolor=blue].
   */
  def generateActionLabel(action: Instance.Action): String = {
    val input = if (action.input) "! " else ""
    val agent = if (action.markerPredicate.endsWith("consoleAction")) "console:" else ""
    // Checks run in order, so a fail action stays red even when it is also an input or console
    // action.
    val decoration = if (action.id == "fail") {
      " color=red fontcolor=red"
    } else if (action.input) {
      " color=blue fontcolor=blue"
    } else if (agent == "console:") {
      " color=forestgreen fontcolor=forestgreen"
    } else if (action.id == "startup") {
      " color=gold fontcolor=gold"
    } else {
      ""
    }
    s""" [label="$input$agent${action.id}"$decoration]"""
  }

  /**
   * INIT, END and ABORTED become small filled black markers labeled outside; any other state is
   * emitted by bare name.
   */
  def generate(state: Instance.State): String = {
    state.localName match {
      case "INIT" => "INIT [fillcolor=black style=filled height=0.24 width=0.24 fixedsize=true label=\"\" xlabel=\"INIT\" shape=circle]"
      case "END" => "END [fillcolor=black style=filled height=0.24 width=0.24 fixedsize=true label=\"\" xlabel=\"END\" shape=doublecircle]"
      case "ABORTED" => "ABORTED [fillcolor=black style=filled height=0.24 width=0.24 fixedsize=true label=\"\" xlabel=\"ABORTED\" shape=doublecircle]"
      case generic => generic
    }
  }
}
