/*
 * Builds ResponseAction values for task outputs, shares success and fail constants, and lets
 * scalar helpers wrap each value in a one-element ImmutableSet.
 */
package com.dalbelix.workflow.task;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface TaskOutput {

  /**
   * Shared instances: success has the name "success" and fail the name "fail", each with an empty
   * output map.
   */
  static final public ResponseAction success = new ResponseAction();
  static final public ResponseAction fail = new ResponseAction("fail");

  default public ResponseAction createScalarResponse(String key, String value) {
    return new ResponseAction(ImmutableMap.of(key, ImmutableSet.of(value)));
  }

  default public ResponseAction createSetResponse(String key, Collection<?> values) {
    // Values become strings through toString and are gathered into a set, so Integer 1 and "1"
    // collapse into one entry.
    return new ResponseAction(ImmutableMap.of(key,
        values.stream().map(o -> o.toString()).collect(Collectors.toSet())));
  }

  default public ResponseAction createSetResponse(Map<String, Set<String>> map) {
    return new ResponseAction(map);
  }

  default public ResponseAction createScalarResponse(Map<String, String> map) {
    return new ResponseAction(mapValues(map, (s) -> ImmutableSet.of(s)));
  }

  // Tiny utility:

  public static <K, V, O> Map<K, O> mapValues(
      final Map<K, V> inputMap, final Function<V, O> mappingFunction) {
    // Keeps the keys and maps each value; Collectors.toMap throws NullPointerException if the
    // function returns null.
    return inputMap.keySet().stream().collect(Collectors.toMap(
        Function.identity(), key -> mappingFunction.apply(inputMap.get(key))));
  }

}
