/*
 * Collects one Datalog rule per row with no CSV: inserts add atoms to the head, insertKey and
 * insertFilter add to the body, and getRule joins the two. Type names and variableVal are ignored
 * since values are written into the rule itself.
 */
package com.dalbelix.workflow.lang

import java.util.ArrayList
import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import com.dalbelix.generator.simple.ast.Expr
import com.dalbelix.generator.simple.ast.Clause
import com.dalbelix.generator.simple.DatalogBuilder._

class RuleFactRow extends FactRow {

  val varname = "t"

  var headExprs = new ListBuffer[Expr]()

  var bodyExprs = new ListBuffer[Expr]()

  def insertSubtype(columnName : String, supertype : String = null) {
    headExprs += insert(atom(columnName, literal(varname)))
    if (supertype != null) {
      headExprs += insert(atom(supertype, literal(varname)))
    }
  }

  def insertEntity(entityName : String, value : Expr, refmodeName : String,
      logiQLType : String = "string") {
    headExprs += insert(atom(entityName, literal(varname)))
    headExprs += insert(
      refmode(refmodeName, literal(varname), value))
  }

  def insertFact(column : String, value : Expr,
      logiQLType : String = "string",
      variableVal : Boolean = false,
      keySpace : KeySpace = new OneKeySpace(varname),
      predicate : String = null)
  {
    val pred = if (predicate == null) column else predicate

    // Every key value is used as it is, whatever its type, so no intermediate columns are made.
    val keys = for ((col,i) <- keySpace.logiQLTypes.zipWithIndex) yield keySpace.values(i)

    // Null gives a unit fact pred(keys); otherwise pred[keys] = value.
    if (value == null) {
      this.headExprs +=
        insert(atom(pred, keys.asJava))
    }
    else {
      this.headExprs +=
        insert(assign(fun(pred, keys.asJava), value))
    }
  }

  def insertKey(column : String, value : Expr, variable : String = varname,
      logiQLType : String = "string" ) {
    bodyExprs +=
      insert(assign(fun(column, variable), value))
  }

  def insertFilter(filter : String, variable : String) {
    bodyExprs +=
      atom(filter, variable)
  }

  def getRule() : Clause = {
    // The buffers are copied into new ArrayLists before the rule is built.
    val head = conList(new ArrayList[Expr](headExprs.asJava))
    val body = conList(new ArrayList[Expr](bodyExprs.asJava))

    rule(head, body)
  }
}
