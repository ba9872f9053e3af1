package com.dalbelix.workflow.lang

import com.dalbelix.generator.simple.ast.Expr
import com.dalbelix.generator.simple.DatalogBuilder._

/**
 * Interface for row insertion. Different functions are used as style: to
 * support different strategies such as generating rules to populate data
 * into predicate or generating csvs.
 *
 * Implementation should provide:
 * - way to define intermediate entities and relationships,
 * - way to insert values,
 * - way to insert subtypes
 */
trait FactRow {

  // name of the variable to be used
  val varname : String

  /**
   * A non-null superType is also asserted for the row (rule rows) or required in the subtype rule
   * body (CSV rows).
   */
  def insertSubtype(columnName: String, superType : String = null)

  /**
   * Specifies the row is an <entityName>. The refmode <refmode> is inserted
   * with the given <value>.
   */
  def insertEntity(entityName : String, value : Expr, refmode : String,
                   logiQLType : String = "string")
  
  /**
   * Inserts a fact into the predicate <column> (or <predicate> if given),
   * keyed by <keySpace>. If <value> is null then a unit fact is created,
   * otherwise <value> is assigned to the keys.
   */
  def insertFact( column : String, value : Expr,
                  logiQLType : String = "string",
                  variableVal : Boolean = false,
                  keySpace : KeySpace = new OneKeySpace(varname),
                  predicate : String = null)
   
  /**
   * Convenience function for insertion an entity with one argument. Simple wrapper over insertFact
   */
  def insertAntiFact( column : String, value : Expr, logiQLType : String = "string") {
    // Roles are swapped here: the given value becomes the single key and the row variable becomes
    // the value, giving column[value] = varname. variableVal keeps CSV rows from storing the
    // variable as a cell.
    insertFact(column, literal(varname), variableVal = true,
            keySpace = new KeySpace(List(logiQLType), List(value)))
  }
  
  /**
   * Convenience function for insertion an entity with one argument. Simple wrapper over insertFact
   */
  def insertScalarFact(columnName : String, key : Expr, value : Expr,
                       keyLogiQLType : String = "string",
                       valueLogiQLType : String = "string") {
    // The fact is keyed by key rather than by the row variable. Any key type other than "var"
    // makes CSV rows add a <columnName>_key_0 column.
    insertFact(columnName, value, valueLogiQLType,
            keySpace = new KeySpace(List(keyLogiQLType), List(key)))
  }

  /**
   * Inserts a <column[variable]> = value clause.<br />
   * <column> Name of the functional predicate in which <variable> is a key.<br />
   * <value> is an Expr value assigned to <column>.<br />
   * <variable> defaults to varname.
   */
  def insertKey(column : String, value : Expr, variable : String = varname,
                logiQLType : String = "string")

  /**
   * Adds filter(variable) to the rule body. CSV tables add each filter only once per table.
   */
  def insertFilter(filter : String, variable : String)
}
