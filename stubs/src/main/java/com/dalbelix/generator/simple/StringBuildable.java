// Replacement for the maker's LogiQL code-generation library (StringBuildable), written from the project's calls.
package com.dalbelix.generator.simple;

public interface StringBuildable {
  void build(StringBuilder sb);

  class StringBuildableHelper {
    public static String defaultString(StringBuildable x) {
      StringBuilder sb = new StringBuilder();
      x.build(sb);
      return sb.toString();
    }
  }
}
