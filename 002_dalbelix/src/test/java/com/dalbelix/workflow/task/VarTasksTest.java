// Tests of the tasks that compute variables (GetEnv, GetProperty, SetVar, SetSetVar, Timestamp, UUID,
// DateAdd, ParseJsonObject) and of the testing tasks Assert and AssertSet.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;

import com.dalbelix.workflow.lang.Constants;
import com.dalbelix.workflow.task.testing.Assert;
import com.dalbelix.workflow.task.testing.AssertSet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test runs one task through the TaskFixtures helpers, passing arguments as name–value pairs,
 * then checks the result with assertSuccess (an output name and its expected value or set) or
 * assertFail. The tests share no state except the TemporaryFolder rule, which gives each test
 * fresh files for the tasks that read input.
 */
public class VarTasksTest implements TaskFixtures {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void getEnvReadsTheVariableOrItsDefault() throws Exception {
    // The expected value is read from this JVM's own environment, so the test assumes PATH is set
    // there.
    assertSuccess(run(GetEnv.class, "name", "PATH"), "var", System.getenv("PATH"));
    // LB_TASK_TEST_UNSET is assumed unset; the default "d" is then the output, and with no default
    // (next line) the task must fail rather than give an empty value.
    assertSuccess(run(GetEnv.class, "name", "LB_TASK_TEST_UNSET", "default", "d"), "var", "d");
    assertFail(run(GetEnv.class, "name", "LB_TASK_TEST_UNSET"));
  }

  @Test
  public void getPropertyResolvesReferences() throws Exception {
    // The second entry refers to the first as $(dir), so reading "in" must expand it to /data/in;
    // "out" is absent from the file, so its default "x" is returned.
    String f = write(new File(tmp.getRoot(), "p.properties"), "dir=/data\nin=$(dir)/in\n");
    assertSuccess(run(GetProperty.class, "file", f, "name", "in"), "var", "/data/in");
    assertSuccess(run(GetProperty.class, "file", f, "name", "out", "default", "x"), "var", "x");
  }

  @Test
  public void setVarAndSetSetVarEchoTheirValues() throws Exception {
    assertSuccess(run(SetVar.class, "value", "v"), "var", "v");
    assertSuccess(runSet(SetSetVar.class, "value", set("a", "b")), "var", set("a", "b"));
  }

  @Test
  public void timestampFormatsNow() throws Exception {
    // The expected text is today's date, formatted with the same pattern in the JVM's time zone.
    assertSuccess(run(Timestamp.class, "format", "yyyy-MM-dd"), "tstamp", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
  }

  @Test
  public void uuidIsRandom() throws Exception {
    String a = run(UUID.class).output.get("uuid").iterator().next();
    String b = run(UUID.class).output.get("uuid").iterator().next();
    // Parsing with java.util.UUID and printing back must give the same string, so the output is a
    // canonical UUID; the two runs must differ.
    assertEquals(a, java.util.UUID.fromString(a).toString());
    org.junit.Assert.assertNotEquals(a, b);
  }

  @Test
  public void dateAddAddsInTheResolution() throws Exception {
    // 2020-01-31 plus one month is expected to give 2020-02-29: the day is held to the last day of
    // February in that leap year instead of moving on into March.
    assertSuccess(run(DateAdd.class, "format", "yyyy-MM-dd", "date", "2020-01-31", "increment", "1", "resolution", "MONTHS"),
        "result", "2020-02-29");
  }

  @Test
  public void parseJsonObjectBindsFields() throws Exception {
    String f = write(new File(tmp.getRoot(), "a.json"), "{\"name\":\"n\",\"list\":[1,\"b\"],\"obj\":{\"k\":1}}");
    // "v = name" expects the spaces around '=' to be ignored; "gone=absent" names a field missing
    // from the file but listed as optional, so it binds to an empty set; "obj" is listed under
    // SCALAR_VARARGS, so it binds to the object's JSON text, while the array "list" gives one
    // string per element.
    ResponseAction r = runSet(ParseJsonObject.class, "json_file", f, "bindings", set("v = name", "items=list", "gone=absent"),
        "optional", set("absent"), Constants.SCALAR_VARARGS(), set("obj"));
    assertSuccess(r, "v", set("n"));
    assertSuccess(r, "items", set("1", "b"));
    assertSuccess(r, "obj", set("{\"k\":1}"));
    assertSuccess(r, "gone", set());
  }

  @Test
  public void assertComparesValues() throws Exception {
    assertEquals("success", run(Assert.class, "expected", "a", "actual", "a").name);
    assertFail(run(Assert.class, "expected", "a", "actual", "b"));
    // The two sets hold the same values in a different order, so the comparison must not depend on
    // order.
    assertEquals("success", runSet(AssertSet.class, "expected", set("a", "b"), "actual", set("b", "a")).name);
    // Without "actual", AssertSet with expected {a} must fail.
    assertFail(runSet(AssertSet.class, "expected", set("a")));
  }
}
