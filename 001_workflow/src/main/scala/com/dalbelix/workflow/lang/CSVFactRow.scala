/*
 * Builds one CSV line of a shared CSVFactTable and grows that table's schema and rules as values
 * are inserted. Each insert method either overwrites this row's cell for a column the table
 * already has, or adds the column to the table, appends the value to this row and, where needed,
 * adds a head or body atom once. The first row to use a name therefore decides its column and
 * rule; later rows only fill cells.
 */
package com.dalbelix.workflow.lang

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ListBuffer
import com.dalbelix.generator.simple.DatalogBuilder._
import com.dalbelix.generator.simple.ast.Expr

class CSVFactRow(table : CSVFactTable) extends FactRow {

  val varname = table.varname

  /**
   * One cell per table column, indexed by Column.index; it starts with an empty literal for each
   * column the table has when the row is made, so a 3-column table gives 3 empty cells.
   */
  var cols : ArrayBuffer[Expr] = new ArrayBuffer[Expr](table.columns.size)

  table.columns.foreach(col => {
      cols += literal("")
    })

  def insertSubtype(columnName : String, supertype : String = null) {

    // Subtype cells hold "Y" when set; CSVFactTable.getClauses turns each such column into a rule
    // that inserts the subtype for lines with "Y" there.
    if (table.columnsMap.contains(columnName)) {
      cols(table.columnsMap(columnName).index) =
        stringLiteral("Y")
    }
    else {
      table.addColumn(columnName, subType = true)
      if (supertype != null)
        table.columnsMap(columnName).supertype = supertype
      cols += stringLiteral("Y")
    }
  }

  def insertEntity(entityName : String, value : Expr, refmodeName : String,
      logiQLType : String = "string") {

    if (table.columnsMap.contains(refmodeName)) {
      cols(table.columnsMap(refmodeName).index) = value
    }
    else {
      // The index is read before addColumn, so with 3 columns the refmode lands in col3 and the
      // refmode atom reads col3. Passing entity = varname registers this column in entityColumn,
      // which subtype rules use to bind the entity.
      val index = table.columns.size
      // For the column that is an entity we store a mapping
      // varname -> column that is used when generating subtype rules
      table.addColumn(refmodeName, logiQLType, entity = table.varname,
        predicate = refmodeName)
      cols += value

      // for the fact to be an entity:
      table.headAtoms += insert(atom(entityName, table.varname))

      // for the entity to have a refmode:
      table.headAtoms += insert(
        refmode(refmodeName, literal(table.varname),
          literal(table.columnName(index))))
    }
  }

  def insertFact(columnName : String, value : Expr,
                 logiQLType : String = "string",
                 variableVal : Boolean = false,
                 keySpace : KeySpace = new OneKeySpace(varname),
                 predicate : String = null)
  {
    val keys = new ListBuffer[Expr]()
    val pred = if (predicate == null) columnName else predicate

    // Keys of type "var" are used as they are; any other type becomes its own column, e.g.
    // owner_key_1 for key 1 of column owner, and the rule's key is that column's variable.
    for ((keyType, index) <- keySpace.logiQLTypes.zipWithIndex) {
      if (keyType == "var") {
        // Known implicit key
        keys += keySpace.values(index)
      }
      else {
        // Intermediate entity
        val colName = columnName + "_key_" + index
        if (table.columnsMap.contains(colName))
          cols(table.columnsMap(colName).index) = keySpace.values(index)
        else {
          table.addColumn(colName, keyType)
          cols += keySpace.values(index)
        }
        keys += literal(table.columnName(table.columnsMap(colName).index))
      }
    }

    // A variable value gets no CSV column: the assignment pred[keys] = value enters the head once
    // per column name, tracked through hiddenColumns.
    if (variableVal) {
      if (!table.hiddenColumns.contains(columnName)) {
        table.hiddenColumns += columnName
        table.headAtoms +=
          insert(assign(fun(pred, keys.asJava), value))
      }
    }
    else {
      // Value is static
      if (table.columnsMap.contains(columnName)) {
        // A null value for an existing column leaves the cell as it is.
        if (value != null)
          cols(table.columnsMap(columnName).index) = value
      }
      else if (value == null) {
        if (!table.hiddenColumns.contains(columnName)) {
          // Store a unit fact in the head, only once
          table.hiddenColumns += columnName
          table.headAtoms += insert(atom(pred, keys.asJava))
        }
      }
      else {
        // Otherwise a new column is made and the head assigns pred[keys] from its variable, e.g.
        // col5 when the table had 5 columns.
        val index = table.columns.size
        table.addColumn(columnName, logiQLType)
        table.headAtoms +=
          insert(assign(fun(pred, keys.asJava), literal(table.columnName(index))))
        cols += value
      }
    }
  }

  def insertKey(column : String, value : Expr, variable : String = table.varname,
      logiQLType : String = "string") {
    // We model a <column>__<variable> column so the CSV file will have the key:
    var columnName = column + "__" + variable

    if (table.columnsMap.contains(columnName)) {
      cols(table.columnsMap(columnName).index) = value
    }
    else {
      val index = table.columns.size
      table.addColumn(columnName, logiQLType, entity = variable,
                predicate = column)
      cols += value
      table.bodyAtoms +=
        assign(fun(column, variable), literal(table.columnName(index)))
    }
    
  }

  def insertFilter(filter : String, variable : String) {
    // Filter names share hiddenColumns with hidden fact columns, so a filter named like one of
    // those is not added.
    if (!table.hiddenColumns.contains(filter)) {
      // Add the filter atom to the body, only once
      table.hiddenColumns += filter
      table.bodyAtoms += atom(filter, variable)
    }
  }

  def generate(separator : String) : String = {
    // Cells past the end of cols, from columns added after this row last grew, print as empty;
    // Exprs are rendered through toString by mkString.
    return table.columns.map(column =>
        if (column.index >= cols.size) "" else cols(column.index)).mkString(separator)
  }
}
