/*
 * Provides a Visitor whose apply does nothing with any node.
 */
package com.dalbelix.workflow.lang

import AST._

object EmptyVisitor extends Visitor {
  def apply(n: Node){}
}
