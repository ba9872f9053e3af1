package com.dalbelix.workflow.test;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.dalbelix.workflow.task.AbstractTask;
import com.dalbelix.workflow.task.ResponseAction;

import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Mixin type which contains helper methods to write task tests.
 */
public interface TaskTest {

  /**
   * Instantiate a task, setup its input using the given set-valued input map, and start the task.
   */
  default <T extends AbstractTask> T startSet(Class<T> clazz,
      Map<String, Set<String>> inputs) {
    try {
      // The task class needs an accessible no-argument constructor. Reflection errors are rethrown
      // unchecked, so test methods need not declare them.
      T task = clazz.newInstance();
      task.setup(inputs);
      task.start();
      return task;
    } catch (InstantiationException | IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Instantiate a task, setup its input using the given input map, and start the task.
   */
  default <T extends AbstractTask> T start(Class<T> clazz,
      Map<String, String> inputs) {
    try {
      T task = clazz.newInstance();
      setup(task, inputs);
      task.start();
      return task;
    } catch (InstantiationException | IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Setup the given task with the given inputs.
   */
  default AbstractTask setup(AbstractTask task, Map<String, String> inputs) {
    ImmutableMap.Builder<String, Set<String>> mapBuilder = ImmutableMap.builder();
    for(Map.Entry<String, String> entry : inputs.entrySet()) {
      // Each scalar value becomes a one-element set, so {"k": "v"} is passed on as {"k": {"v"}}.
      // Guava's immutable collections reject nulls, so a null key or value throws
      // NullPointerException here.
      mapBuilder.put(entry.getKey(), set(entry.getValue()));
    }
    task.setup(mapBuilder.build());
    return task;
  }


  /**
   * Create a set with all the given values.
   */
  default <T> Set<T> set(T... elems) {
    // Duplicate arguments collapse, so set("a", "a") has size 1.
    return ImmutableSet.copyOf(elems);
  }

  /**
   * Asserts that the given output is success and contains exactly one value in the named scalar
   * parameter.
   */
  default void assertSuccess(ResponseAction output, String paramName,
      String expectedValue) {
    Assert.assertEquals("Task should have succeeded.", "success", output.name);
    Assert.assertTrue(output.output.containsKey(paramName));

    Set<String> set = output.output.get(paramName);
    // The size check must come before iterator().next(), which would otherwise throw on an empty
    // set.
    Assert.assertTrue("Scalar output should contain a single value.", set.size() == 1);
    Assert.assertEquals(expectedValue, set.iterator().next());
  }

  /**
   * Assert the given output is success and contains exactly the given set of values in the named
   * set parameter.
   */
  default void assertSuccess(ResponseAction output, String paramName,
      Set<String> expectedValues) {
    Assert.assertEquals("Task should have succeeded.", "success", output.name);
    Assert.assertTrue(output.output.containsKey(paramName));

    Set<String> actSet = output.output.get(paramName);
    // Equal sizes plus every expected value being present means the two sets are equal, so extra
    // actual values also fail.
    Assert.assertEquals("Set output has different size as expected.",
        expectedValues.size(), actSet.size());

    for(String expValue : expectedValues) {
      Assert.assertTrue("Actual response set does not contain value '" +  expValue + "'",
          actSet.contains(expValue));
    }
  }

  /**
   * Assert the given output indicates failure.
   */
  default void assertFail(ResponseAction output) {
    Assert.assertEquals("Task should have failed.", "fail", output.name);
  }

  static void executeMainSuite(Class<?> mainSuite) {
    JUnitCore core = new JUnitCore();
    core.addListener(new TextListener(System.out));
    Result result = core.run(mainSuite);
    // The exit code reports the suite result to the calling process: 0 on success, 1 on any
    // failure.
    if(result.wasSuccessful()) {
      System.exit(0);
    } else {
      System.exit(1);
    }

  }

}
