// Tests of the string tasks: StringReplace, string.DecodeURL, EncodeURL, Join, Split.
package com.dalbelix.workflow.task.string;

import com.dalbelix.workflow.task.StringReplace;
import com.dalbelix.workflow.task.TaskFixtures;

import org.junit.Test;

/**
 * Each test runs one string task with fixed input and compares the named output with a literal
 * value or set.
 */
public class StringTasksTest implements TaskFixtures {

  @Test
  public void stringReplaceReplacesEachPatternWithEachValue() throws Exception {
    // Each pattern is paired with each value: "a.X" gives a.1 and a.2, and "X-X" has every X
    // replaced, giving 1-1 and 2-2.
    assertSuccess(runSet(StringReplace.class, "patterns", set("a.X", "X-X"), "replace", "X", "with", set("1", "2")),
        "strings", set("a.1", "a.2", "1-1", "2-2"));
  }

  @Test
  public void decodeURLDecodes() throws Exception {
    // '+' decodes to a space, %2B to a literal plus.
    assertSuccess(run(DecodeURL.class, "input", "a%20b+c%2B"), "decoded", "a b c+");
  }

  @Test
  public void encodeURLEscapesForAFragment() throws Exception {
    // The space and '#' are percent-encoded; '/' is kept.
    assertSuccess(run(EncodeURL.class, "input", "a b#c/d"), "encoded", "a%20b%23c/d");
  }

  @Test
  public void joinJoinsTheSortedParts() throws Exception {
    assertSuccess(runSet(Join.class, "separator", ", ", "parts", set("c", "a", "b")), "out", "a, b, c");
  }

  @Test
  public void splitSplitsOnTheRegex() throws Exception {
    // Splitting "a,b;c,a" gives a, b, c, a; as a set the repeated "a" appears once.
    assertSuccess(run(Split.class, "regex", "[,;]", "string", "a,b;c,a"), "out", set("a", "b", "c"));
  }
}
