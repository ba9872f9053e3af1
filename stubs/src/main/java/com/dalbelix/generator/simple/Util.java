// Replacement for the maker's LogiQL code-generation library (Util), written from the project's calls.
package com.dalbelix.generator.simple;

public class Util {
  /** Turns a name into a LogiQL identifier part: every character other than a letter, digit or _ becomes _. */
  public static String createVarName(String name) {
    return name.replaceAll("[^A-Za-z0-9_]", "_");
  }
}
