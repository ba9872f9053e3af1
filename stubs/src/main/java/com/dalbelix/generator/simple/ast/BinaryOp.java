// Replacement for the maker's LogiQL syntax tree (BinaryOp), written from the project's calls: operands joined by the operator.
package com.dalbelix.generator.simple.ast;

import java.util.ArrayList;
import java.util.List;

public class BinaryOp extends Expr {
  public enum Operator {
    ADD(" + "), EQ(" = ");

    private final String text;

    Operator(String text) {
      this.text = text;
    }
  }

  private final Operator op;
  private final List<Expr> operands;

  public BinaryOp(Operator op, List<? extends Expr> operands) {
    this.op = op;
    this.operands = new ArrayList<Expr>(operands);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Expr e : operands) {
      sb.append(sb.length() == 0 ? "" : op.text).append(e);
    }
    return sb.toString();
  }
}
