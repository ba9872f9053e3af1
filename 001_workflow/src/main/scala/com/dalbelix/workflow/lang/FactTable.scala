package com.dalbelix.workflow.lang

import com.dalbelix.generator.simple.ast.ClauseList

trait FactTable {
  /**
   * Row is bound to the table type, so a table only accepts rows of its own kind.
   */
  type Row <: FactRow

  val name : String
  val varname : String
  // varname to use in rows

  def createRow() : Row

  def addRow(row : Row)

  /**
   * Each row is inserted into a predicate
   * @return clauses to export columns into predicates
   */
  def getClauses() : ClauseList
}
