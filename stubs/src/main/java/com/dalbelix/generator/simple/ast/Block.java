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
    for (BlockSection s : sections) {
      if (!StringBuildable.StringBuildableHelper.defaultString(s.clauses).isEmpty()) return false;
    }
    return true;
  }

  /** A module block: block(`name) { [inactive(),|execute(),] sealed(`{...}), clauses(`{...}) } <-- . */
  public void build(StringBuilder sb) {
    sb.append("block(`").append(name).append(") {\n");
    if (type != BlockType.ACTIVE) sb.append("  ").append(type.name().toLowerCase()).append("(),\n");
    for (int i = 0; i < sections.size(); i++) {
      BlockSection s = sections.get(i);
      sb.append("  ").append(s.kind).append("(`{\n");
      s.clauses.build(sb);
      sb.append("  })").append(i < sections.size() - 1 ? ",\n" : "\n");
    }
    sb.append("} <-- .\n");
  }
}
