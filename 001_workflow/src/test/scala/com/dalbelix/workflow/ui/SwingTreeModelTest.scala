// Tests of the tree model, labels, colours and tooltips the Swing viewer builds, without opening a window.
package com.dalbelix.workflow.ui

import java.awt.Color
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import java.io.FileReader
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import javax.swing.{JTree, SwingUtilities}

import com.google.protobuf.TextFormat
import com.dalbelix.workflow.{Cli, Main, Standin}
import com.dalbelix.workflow.status.StatusService.{Response, ProcessInstanceRef}
import org.junit.Assert._
import org.junit.Test

class SwingTreeModelTest {
  // Set in the constructor, which JUnit runs before each test method builds Swing objects.
  System.setProperty("java.awt.headless", "true")

  @Test def buildsTheTreeOfAReport(): Unit = {
    val b = Response.newBuilder
    TextFormat.merge(new FileReader("../examples/status-report.txt"), b)
    // Process 104 gets a child that the report does not hold.
    val seq1 = b.getWorkflowBuilder(0).getInstanceBuilder(0).getProcessBuilderList.get(4)
    // Order 2 places the missing child after the two existing children, at index 2.
    seq1.addChildren(ProcessInstanceRef.newBuilder.setId(999).setOrder(2))
    val ui = new Swing(b.build, None)
    // With no Status given, refresh is disabled.
    assertFalse(ui.refresh.isEnabled)

    val m = ui.tree.getModel
    // Follows child indexes down from the root through the model's own methods.
    def node(path: Int*): ui.TreeNode =
      path.foldLeft(m.getRoot)((n, i) => m.getChild(n, i)).asInstanceOf[ui.TreeNode]
    def colour(n: ui.TreeNode): Color =
      // Renders the node unselected, collapsed, as a non-leaf, at row 0 and without focus, and
      // reads the foreground colour set for it.
      ui.TreeNodeRenderer.getTreeCellRendererComponent(ui.tree, n, false, false, false, 0, false).getForeground

    assertEquals("DalbeLix Workflows", node().getText)
    assertEquals("nightly_load", node(0).getText)
    // Type names are padded to a fixed width, followed by the duration in brackets.
    assertEquals("created at '2024-03-05 02:00:00 UTC' [12m 22s]", node(0, 0).getText)
    assertEquals("seq            [12m 22s]", node(0, 0, 0).getText)
    assertEquals(Seq("Log            [2s]", "par            [12m 18s]", "Log            [2s]"),
                 (0 to 2).map(node(0, 0, 0, _).getText))
    assertEquals(Seq("UnpackArchive  [10m 6s]", "seq            [5m 32s]", "ExecuteLogiQL  [12m 18s]"),
                 (0 to 2).map(node(0, 0, 0, 1, _).getText))
    // A child id the report lacks becomes a placeholder node, rendered light grey below.
    assertEquals("Id '999' not found", node(0, 0, 0, 1, 1, 2).getText)
    assertEquals(2, m.getIndexOfChild(node(0, 0, 0, 1), node(0, 0, 0, 1, 2)))
    assertTrue(m.isLeaf(node(0, 0, 0, 1, 2)))

    assertEquals(Color.RED, colour(node(0, 0, 0, 1, 2)))
    assertEquals(Color.BLACK, colour(node(0, 0, 0, 1, 0)))
    assertEquals(Color.LIGHT_GRAY, colour(node(0, 0, 0, 1, 1, 2)))
    // The tooltip is HTML with a preformatted status block for the process.
    assertTrue(node(0, 0, 0, 1, 2).getToolTip.startsWith("<html><pre>  lb.ExecuteLogiQL (107)\n    type: task\n"))
  }

  @Test def refreshSwapsTheModelOnTheEventThread(): Unit = {
    Standin.running
    assertEquals(0, Cli.run("create", "-w", "/t-ui")._1)
    val b = Response.newBuilder
    TextFormat.merge(new FileReader("../examples/status-report.txt"), b)
    val ui = new Swing(b.build, Some(new Main.Status()))
    val onEventThread = new LinkedBlockingQueue[java.lang.Boolean]()
    ui.tree.addPropertyChangeListener(JTree.TREE_MODEL_PROPERTY, new PropertyChangeListener {
      // Records, for each model swap, whether it happened on the event dispatch thread.
      def propertyChange(e: PropertyChangeEvent) = onEventThread.add(SwingUtilities.isEventDispatchThread)
    })
    SwingUtilities.invokeAndWait(new Runnable { def run() = ui.refresh.doClick() })
    // Waits up to 10 s; if no swap happens, poll returns null and the assertion fails.
    assertEquals(true, onEventThread.poll(10, TimeUnit.SECONDS))
  }
}
