package com.dalbelix.workflow.lang

import java.nio.file.Path
import scala.collection.mutable.HashMap
import com.dalbelix.generator.simple.ast.ClauseList
import com.dalbelix.generator.simple.DatalogBuilder._

trait TableFactory {
  type Table <: FactTable

  def build(name: String): Table

  def get(name: String): Table = {
    if (tables.contains(name)) {
      tables(name)
    } else {
      val table: Table = build(name)
      tables += name -> table
      table
    }
  }

  def clear() {
    tables.clear
  }

  /**
   * Keyed by the name given to get, not by the table's own name.
   */
  val tables: HashMap[String, Table] = new HashMap

  def getClauses(): ClauseList = {
    val clauses = tables.values.foldLeft(new ClauseList)((cs, table) => cs.append(table.getClauses))

    clauses.append(list(pragma("lang:compiler:error:BULK_IMPORT", "", "false")))
    clauses.append(list(pragma("lang:compiler:warning:BULK_IMPORT", "", "false")))
    clauses.append(list(pragma("lang:compiler:error:NO_DECLARATION", "", "true")))
    clauses.append(list(pragma("lang:compiler:error:VARIABLE_SOLITARY", "", "true")))
    clauses.append(list(pragma("lang:compiler:error:DELTA_UNGUARDED", "", "true")))
    clauses.append(list(pragma("lang:compiler:error:REFMODE_CONVERT", "", "true")))
    clauses
  }

  /**
   * Write the CSV representation of all the registered
   * FactTables. The CSV files are written to the given <code>path</code>.
   */
  def writeCSVs(path: Path)

}
