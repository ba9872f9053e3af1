/*
 * Holds the schema, rows and rule fragments that CSVFactRow instances build up, and turns them
 * into a CSV file plus the Datalog clauses that import it. Rows add columns and append to
 * headAtoms, bodyAtoms and hiddenColumns while values are inserted, so every row should be
 * inserted before writeOut or getClauses runs. getClauses declares a file predicate with one
 * argument per column, binds it to the CSV path, adds one rule from the head and body atoms, and
 * one rule per subtype column.
 */
package com.dalbelix.workflow.lang

import java.io.PrintStream
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Optional
import scala.collection.mutable.HashMap
import scala.collection.mutable.HashSet
import scala.collection.mutable.ListBuffer
import com.dalbelix.generator.simple.ast.ClauseList
import com.dalbelix.generator.simple.ast.Expr
import com.dalbelix.generator.simple.ast.Atom
import com.dalbelix.generator.simple.DatalogBuilder._
import scala.collection.JavaConverters._

/**
 * Fact table whose rows are written to a CSV file and imported by the
 * generated clauses.
 */
class CSVFactTable(override val name: String, val outDir: Option[Path]) extends FactTableImpl[CSVFactRow](name) {

  val headAtoms: ListBuffer[Expr] = new ListBuffer()

  val bodyAtoms: ListBuffer[Expr] = new ListBuffer()

  /**
   * Column order is CSV order; each Column's index equals its position here.
   */
  val columns: ListBuffer[Column] = new ListBuffer[Column]

  val columnsMap: HashMap[String, Column] = new HashMap[String, Column]

  /**
   * Names of predicates and filters emitted once as atoms, with no CSV column.
   */
  val hiddenColumns: HashSet[String] = new HashSet[String]

  val varname: String = "t"

  /**
   * Maps a variable to its entity column; a later column for the same variable replaces the entry.
   * Subtype rules read the entry for varname.
   */
  val entityColumn: scala.collection.mutable.Map[String, Column] = new HashMap[String, Column]()

  /**
   * Column i's variable in the generated clauses, so column 2 is col2.
   */
  def columnName(i: Int): String = {
    return "col" + i
  }

  def createRow() = new CSVFactRow(this)

  def addColumn(columnName: String, logiQLType: String = "string", subType: Boolean = false,
                entity: String = null, relation: Boolean = false, predicate: String = null) {
    // The index is the current size, so a duplicate name adds a second column while columnsMap
    // keeps only the newest.
    val index = this.columns.size
    val column: Column = new Column(columnName, logiQLType, index, subType,
      entity != null, relation, predicate)
    this.columns += column
    this.columnsMap += (columnName -> column)
    if (entity != null)
      this.entityColumn += (entity -> column)
  }

   /**
   * Write the CSV representation to a PrintStream.
   */
  def writeOut(f: PrintStream, separator: String) = {

    // Header line of column names, then one line per row in insertion order.
    f.println(this.columns.map(col => col.name).mkString(separator))
    rows foreach (x => f.println(x.generate(separator)))
  }

  def getClauses(): ClauseList = {
    // Suffix, file name and the "|" separator match what CSVTableFactory.writeCSVs writes, e.g.
    // table foo gives outDir/foo.csv.
    return getClauses("table_" + name,
       if (outDir.isDefined) outDir.get.resolve(name + ".csv") else Paths.get(name + ".csv"), "|")
  }

  /**
   * Generate Datalog code for importing the CSV representation.
   *
   * <pre>
   * _file_&lt;suffix&gt;(index; col0, col1, ...) -> &lt;column atoms&gt;, int(index).
   * file declaration of _file_&lt;suffix&gt; for &lt;path&gt; with the given separator.
   * &lt;head atoms&gt; &lt;- &lt;body atoms&gt;, _file_&lt;suffix&gt;(_; col0, col1, ...).
   * +&lt;subtype&gt;(t) &lt;- _file_&lt;suffix&gt;(_; ..., "Y", ...), &lt;supertype&gt;(t), &lt;refmode&gt;(t:id).
   * </pre>
   *
   */
  def getClauses(suffix: String, path: Path, separator: String): ClauseList = {

    // With no rows no CSV file is written, so no clauses refer to one.
    if (this.rows.size == 0) {
      return new ClauseList
    }
    val fileName = "_file_" + suffix

    // File atom with subtype columns left as wildcards
    def fileAtomNoSubtype(index: String, fileName: String): Atom = {
      keyed_atom(fileName, literal(index), this.columns.map(col => {
        // Subtype columns are wildcards so the main rule matches each line whatever its "Y" cells
        // hold.
        literal(if (col.subType) "_" else "col" + col.index)
      }).toArray:_*)
    }

    def fileAtom(index: String, fileName: String): Atom = {
      keyed_atom(fileName, literal(index), this.columns.map(col => {
          literal("col" + col.index)
        }).toArray:_*)
    }

    def subtypeFileAtom(subtypeCol: Column, column: Column): Expr = {
      if (column.entity)
        // Entity columns bind id, which the refmode atom joins to the entity; e.g. columns
        // [refmode, isA, x] with subtype isA give (_; id, "Y", _).
        literal("id")
      else if (column.index == subtypeCol.index)
        stringLiteral("Y")
      else
        literal("_")
    }

    def subtypeRule(col: Column, fileName: String) = {
      if (this.entityColumn == null) {
          System.out.println("no entityColumn for " + name +
            " while generating subtyeRule for " + col.name);
        }

      var body: com.dalbelix.generator.simple.ast.ConList = null
      if (col.supertype == null)
        // entityColumn(varname) throws if no entity column was registered for varname, e.g. rows
        // that used insertSubtype but never insertEntity.
        body = conList(keyed_atom(fileName, literal("_"), this.columns.map(column => {subtypeFileAtom(col, column)}).toArray:_*),
                    refmode(entityColumn(varname).predicate, literal(varname), literal("id")))

      else
        body = conList(keyed_atom(fileName, literal("_"), this.columns.map(column => {subtypeFileAtom(col, column)}).toArray:_*),
                    atom(col.supertype, literal(varname)),
                    refmode(entityColumn(varname).predicate, literal(varname), literal("id")))

      rule(
        conList(
          insert(atom(col.name, literal(varname)))),
        body)
    }

    // The constraint types every column through its Column atom and the index as int.
    var res =
      list(
        comment("Clauses for " + this.name),
        comment("Declaring filepredicate"),
        constraint(fileAtom("index", fileName)).implies(
          conList((this.columns.map(column => {
            column.getAtom
          }) :+ atom ("int", literal(("index")))).asJava)))

    res = res.append(
      file(fileName, path.toString, separator,
        Optional.of(this.columns.map(column => column.name).mkString(",")), "import", Optional.empty()))

    res = res.append(
      list(
        rule(
          conList(this.headAtoms.asJava),
          conList((bodyAtoms :+ fileAtomNoSubtype("_", fileName)).asJava))))

    // One extra rule per subtype column, in column order.
    val subTypeRules = this.columns.filter(_.subType).map(col => {
      subtypeRule(col, fileName)
    })

    res = res.append(list(subTypeRules.asJava))

    return res
  }
}
