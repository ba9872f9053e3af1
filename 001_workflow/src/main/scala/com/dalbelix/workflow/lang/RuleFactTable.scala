/*
 * Renders each row as its own rule, in row order, after a comment naming the table; varname t
 * matches RuleFactRow's.
 */
package com.dalbelix.workflow.lang

import scala.collection.JavaConverters._
import com.dalbelix.generator.simple.ast.ClauseList
import com.dalbelix.generator.simple.DatalogBuilder._

class RuleFactTable(name : String = "name") extends
  FactTableImpl[RuleFactRow](name) {

  val varname = "t"

  def createRow() = new RuleFactRow()

  def getClauses() : ClauseList = {
    val clauses = rows.map(row => row.getRule())

    list(comment("clauses for " + this.name)).append(
      list(clauses.asJava))
  }
}
