// Replacement for the maker's LogiQL syntax tree (BlockSection), written from the project's calls: a part of a block.
package com.dalbelix.generator.simple.ast;

public class BlockSection {
  final ClauseList clauses;

  public BlockSection(ClauseList clauses) {
    this.clauses = clauses;
  }
}
