// Replacement for the maker's LogiQL code-generation library (DatalogBuilder), written from the project's calls: builds the syntax tree whose text is LogiQL source.
package com.dalbelix.generator.simple;

import com.dalbelix.generator.simple.ast.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class DatalogBuilder {

  private static class Text extends Expr {
    private final String text;

    Text(String text) {
      this.text = text;
    }

    public String toString() {
      return text;
    }
  }

  private static class TextClause extends Text implements Clause {
    TextClause(String text) {
      super(text);
    }
  }

  private static class Rule implements Clause {
    private final ConList head, body;
    private final String arrow;

    Rule(ConList head, String arrow, ConList body) {
      this.head = head;
      this.arrow = arrow;
      this.body = body;
    }

    public String toString() {
      return head + " " + arrow + " " + body + ".";
    }
  }

  /** Prints nothing, both as a clause and inside a conjunction. */
  public static final class Noop extends Expr implements Clause {
    public String toString() {
      return "";
    }
  }

  public static final class Constraint {
    private final Expr lhs;

    Constraint(Expr lhs) {
      this.lhs = lhs;
    }

    public Clause implies(Expr... rhs) {
      return implies(conList(rhs));
    }

    public Clause implies(ConList rhs) {
      return new Rule(conList(lhs), "->", rhs);
    }
  }

  public static Expr literal(String text) {
    return new Text(text);
  }

  public static Expr stringLiteral(String s) {
    return new Text("\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        .replace("\r", "\\r").replace("\t", "\\t") + "\"");
  }

  public static Atom atom(String predicate, String var) {
    return atom(predicate, new Var(var));
  }

  public static Atom atom(String predicate, Expr... args) {
    return atom(predicate, Arrays.asList(args));
  }

  public static Atom atom(String predicate, List<? extends Expr> args) {
    return new Atom(predicate, null, args);
  }

  public static Atom keyed_atom(String predicate, Expr key, Expr... values) {
    return new Atom(predicate, key, Arrays.asList(values));
  }

  public static Expr fun(String predicate, String var) {
    return fun(predicate, new Var(var));
  }

  public static Expr fun(String predicate, Expr... args) {
    return fun(predicate, Arrays.asList(args));
  }

  public static Expr fun(String predicate, List<? extends Expr> args) {
    return new Text(predicate + "[" + conList(args) + "]");
  }

  public static Expr assign(Expr lhs, Expr rhs) {
    return new BinaryOp(BinaryOp.Operator.EQ, Arrays.asList(lhs, rhs));
  }

  public static Expr insert(Expr e) {
    return new Text("+" + e);
  }

  public static Expr refmode(String predicate, Expr var, Expr value) {
    return new Text(predicate + "(" + var + ":" + value + ")");
  }

  public static Expr op(BinaryOp.Operator op, List<? extends Expr> operands) {
    return new BinaryOp(op, operands);
  }

  public static ConList conList(Expr... exprs) {
    return conList(Arrays.asList(exprs));
  }

  public static ConList conList(List<? extends Expr> exprs) {
    return new ConList(exprs);
  }

  public static ConList conList(List<? extends Expr> exprs, Expr last) {
    List<Expr> all = new ArrayList<Expr>(exprs);
    all.add(last);
    return conList(all);
  }

  public static Clause rule(ConList head, ConList body) {
    return new Rule(head, "<-", body);
  }

  public static Clause rule(ConList head) {
    return rule(head, conList());
  }

  public static Constraint constraint(Expr lhs) {
    return new Constraint(lhs);
  }

  public static Clause comment(String text) {
    return new TextClause("// " + text);
  }

  /** name[`pred] = value. (or name[] = value. when pred is empty) */
  public static Clause pragma(String name, String predicate, String value) {
    return new TextClause(name + "[" + (predicate.isEmpty() ? "" : "`" + predicate) + "] = " + value + ".");
  }

  public static Clause pulsePredicate(String predicate) {
    return new TextClause("lang:pulse(`" + predicate + ").");
  }

  /** Declares name as a delimited-file predicate; header holds the comma-separated column names of the file's first line. */
  public static ClauseList file(String name, String path, String separator, Optional<String> header,
      String mode, Optional<?> unused) {
    List<Clause> cs = new ArrayList<Clause>();
    cs.add(pragma("lang:physical:storageModel", name, "\"DelimitedFile\""));
    cs.add(pragma("lang:physical:filePath", name, stringLiteral(path).toString()));
    cs.add(pragma("lang:physical:delimiter", name, stringLiteral(separator).toString()));
    cs.add(pragma("lang:physical:hasColumnNames", name, String.valueOf(header.isPresent())));
    if (header.isPresent()) {
      cs.add(pragma("lang:physical:columnNames", name, stringLiteral(header.get()).toString()));
    }
    cs.add(pragma("lang:physical:fileMode", name, stringLiteral(mode).toString()));
    return list(cs);
  }

  public static Noop noop() {
    return new Noop();
  }

  public static ClauseList list(Clause... clauses) {
    return list(Arrays.asList(clauses));
  }

  public static ClauseList list(List<? extends Clause> clauses) {
    return new ClauseList().append(clauses);
  }

  public static ClauseList list(Clause first, List<? extends Clause> rest) {
    return list(first).append(rest);
  }

  public static Block block(String name, Block.BlockType type, String[] unused1, String[] unused2,
      List<BlockSection> sections) {
    return new Block(name, type, sections);
  }

  public static BlockSection clauses(ClauseList clauses) {
    return new BlockSection("clauses", clauses);
  }

  public static BlockSection sealed(ClauseList clauses) {
    return new BlockSection("sealed", clauses);
  }
}
