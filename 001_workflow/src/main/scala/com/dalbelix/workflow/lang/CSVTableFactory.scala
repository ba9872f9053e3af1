/*
 * Creates CSV-backed tables and writes each non-empty one to <table.name>.csv with "|", as their
 * import clauses expect.
 */
package com.dalbelix.workflow.lang

import com.dalbelix.generator.simple.Util._
import java.io.PrintStream
import java.nio.file.Path

class CSVTableFactory(val outDir: Option[Path], val workflowName: String)
extends TableFactory {
  type Table = CSVFactTable

  override def build(name: String): Table = {
    // The table's own name comes from createVarName, so it differs from the key in tables.
    val varName = createVarName(workflowName + "_" + name)
    new CSVFactTable(varName, outDir)
  }

  def writeCSVs(path: Path) = {
    val names = tables.keySet
    for (name <- names) {
      val table = tables(name)
      if (table.rows.size > 0) {
        val stream = new PrintStream(path.resolve(table.name + ".csv").toFile())
        table.writeOut(stream, "|")
        stream.close()
      }
    }
  }
}
