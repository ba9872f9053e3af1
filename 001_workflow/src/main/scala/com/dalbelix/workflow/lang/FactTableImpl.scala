/*
 * Keeps rows in insertion order; addRow appends without checking duplicates.
 */
package com.dalbelix.workflow.lang

import scala.collection.mutable.ListBuffer

abstract class FactTableImpl[T <: FactRow](val name : String) extends FactTable{
  type Row = T
  val rows = new ListBuffer[Row]

  def addRow(row : Row) {
    rows += row
  }
}
