// Replacement for the maker's LogiQL syntax tree (Var), written from the project's calls.
package com.dalbelix.generator.simple.ast;

public class Var extends Expr {
  private final String name;

  public Var(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
