// Replacement for the maker's LogiQL syntax tree (Atom), written from the project's calls: p(a, b) or keyed p(k; a, b).
package com.dalbelix.generator.simple.ast;

import java.util.ArrayList;
import java.util.List;

public class Atom extends Expr {
  private final String predicate;
  private final Expr key;
  private final List<Expr> args;

  public Atom(String predicate, Expr key, List<? extends Expr> args) {
    this.predicate = predicate;
    this.key = key;
    this.args = new ArrayList<Expr>(args);
  }

  public String toString() {
    String rest = ConList.join(args);
    return predicate + "(" + (key == null ? rest : key + "; " + rest) + ")";
  }
}
