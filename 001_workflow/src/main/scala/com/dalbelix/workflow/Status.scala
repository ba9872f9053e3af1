/*
 * Queries a workflow status service and prints what it returns, or loads a saved response from a
 * file and reports on it. status turns the command-line config into a StatusService request
 * through retrieveStatus, posts it, and prints the response as counts, text format, JSON, a Swing
 * view, name lists or process trees. info merges a text-format or JSON file into a Response and
 * can rank the longest tasks, measure tree depth, tally process types, open the view or print the
 * same trees. Trees come from processInstance handing each start process to prettyPrint, which
 * resolves child refs through an id-to-process map. All timestamps are parsed with the single
 * shared format below.
 */
package com.dalbelix.workflow

import scala.collection.mutable.HashMap
import scala.collection.JavaConversions._

import java.io.FileReader
import java.io.FileInputStream
import java.text.SimpleDateFormat

import com.dalbelix.workflow.status.StatusService

import com.dalbelix.workflow.status.StatusService.WorkflowInstance
import com.dalbelix.workflow.status.StatusService.Workflow
import com.dalbelix.workflow.status.StatusService.ProcessInstance
import com.dalbelix.workflow.ui.{Swing => WorkflowSwing}

import com.google.protobuf.TextFormat;
import com.googlecode.protobuf.format.JsonFormat

object Status {
  import Main.{Status => StatusConfig, Info}

  /**
   * Flags are tested in this order and the first one set wins, so count overrides raw, json and
   * ui; with none set, what gets printed depends on whether the response carries states, then
   * workflow names, and otherwise on the instance trees.
   */
  def status(status: StatusConfig) = {
    val resp = getStatus(status)

    // Prints one number per workflow instance, in response order and unsorted.
    if (status.count) {
      for {
        w <- resp.getWorkflowList
        i <- w.getInstanceList
      } println(i.getCount)
    } else if (status.raw) {
      println(TextFormat.printToString(resp))
    } else if (status.json) {
      println(new JsonFormat().printToString(resp))
    } else if (status.ui) {
      startUI(resp, Some(status))
    } else if (resp.getStateCount > 0) {
      println("Possible states:")
      for (state <- resp.getStateList.sorted) {
        println(s"  $state")
      }
    } else if (resp.getWorkflowNameCount > 0) {
      println("Installed workflows:")
      for (workflow <- resp.getWorkflowNameList.sorted) {
        println(s"  $workflow")
      }
    } else {
      for {
        workflow <- resp.getWorkflowList.sortBy(_.getName())
        instance <- workflow.getInstanceList.sortBy(_.getTimestamp)
      } {
          processInstance(
            workflow, instance, status.failedRestartables, status.showEmptyInstances, defaultPrettyPrint)
      }
    }
  }

  /**
   * Reads a saved response instead of calling the service; the default tree branch passes false
   * for both failedRestartables and showEmptyInstances, so empty instances are skipped.
   */
  def info(info: Info) {
    val builder = StatusService.Response.newBuilder

    // A set raw path wins over json, matching getFilename, so both the parser and the file name
    // follow the same option; the finally blocks close the file even when merging throws.
    if (info.raw != null) {
      val reader = new FileReader(info.getFilename)
      try TextFormat.merge(reader, builder) finally reader.close()
    } else {
      val in = new FileInputStream(info.getFilename)
      try new JsonFormat().merge(in, builder) finally in.close()
    }

    val resp = builder.build

    if (info.hasOrdering) {
      for {
        workflow <- resp.getWorkflowList
        workflowInstance <- workflow.getInstanceList
      } {
        println(
          s"Workflow rooted at ${workflowInstance.getRootId} " +
          s"has ${workflowInstance.getCount} processes.")

        // Only tasks with both timestamps are ranked, longest first, then cut to N. Example:
        // longestExecutionTasks = 2 with execution durations 5s, none and 9s prints the 9s task as
        // Task 1 and the 5s one as Task 2, while the task without matching history sorts last and
        // is dropped.
        val tasks = workflowInstance.getProcessList
          .filter(_.getType == "task")
          .filter(_.hasTerminatesTimestamp)
          .filter(_.hasBeginsTimestamp)
          .sorted(info.getOrdering)
          .take(info.getOrderingSize)
          .toSeq.zipWithIndex

          tasks foreach {
            case (node, i) =>
              println(s"Task ${i+1}")
              // Prints the Date parsed back from the begin timestamp, then the node's fields with
              // empty prefixes.
              println(format.parse(node.getBeginsTimestamp))
              printNodeData(node)
              println
          }
      }
   } else if (info.depth) {
      for {
        workflow <- resp.getWorkflowList
        workflowInstance <- workflow.getInstanceList
      } {
        // A fresh Depth per instance keeps depths from one instance out of the next.
        val depth = new Depth

        traverse(workflowInstance, depth)

        println(s"Workflow ${workflow.getName} has depth ${depth.maxDepth}.")
      }
    } else if (info.types) {
      for {
        workflow <- resp.getWorkflowList
        workflowInstance <- workflow.getInstanceList
      } {
        val types = new Types

        traverse(workflowInstance, types)

        println(s"Workflow has ${types.total} processes.")
        // Counts sort in descending order, and %7s right-aligns each count in seven columns.
        for { x <- types.types.toSeq.sortBy(x => -x._2) } {
          println(f"${x._2}%7s => ${x._1}")
        }
      }
    } else if (info.ui) {
      startUI(resp, None)
    } else {
      for {
        workflow <- resp.getWorkflowList.sortBy(_.getName())
        instance <- workflow.getInstanceList.sortBy(_.getTimestamp)
      } {
          processInstance(workflow, instance, false, false, defaultPrettyPrint)
      }
    }
  }

  def startUI(
    resp: StatusService.Response,
    status: Option[Main.Status]) = {
    new WorkflowSwing(resp, status).start()
  }

  /**
   * Each helper checks longestTasks, then longestExecutionTasks, then longestNonExecutionTasks, so
   * the measure and the size always come from the same option; getOrdering and getOrderingSize are
   * only called after hasOrdering is true.
   */
  implicit class ExtraInfo(info: Info) {
    def getFilename(): String = {
      if (info.raw != null) info.raw else info.json
    }

    def hasOrdering(): Boolean =
      info.longestTasks != null ||
      info.longestExecutionTasks != null ||
      info.longestNonExecutionTasks != null

    def getOrdering(): ProcessDurationOrder = {
      if (info.longestTasks != null) {
        new ProcessDurationOrder(_.duration)
      } else if (info.longestExecutionTasks != null) {
        new ProcessDurationOrder(_.executionDuration)
      } else {
        new ProcessDurationOrder(_.nonExecutionDuration)
      }
    }

    def getOrderingSize(): Integer = {
      if (info.longestTasks != null) {
        info.longestTasks
      } else if (info.longestExecutionTasks != null) {
        info.longestExecutionTasks
      } else {
        info.longestNonExecutionTasks
      }
    }
  }

  /**
   * Sorts longest first: o2 is compared against o1. A process with no value for f counts as
   * shorter than any process with one, so such processes come last.
   */
  class ProcessDurationOrder(f: ProcessInstance => Option[Long])
      extends Ordering[ProcessInstance] {
    /**
     * Example: f(o1) = Some(5) and f(o2) = Some(9) gives 9 compare 5 = 1, so o1 sorts after o2;
     * None maps to Long.MinValue.
     */
    def compare(o1: ProcessInstance, o2: ProcessInstance): Int = {
      f(o2).getOrElse(Long.MinValue) compare f(o1).getOrElse(Long.MinValue)
    }
  }

  /**
   * kk is the 1–24 hour field and z a zone name; parse throws ParseException on strings not in
   * this shape.
   */
  val format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss z")

  /**
   * Every use of these members builds a new wrapper, so the lazy vals are cached only within one
   * wrapper, not per process.
   */
  implicit class ExtraProcessInstance(p: ProcessInstance) {
    /**
     * Milliseconds between begin and termination, e.g. 10:00:00 to 10:01:30 in one zone gives
     * 90000; None unless both timestamps are present.
     */
    lazy val duration: Option[Long] = {
      if (!p.hasBeginsTimestamp || !p.hasTerminatesTimestamp) {
        None
      } else {
        Some(format.parse(p.getTerminatesTimestamp).getTime -
             format.parse(p.getBeginsTimestamp).getTime)
      }
    }

    /**
     * Prefers the Executing to CleanupRequested span and falls back to StartRequested to END; None
     * when neither pair of states is in the history.
     */
    lazy val executionDuration: Option[Long] = {
      transitionDuration("Executing", "CleanupRequested") match {
        case Some(d) => Some(d)
        case None => transitionDuration("StartRequested", "END")
      }
    }

    /**
     * Example: total 90000 and execution 60000 give 30000; None if either is missing.
     */
    lazy val nonExecutionDuration: Option[Long] = {
      for {
        total <- duration
        exec <- executionDuration
      } yield {
        total - exec
      }
    }

    /**
     * Takes the first history entry of each state in list order, not time order, so the result is
     * negative if the to entry is earlier.
     */
    def transitionDuration(from: String, to: String): Option[Long] = {
      for {
        fromEntry <- p.getHistoryList.find { _.getState == from }
        toEntry <- p.getHistoryList.find { _.getState == to }
      } yield {
        format.parse(toEntry.getTimestamp).getTime -
        format.parse(fromEntry.getTimestamp).getTime
      }
    }
  }

  object ProcessInstanceRefOrder
      extends Ordering[StatusService.ProcessInstanceRef] {
    import StatusService.ProcessInstanceRef

    /**
     * Uses order only when both refs have one and falls back to id otherwise.
     */
    def compare(o1: ProcessInstanceRef, o2: ProcessInstanceRef): Int = {
      if (!o1.hasOrder || !o2.hasOrder) {
        (o1.getId) compare (o2.getId)
      } else {
        (o1.getOrder) compare (o2.getOrder)
      }
    }
  }

  /**
   * Unwraps the result of retrieveStatus with get and returns the response message held by the
   * exchange.
   */
  def getStatus(status: StatusConfig): StatusService.Response = {
    val exchange = retrieveStatus(status).get

    exchange.getResponseMessage
  }

  /**
   * Null or empty config fields leave their request fields unset, while boolean flags are always
   * copied.
   */
  def retrieveStatus(status: StatusConfig) = {
    val req = StatusService.Request.newBuilder

    if (status.workflowName != null) {
      req.setWorkflowName(status.workflowName)
    }

    if (status.root != null) {
      req.setWorkflowRootUid(status.root)
    }

    // Wraps the name for a substring match, e.g. load becomes .*load.*; processNameMatch is
    // applied after it, so when both are given the exact pattern replaces it.
    if (status.processName != null) {
      req.setProcessName(".*" + status.processName + ".*")
    }

    if (status.processNameMatch != null) {
      req.setProcessName(status.processNameMatch)
    }

    if (!status.processInstanceIds.isEmpty) {
      req.addAllProcessUids(status.processInstanceIds)
    }

    req.setListStates(status.listStates)
    req.setListWorkflows(status.listWorkflows)

    // aborted adds CANCELLED on top of collectStates, so it can appear twice if it is already
    // listed there.
    req.addAllTaskState(status.collectStates)

    if (status.aborted) {
      req.addTaskState("CANCELLED")
    }

    req.setGetAll(status.all)
    req.setGetInstanceVars(status.instanceVars)
    req.setGetHistory(status.history)
    req.setGetSourceRef(status.source)
    req.setGetAncestors(status.ancestors)
    req.setGetActiveRoots(status.activeRoots)
    req.setGetOnlyRoots(status.listRoots)
    // Receptive actions and IO are requested unless switched off; the io flag itself only triggers
    // the warning below.
    req.setGetReceptiveActions(!status.noReceptiveActions)
    req.setGetIo(!status.noIO)
    req.setGetCount(status.count)

    if (status.io) {
      println("WARNING: The parameter '--io' is deprecated and will be removed" +
              " from future versions.")
    }

    // The exchange pairs the built request with a response builder, and the client from the config
    // posts it.
    val exchange =
      new com.dalbelix.bloxweb.ProtoBufExchange[StatusService.Request, StatusService.Response](req.build,
        StatusService.Response.newBuilder)

    status.createStatusServiceClient.postMessage(exchange)
  }

  /**
   * Prints a header for one instance and calls function once per starting process. Empty instances
   * are skipped unless showEmptyInstances is set. If failedRestartables is set or no process is
   * flagged as root, every process is a start in id order; otherwise only the roots are.
   */
  def processInstance(
      workflow: Workflow,
      workflowInstance: WorkflowInstance,
      failedRestartables: Boolean,
      showEmptyInstances: Boolean,
      function: (ProcessInstance, Map[Long, ProcessInstance]) => Unit) {

    if (workflowInstance.getProcessCount == 0 && !showEmptyInstances) {
      return
    }

    // Id-to-process map used to resolve child refs; a repeated id keeps the later process because
    // += overwrites.
    val instances: Map[Long, ProcessInstance] =
      workflowInstance.getProcessList.foldLeft(new HashMap[Long, ProcessInstance]) {
        (current, i) => current += i.getId -> i
      }.toMap

    print("Workflow '%s' created at '%s' rooted by '%s'."
           format (workflow.getName,
                   workflowInstance.getTimestamp,
                   workflowInstance.getRootId))

    // Aborted is checked first, so an instance that is both aborted and paused is reported only as
    // ABORTED.
    if (workflowInstance.getAborted) {
      println(" The workflow was ABORTED.")
    } else if (workflowInstance.getPaused) {
      println(" The workflow is currently PAUSED.")
    } else {
      println
    }

    if (workflowInstance.getProcessCount == 0) {
      println(" No processes matching the search criteria were found in" +
              " this workflow instance.")
    }

    if (failedRestartables ||
        !workflowInstance.getProcessList.exists(_.getRoot)) {
      for {
        process <- workflowInstance.getProcessList.sortBy(_.getId)
      } {
        function(process, instances)
      }
    } else {
      for {
        root <- workflowInstance.getProcessList.filter(_.getRoot).sortBy(_.getId)
      } {
        function(root, instances)
      }
    }
  }

  trait Visitor {
    def visit(
        process: ProcessInstance,
        parent: Option[ProcessInstance]): Unit
  }

  /**
   * Tasks are tallied by the first value of their task_implementation_class input, and tasks
   * without that input are not counted; other processes are tallied by their type.
   */
  class Types extends Visitor {
    val types = new HashMap[String, Int]
    def visit(process: ProcessInstance, parent: Option[ProcessInstance]) {
      if (process.getType == "task") {
        for {
          io <- process.getInputList.find(_.getKey.equals("task_implementation_class"))
        } yield {
          val v = io.getValue(0)
          types.put(v, types.getOrElse(v, 0) + 1)
        }
      } else {
        types.put(
          process.getType,
          types.getOrElse(process.getType, 0) + 1)
      }
    }
    def total(): Int = {
      // 0 when nothing was counted.
      types.values.sum
    }
  }

  /**
   * A root gets depth 0 and a child gets its parent's depth plus one, e.g. root, child, grandchild
   * give 2. The get on the parent's depth relies on traverse visiting a parent before its
   * children.
   */
  class Depth extends Visitor {
    val depths = new HashMap[ProcessInstance, Int]
    def visit(process: ProcessInstance, parent: Option[ProcessInstance]) {
      parent match {
        case None => depths += process -> 0
        case Some(p) => depths += process -> (depths.get(p).get + 1)
      }
    }
    /**
     * 0 when no process was visited.
     */
    def maxDepth = depths.values.foldLeft(0)(_ max _)
  }

  /**
   * With no root flagged, every process is visited once with no parent, in id order. Otherwise
   * each root's subtree is walked depth-first with an explicit stack; a child is visited when its
   * parent is popped, and child ids missing from the map are skipped. A process reachable through
   * several parents is visited once per path.
   */
  def traverse(workflow: WorkflowInstance, visitor: Visitor) {
    val instances: Map[Long, ProcessInstance] =
      workflow.getProcessList.foldLeft(new HashMap[Long, ProcessInstance]) {
        (current, i) => current += i.getId -> i
      }.toMap

    workflow.getProcessList.find(_.getRoot) match {
      case None => {
        for (process <- workflow.getProcessList.sortBy(_.getId)) {
          visitor.visit(process, None)
        }
      }

      case Some(_) => {
        for (root <- workflow.getProcessList.filter(_.getRoot).sortBy(_.getId)) {
          visitor.visit(root, None)

          val stack = new scala.collection.mutable.Stack[ProcessInstance]
          stack push root

          while (!stack.isEmpty) {
            val parent = stack.pop

            for {
              childRef <- parent.getChildrenList
              child <- instances.get(childRef.getId)
            } {
              visitor.visit(child, Some(parent))
              stack push child
            }
          }
        }
      }
    }
  }

  /**
   * Adapts prettyPrint, with its default arguments, to the two-argument callback processInstance
   * expects.
   */
  def defaultPrettyPrint(
      process: ProcessInstance,
      instances: Map[Long, ProcessInstance]) = {
    prettyPrint(process, instances)
  }

  /**
   * prefix is the parent's dataPrefix, and its last two characters form the column this node's
   * connector is drawn in.
   */
  def prettyPrint(
      process: ProcessInstance,
      instances: Map[Long, ProcessInstance],
      indent: Int = 0,
      prefix: String = "",
      nextSibling: Option[StatusService.ProcessInstanceRef] = None,
      relationToParent: Option[String] = None) {
    val lastSibling = nextSibling == None

    // A last sibling blanks that column so no line continues below it, and a node with children
    // adds a │ column leading down to them. Example: a root with children gets "  │ ", and its
    // non-last child then draws "  ├─" before its name.
    val dataPrefix =
      (if (lastSibling) prefix.dropRight(2) + "  " else prefix) +
      (if (process.getChildrenCount > 0) "│ " else "  ")

    val processPrefix =
      if (indent == 0) ""
      else
        prefix.dropRight(2) +
        (if (lastSibling) "└─" else "├─") +
        (if (relationToParent != None) relationToParent.get + ": " else "")

    printNodeData(process, processPrefix, dataPrefix)

    if (process.getChildrenCount > 0) {
      val children =
        process.getChildrenList.sorted(ProcessInstanceRefOrder)

      val newIndent = indent + 1

      // Collapses a run of children missing from the map into one ellipsis; printing a resolved
      // child resets it.
      var justPrintedElipsis = false

      def printHiddenChild() {
        // dropRight(2) removes this node's own │ column from the ellipsis and the spacer lines.
        println(s"  $dataPrefix"
                 .dropRight(2) + "...\n" +
                s"  $dataPrefix"
                 .dropRight(2))
        justPrintedElipsis = true;
      }

      for ((child, index) <- children.zipWithIndex) {
        val optInstance = instances.get(child.getId)

        optInstance match {
          case Some(instance) => {
            justPrintedElipsis = false
            // Blank connector line placed before each resolved child.
            println(s"  $dataPrefix")
            prettyPrint(
              instance,
              instances,
              newIndent,
              dataPrefix,
              if (index + 1 == children.size) None
              else Some(children(index + 1)),
              getRelationToParent(child))
          }
          case None if !justPrintedElipsis => printHiddenChild()
          case None =>
        }
      }
    }
  }

  def getRelationToParent(ref: StatusService.ProcessInstanceRef) = {
    if (ref.hasRelationToParent) Some(ref.getRelationToParent) else None
  }

  /**
   * Converts milliseconds to whole seconds, truncating, then splits them; e.g. 3725999 gives 3725
   * s, printed as 1h 02m 05s.
   */
  def formatDuration(duration: Long): String = {
    val d = duration / 1000

    "%dh %02dm %02ds" format (d / 3600, d % 3600 / 60, d % 60)
  }

  /**
   * processPrefix goes on the title line only and dataPrefix on every field line; optional fields
   * print only when present, and lists are sorted by key, with history sorted by time.
   */
  def printNodeData(
      process: ProcessInstance,
      processPrefix: String = "",
      dataPrefix: String = "",
      out: java.io.PrintStream = System.out) {
    out.println(s"  $processPrefix${process.getProcessName} (${process.getId})")
    out.println(s"  $dataPrefix  type: ${process.getType}")
    out.println(s"  $dataPrefix  source reference: ${process.getSourceRefDescription}")
    if (process.hasState) {
      out.println(s"  $dataPrefix  current state: ${process.getState}")
    }
    if (process.getReceptiveActionCount > 0) {
      out.println(s"  $dataPrefix  receptive actions: " +
        process.getReceptiveActionList.mkString(", "))
    }
    if (process.hasBeginsTimestamp) {
      out.println(s"  $dataPrefix  begin timestamp: ${process.getBeginsTimestamp}")
    }
    if (process.hasLastTransitionTimestamp) {
      out.println(s"  $dataPrefix  last transition: ${process.getLastTransitionTimestamp}")
    }
    if (process.hasTerminatesTimestamp) {
      out.println(s"  $dataPrefix  terminated timestamp: ${process.getTerminatesTimestamp}")
    }

    // Extra
    process.duration match {
      case Some(duration) =>
        out.println(s"  $dataPrefix  total duration: ${formatDuration(duration)}")
      case None =>
    }
    process.executionDuration match {
      case Some(duration) =>
        out.println(s"  $dataPrefix  execution duration: ${formatDuration(duration)}")
      case None =>
    }

    if (process.getInstanceVarsCount > 0) {
      out.println(s"  $dataPrefix  instance variables:")
      for (io <- process.getInstanceVarsList.sortBy(_.getKey)) {
        printKeyValue(io, dataPrefix, out)
      }
    }

    if (process.getInputCount > 0) {
      out.println(s"  $dataPrefix  input parameters:")
      for (io <- process.getInputList.sortBy(_.getKey)) {
        printKeyValue(io, dataPrefix, out)
      }
    }

    if (process.getOutputCount > 0) {
      out.println(s"  $dataPrefix  output parameters:")
      for (io <- process.getOutputList.sortBy(_.getKey)) {
        printKeyValue(io, dataPrefix, out)
      }
    }

    if (process.getHistoryCount > 0) {
      out.println(s"  $dataPrefix  state transition history:")

      for (t <- process.getHistoryList.sortBy(_.getTime)) {
        // %3d right-aligns the numeric time in three columns.
        out.println(s"  $dataPrefix      (${t.getTimestamp}) " +
                     "%3d" .format (t.getTime) +
                    s" = ${t.getState}")
      }
    }

    if (process.hasSourceRef) {
      val ref = process.getSourceRef
      out.println(s"  $dataPrefix  complete source reference:")
      out.println(s"  $dataPrefix      ancestors = '${ref.getAncestors}'")
      out.println(s"  $dataPrefix      workflow  = '${ref.getWorkflow}'")
      out.println(s"  $dataPrefix      path      = '${ref.getPath}'")
      out.println(s"  $dataPrefix      line      = '${ref.getLine}'")
      out.println(s"  $dataPrefix      column    = '${ref.getColumn}'")
    }
  }

  def printKeyValue(io: StatusService.IO, prefix: String, out: java.io.PrintStream) {
    // The continuation indent equals the width of "  prefix      key = ", so with no count shown,
    // later lines of a multi-line value start under the opening quote.
    val indent = "\n  " + prefix + "         " + (" " * (io.getKey.length))

    val values =
      (for {
        value <- io.getValueList
      } yield {
        "'" + value.replaceAll("\\n", indent) + "'"
      }).mkString(", ")

    val count =
      // A count is shown only for more than one value, e.g. (3) before the equals sign.
      if (io.getValueCount <= 1) ""
      else s"(${io.getValueCount}) "

    out.println(s"  $prefix      ${io.getKey} $count= $values")
  }
}
