// Replacement for the maker's LogiQL syntax tree (ConList), written from the project's calls: a conjunction "a, b, c".
package com.dalbelix.generator.simple.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConList {
  private final List<Expr> exprs = new ArrayList<Expr>();

  public ConList(List<? extends Expr> exprs) {
    this.exprs.addAll(exprs);
  }

  public ConList union(Expr e) {
    return union(new ConList(Collections.singletonList(e)));
  }

  public ConList union(ConList other) {
    ConList res = new ConList(exprs);
    for (Expr e : other.exprs) {
      if (!res.exprs.contains(e)) {
        res.exprs.add(e);
      }
    }
    return res;
  }

  public String toString() {
    return join(exprs);
  }

  static String join(List<? extends Expr> exprs) {
    StringBuilder sb = new StringBuilder();
    for (Expr e : exprs) {
      String s = e.toString();
      if (!s.isEmpty()) {
        sb.append(sb.length() == 0 ? "" : ", ").append(s);
      }
    }
    return sb.toString();
  }
}
