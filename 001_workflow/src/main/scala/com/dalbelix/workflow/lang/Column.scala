package com.dalbelix.workflow.lang

import com.dalbelix.generator.simple.DatalogBuilder._

/**
 * Utility class representing a column and its datalog type.
 */
class Column(val name: String, val logiQLType: String, val index: Int,
             val subType: Boolean = false, val entity: Boolean = false,
             val relation: Boolean = false, val predicate: String = null) {

  var supertype: String = null

  /**
   * The variable is named from the index, not the column name: index 2 gives col2.
   */
  def getAtom() = atom(logiQLType, "col" + index)
}
