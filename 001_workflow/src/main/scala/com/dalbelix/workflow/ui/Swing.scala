/*
 * Shows a status Response as a read-only Swing tree that goes from the root to workflows, to their
 * instances, to each instance's root process and then down through child processes. The TreeNode
 * case classes wrap the protobuf messages, WorkflowTreeModel adapts them to JTree's TreeModel, and
 * TreeNodeRenderer colours each row from the node's state string. When a Status is given, the
 * refresh button fetches a new Response asynchronously, installs a fresh model and re-expands rows
 * by index. start() builds the frame on the event thread and then blocks until that thread ends.
 */
package com.dalbelix.workflow.ui

import scala.collection.JavaConversions._
import scala.collection.mutable.{ListBuffer, HashMap, Buffer}

import com.google.common.util.concurrent.{Futures, FutureCallback}

import java.awt.{Color, BorderLayout, Component, Font}
import java.awt.event.{ActionListener, ActionEvent}
import java.io.{ByteArrayOutputStream, PrintStream}
import java.util.concurrent.Executor

import javax.swing.tree.{
  TreeModel, TreePath, TreeSelectionModel, DefaultTreeCellRenderer}
import javax.swing.event.TreeModelListener
import javax.swing.{SwingUtilities, JFrame, JTree, JScrollPane, JSplitPane,
  ToolTipManager, JPanel, JButton, KeyStroke}

import com.dalbelix.bloxweb.util.TimeUtils
import com.dalbelix.workflow.Status
import com.dalbelix.workflow.Main.Status
import com.dalbelix.workflow.status.StatusService.{
  Request, Response, Workflow => Flow, WorkflowInstance => Instance, ProcessInstance}
import com.dalbelix.bloxweb.ProtoBufExchange

class Swing(var data: Response, val status: Option[Status]) {

  /**
   * One shared label component serves every row, so each call must set the text, tooltip and both
   * colours again, or values from the previously painted row would remain.
   */
  object TreeNodeRenderer extends DefaultTreeCellRenderer {

    override def getTreeCellRendererComponent(tree: JTree, value: Any,
      selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int,
      hasFocus: Boolean): Component = {
      val node = value.asInstanceOf[TreeNode]

      setText(node.getText)
      setToolTipText(node.getToolTip)
      // A non-opaque label does not paint its background, so the selection colour set below would
      // never show without this.
      setOpaque(true)

      // "ONGOING" and any state string not listed here fall to the default branch, which decides
      // from isFinished. For example, a workflow with one unfinished instance reports "ONGOING",
      // is not finished, and is drawn blue.
      node.getState match {
        case "AbortedCleanupRequested" => setForeground(Color.ORANGE)
        case "Failed" => setForeground(Color.RED)
        case "ABORTED" => setForeground(Color.ORANGE)
        case "NOT_FOUND" => setForeground(Color.LIGHT_GRAY)
        case "CREATED" => setForeground(Color.LIGHT_GRAY)
        case "STARTED" => setForeground(Color.BLUE)
        case "END" => setForeground(Color.BLACK)
        case _ => {
          if(node.isFinished()) {
            setForeground(Color.BLACK)
          } else {
            setForeground(Color.BLUE)
          }
        }
      }

      if(selected) {
        setBackground(Color.LIGHT_GRAY)
      }
      else {
        setBackground(Color.WHITE)
      }
      this
    }
  }

  /**
   * The model is built from the initial data here, and refreshData later replaces the whole model
   * rather than changing nodes in place.
   */
  val tree = new JTree(new WorkflowTreeModel(data))

  tree.setCellRenderer(TreeNodeRenderer)
  tree.setEditable(false)
  tree.setFocusable(true)
  tree.setFont(new Font("Monospaced", Font.PLAIN, 12))
  tree.getSelectionModel.setSelectionMode(
    TreeSelectionModel.SINGLE_TREE_SELECTION)
  // Binds ENTER to the tree's "toggle" action, so the keyboard can expand or collapse the selected
  // row.
  tree.getInputMap.put(KeyStroke.getKeyStroke("ENTER"), "toggle")

  val tooltipManager = ToolTipManager.sharedInstance()
  // The delay is in milliseconds, so a tooltip stays up for 100 seconds, which leaves time to read
  // the long process dumps.
  tooltipManager.setDismissDelay(100000)
  tooltipManager.registerComponent(tree)

  val controls = new JPanel()
  val refresh = new JButton("refresh")
  // Without a Status there is nothing to fetch from, so the button stays disabled.
  status match {
    case Some(s) => {
      refresh.addActionListener(new ActionListener() {

        def actionPerformed(e: ActionEvent) {
          refreshData(s)
        }

      })
    }
    case None => {
      refresh.setEnabled(false)
    }
  }
  controls.add(refresh)

  /**
   * invokeAndWait returns only after the frame is built on the event thread, so swingThread is set
   * before join. join then blocks the caller for as long as that thread runs, and with
   * EXIT_ON_CLOSE, closing the window ends the JVM.
   */
  def start() {
    var swingThread : Thread = null

    SwingUtilities.invokeAndWait(new Runnable() {
        def run() {
          swingThread = Thread.currentThread
          val frame = new JFrame("DalbeLix Workflows")
          frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE)
          frame.add(createContents())
          frame.setSize(800, 600)
          frame.setVisible(true)
        }
    })

    swingThread.join()
  }

  def createContents(): JPanel = {
    val mainPanel = new JPanel(new BorderLayout())

    val splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
      new JScrollPane(controls),
      new JScrollPane(tree))
    splitter.setOneTouchExpandable(true)
    splitter.setDividerLocation(100)

    mainPanel.add(splitter, BorderLayout.CENTER)

    // Row 0 is the root, so row 1 is the first workflow when one exists; otherwise the root is
    // selected.
    val rowToSelect: Int = if(data.getWorkflowCount() > 0) 1 else 0
    tree.setSelectionRow(rowToSelect)
    mainPanel
  }

  /**
   * The expanded rows are captured before the model is swapped, because setModel collapses the
   * tree. The button stays disabled until either callback runs, so two fetches cannot overlap.
   */
  def refreshData(status: Status) {
    val expandedState = getExpandedState(tree)
    refresh.setEnabled(false)
    Futures.addCallback(Status.retrieveStatus(status),
      new FutureCallback[ProtoBufExchange[Request, Response]]() {

        override def onSuccess(exchange: ProtoBufExchange[Request, Response]) {
          data = exchange.getResponseMessage()
          // The new nodes are different objects, so expansion is restored by row index. This only
          // matches the old view when the set and sort order of workflows, instances and processes
          // are unchanged.
          tree.setModel(new WorkflowTreeModel(data))
          setExpandedState(tree, expandedState)
          refresh.setEnabled(true)
          Runtime.getRuntime.gc
        }

        override def onFailure(error: Throwable) {
          refresh.setEnabled(true)
        }

      },
      new Executor {
        // The callbacks swap the model and touch the button, so they run on the event thread.
        def execute(command: Runnable) = SwingUtilities.invokeLater(command)
      })
  }

  /**
   * Records the index of each expanded visible row.
   */
  def getExpandedState(tree: JTree): Seq[Integer] = {
    val expanded = new ListBuffer[Integer]()
    for (i <- 0 to tree.getRowCount) {
      if(tree.isExpanded(i)) {
        expanded += i
      }
    }
    expanded.toList
  }

  /**
   * Each expandRow is queued in ascending order, so rows expand top-down. For example, with saved
   * rows 0 and 2, expanding row 0 reveals a row 2 that then gets expanded, reproducing the earlier
   * layout.
   */
  def setExpandedState(tree: JTree, state: Seq[Integer]) {
    for (i <- state) {
      SwingUtilities.invokeLater(new Runnable() {
        override def run() {
          tree.expandRow(i)
        }
      })
    }
  }

  /**
   * Each node wraps one protobuf message or a missing id, and parent durations are sums over their
   * children.
   */
  sealed trait TreeNode {
    def getChild(index: Int): TreeNode
    def getChildCount(): Int
    def getIndexOfChild(child: TreeNode): Int
    def isLeaf() = getChildCount() == 0
    def getText(): String
    /**
     * A null tooltip makes the renderer show no tooltip for the row.
     */
    def getToolTip(): String = null
    def getWrappee(): Any
    def isFinished(): Boolean

    /**
     * Should return one of:
     * <code>
     * NOT_FOUND, CREATED, STARTED, ABORTED, AbortedCleanupRequested, Failed,
     * END, ONGOING
     * </code>
     */
    def getState(): String

    def getTotalDuration(): Long

    def getExecutionDuration(): Long

    /**
     * Sums child durations; with no children the result is 0.
     */
    def getTotalDuration(children: Iterable[TreeNode]): Long =
      children.foldLeft(0L)((c, p) => c + p.getTotalDuration)

    def getExecutionDuration(children: Iterable[TreeNode]): Long =
      children.foldLeft(0L)((c, p) => c + p.getExecutionDuration)

    def format(duration: Long) = TimeUtils.formatDuration(duration)

    def formatTotalDuration() =
      format(getTotalDuration)

    def formatExecutionDuration() =
      format(getExecutionDuration)

    /**
     * Uses AnyRef's identity hash, computed once, instead of a case-class hash over the wrapped
     * proto.
     */
    override lazy val hashCode = super.hashCode

    override def toString = this.getClass.getName
  }

  case class TreeRoot(proto: Response) extends TreeNode {

    /**
     * Workflows are listed in name order.
     */
    val workflows: Buffer[Workflow] =
      proto.getWorkflowList().sortBy(_.getName).map(Workflow(_))

    /**
     * forall is true for an empty list, so a response with no workflows counts as finished.
     */
    lazy val isFinished = workflows.forall(_.isFinished)

    def getChild(index: Int): TreeNode = workflows(index)

    def getChildCount() = workflows.length

    def getIndexOfChild(child: TreeNode) = workflows.indexOf(child)

    def getText() = "DalbeLix Workflows"

    def getWrappee(): Any = proto

    def getTotalDuration() = getTotalDuration(workflows)

    def getExecutionDuration() = getExecutionDuration(workflows)

    def getState() = if(isFinished) "END" else "ONGOING"
  }

  case class Workflow(proto: Flow) extends TreeNode {
    /**
     * Sorting by timestamp and then reverse-mapping lists the newest instance first.
     */
    val instances: Buffer[WorkflowInstance] =
      proto.getInstanceList().sortBy(_.getTimestamp()).reverseMap(
        WorkflowInstance(_))

    lazy val getState = if(isFinished) "END" else "ONGOING"

    lazy val isFinished = instances.forall(_.isFinished)

    def getChild(index: Int): TreeNode = instances(index)

    def getChildCount() = instances.length

    def getIndexOfChild(child: TreeNode) = instances.indexOf(child)

    def getText() = proto.getName

    def getWrappee(): Any = proto

    def getTotalDuration() = getTotalDuration(instances)

    def getExecutionDuration() = getExecutionDuration(instances)
  }

  case class WorkflowInstance(proto: Instance) extends TreeNode {

    /**
     * Every Process gets this instance so that it can resolve child ids through this map. If an id
     * appears twice, the later process wins.
     */
    val processById: Map[Long, Process] = proto.getProcessList().
      foldLeft(new HashMap[Long, Process]())((c, i) =>
          c += (i.getId() -> Process(this, i))).toMap

    /**
     * Map.apply throws NoSuchElementException if the root id is not among the processes.
     */
    val root = processById(proto.getRootId)
    lazy val isFinished = root.isFinished

    lazy val getState = root.getState

    /**
     * An instance has exactly one child, its root process.
     */
    def getChild(index: Int): TreeNode = {
      if(index == 0) root else null
    }

    def getChildCount() = 1

    def getIndexOfChild(child: TreeNode) =
      if (child == root) 0 else -1

    /**
     * Produces text such as "created at 'T' [1m] (ABORTED)". The duration appears only once the
     * instance is finished, and ABORTED takes precedence over PAUSED.
     */
    def getText() = {
      var txt = s"created at '${proto.getTimestamp}'"

      if(isFinished) {
        txt = s"$txt [${formatTotalDuration}]"
      }

      if(proto.getAborted) {
        txt = s"$txt (ABORTED)"
      }
      else if(proto.getPaused) {
        txt = s"$txt (PAUSED)"
      }
      txt
    }

    def getTotalDuration() = root.getTotalDuration

    def getExecutionDuration() = root.getExecutionDuration

    def getWrappee(): Any = proto
  }

  case class Process(workflow: WorkflowInstance, proto: ProcessInstance)
    extends TreeNode {

    /**
     * Child ids are kept in their order field so that getChild and getIndexOfChild agree.
     */
    val childrenIds: Buffer[Long] = proto.getChildrenList
      .sortBy(_.getOrder()).map(_.getId())

    /**
     * Tasks show their implementation class and other processes show their type. Once the process
     * has ended, the text is padded to 15 characters before the duration, so "Foo" gets 12 spaces
     * and then "[...]".
     */
    override lazy val getText = {
      val txt = {
        if(proto.getType() == "task") {
          val taskClassName = proto.getInputList.find(
              _.getKey == "task_implementation_class").map {
            _.getValue(0) match {
              case n if n.startsWith("com.dalbelix.workflow.task.") =>
                // 27 is the length of "com.dalbelix.workflow.task.", so
                // "com.dalbelix.workflow.task.Foo" shows as "Foo".
                n.substring(27)
              case n => n
            }
          }
          // Throws NoSuchElementException when a task lacks a task_implementation_class input.
          taskClassName.get
        }
        else {
          proto.getType()
        }
      }

      if(proto.hasTerminatesTimestamp) {
        s"${txt.padTo(15, " ").mkString}[${formatTotalDuration}]"
      }
      else {
        txt
      }
    }

    /**
     * An id with no matching process becomes a NotFound node, so the tree still shows it.
     */
    def getChild(index: Int): TreeNode = {
      val childId = childrenIds(index)
      workflow.processById.get(childId).getOrElse(NotFound(childId))
    }

    def getChildCount() = proto.getChildrenCount()

    /**
     * NotFound children are located by their id, just like processes.
     */
    def getIndexOfChild(child: TreeNode) = child match {
      case p: Process => childrenIds.indexOf(p.getProcessId())
      case NotFound(p) => childrenIds.indexOf(p)
      case _ => -1
    }

    /**
     * Wrapping the dump in html pre keeps its line breaks and spacing in the tooltip.
     */
    override def getToolTip = {
      val out = new ByteArrayOutputStream()

      Status.printNodeData(proto, "", "", new PrintStream(out))
      "<html><pre>" + out.toString + "</pre></html>"
    }

    /**
     * A task counts as finished once it has a termination timestamp; any other type counts as
     * finished once it has a state.
     */
    lazy val isFinished = proto.getType match {
      case "task" => proto.hasTerminatesTimestamp
      case _ => proto.hasState
    }

    /**
     * An empty state means no state was recorded, so the begin timestamp decides between STARTED
     * and CREATED.
     */
    lazy val getState = proto.getState match {
      case "" => {
        if(proto.hasBeginsTimestamp) "STARTED" else "CREATED"
      }
      case s => s
    }

    def getWrappee() = proto

    /**
     * A missing duration counts as 0, which keeps the parent sums defined.
     */
    def getTotalDuration() =
      Status.ExtraProcessInstance(proto).duration.getOrElse(0L)

    def getExecutionDuration() =
      Status.ExtraProcessInstance(proto).executionDuration.getOrElse(0L)

    def getProcessId() = proto.getId()
  }

  /**
   * A leaf that never finishes and reports NOT_FOUND, so the renderer draws it light gray.
   */
  case class NotFound(processId: Long) extends TreeNode {

    def getChild(index: Int) = null

    def getChildCount() = 0

    def getIndexOfChild(child: TreeNode) = -1

    def getText() = s"Id '$processId' not found"

    def getWrappee(): Any = this

    def getTotalDuration() = 0L

    def getExecutionDuration() = 0L

    lazy val isFinished = false

    lazy val getState = "NOT_FOUND"

  }

  /**
   * TreeModel implementation for the Swing tree view.
   */
  class WorkflowTreeModel(val data: Response) extends TreeModel {

    /**
     * The listeners are only stored; a refresh installs a new model instead of firing events.
     */
    val listeners = new ListBuffer[TreeModelListener]

    val root = TreeRoot(data)

    def getRoot(): Object = root

    def getChild(parent: Any, index: Int): Object =
      parent.asInstanceOf[TreeNode].getChild(index)

    def getChildCount(parent: Any) =
      parent.asInstanceOf[TreeNode].getChildCount()

    def getIndexOfChild(parent: Any, child: Any) =
      parent.asInstanceOf[TreeNode].getIndexOfChild(child.asInstanceOf[TreeNode])

    def isLeaf(node: Any) =
      node.asInstanceOf[TreeNode].isLeaf()

    def removeTreeModelListener(listener: TreeModelListener) {
      listeners -= listener
    }

    def addTreeModelListener(listener: TreeModelListener) {
      listeners += listener
    }

    /**
     * Does nothing, since the tree is not editable.
     */
    def valueForPathChanged(path: TreePath, newValue: Any) = {}
  }

}
