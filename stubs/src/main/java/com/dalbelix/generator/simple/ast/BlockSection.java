// Replacement for the maker's LogiQL syntax tree (BlockSection), written from the project's calls: a part of a block.
package com.dalbelix.generator.simple.ast;

public class BlockSection {
  final String kind;
  final ClauseList clauses;

  /** kind: "clauses" or "sealed" (clauses that other blocks may not add to). */
  public BlockSection(String kind, ClauseList clauses) {
    this.kind = kind;
    this.clauses = clauses;
  }
}
