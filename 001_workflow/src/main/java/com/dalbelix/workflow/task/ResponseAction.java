/*
 * Holds a task's result as an action name plus a map from output keys to sets of values; the
 * constructors that leave out either part fill in "success" and an empty map.
 */
package com.dalbelix.workflow.task;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ResponseAction {

  public final String name;
  public final Map<String, Set<String>> output;

  public ResponseAction(String name, Map<String, Set<String>> output) {
    this.name = name;
    this.output = output;
  }

  public ResponseAction() {
    this("success", Collections.<String, Set<String>>emptyMap());
  }

  public ResponseAction(String name) {
    this(name, Collections.<String, Set<String>> emptyMap());
  }

  public ResponseAction(Map<String, Set<String>> output) {
    this("success", output);
  }
}
