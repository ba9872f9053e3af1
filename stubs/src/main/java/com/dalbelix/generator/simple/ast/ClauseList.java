// Replacement for the maker's LogiQL syntax tree (ClauseList), written from the project's calls: prints one clause per line.
package com.dalbelix.generator.simple.ast;

import com.dalbelix.generator.simple.StringBuildable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClauseList implements StringBuildable {
  private final List<Clause> clauses = new ArrayList<Clause>();

  public List<Clause> getClauses() {
    return clauses;
  }

  public ClauseList append(ClauseList other) {
    return append(other.clauses);
  }

  public ClauseList append(List<? extends Clause> other) {
    clauses.addAll(other);
    return this;
  }

  public ClauseList union(ClauseList other) {
    return new ClauseList().append(this).append(other).unique();
  }

  public ClauseList unique() {
    Map<String, Clause> seen = new LinkedHashMap<String, Clause>();
    for (Clause c : clauses) {
      if (!seen.containsKey(c.toString())) {
        seen.put(c.toString(), c);
      }
    }
    return new ClauseList().append(new ArrayList<Clause>(seen.values()));
  }

  public void build(StringBuilder sb) {
    for (Clause c : clauses) {
      String s = c.toString();
      if (!s.isEmpty()) {
        sb.append(s).append('\n');
      }
    }
  }

  public String toString() {
    return StringBuildable.StringBuildableHelper.defaultString(this);
  }
}
