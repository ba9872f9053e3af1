/*
 * Declares a generate entry point that turns a parsed workflow system into text.
 */
package com.dalbelix.workflow.export

import com.dalbelix.workflow.lang.AST._

object Graphviz {

  def generate(system: WorkflowSystem): String = ""

}
