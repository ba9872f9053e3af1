// Replacement for the maker's LogiQL syntax tree (Block), written from the project's calls: a named LogiQL block, printed section by section.
package com.dalbelix.generator.simple.ast;

import com.dalbelix.generator.simple.StringBuildable;
import java.util.ArrayList;
import java.util.List;

public class Block implements StringBuildable {
  public enum BlockType { ACTIVE, INACTIVE, EXECUTE }

  public final String name;
  public final BlockType type;
  private final List<BlockSection> sections;

  public Block(String name, BlockType type, List<BlockSection> sections) {
    this.name = name;
    this.type = type;
    this.sections = new ArrayList<BlockSection>(sections);
  }

  public boolean isEmpty() {
    return StringBuildable.StringBuildableHelper.defaultString(this).isEmpty();
  }

  public void build(StringBuilder sb) {
    for (BlockSection s : sections) {
      s.clauses.build(sb);
    }
  }
}
