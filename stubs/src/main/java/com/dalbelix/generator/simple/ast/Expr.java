// Replacement for the maker's LogiQL syntax tree (Expr), written from the project's calls: toString() is the LogiQL text.
package com.dalbelix.generator.simple.ast;

public abstract class Expr {
  public abstract String toString();

  public boolean equals(Object o) {
    return o instanceof Expr && o.toString().equals(toString());
  }

  public int hashCode() {
    return toString().hashCode();
  }
}
