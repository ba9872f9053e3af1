// Tests of the logging and control tasks: Log, LogAll, Sleep, HelloWorld, Fail.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class LogTasksTest implements TaskFixtures {

  @Test
  public void logNormalisesItsLevel() throws Exception {
    // The level "Warnings" is accepted despite its case and its plural form.
    assertEquals("success", run(Log.class, "msg", "hello", "level", "Warnings").name);
  }

  @Test
  public void logRequiresMsgAndAValidLevel() {
    try {
      // A missing msg is rejected by start itself, before execute, as a RuntimeException.
      start(Log.class, ImmutableMap.of("level", "info"));
      fail("missing msg accepted");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("'msg'"));
    }
    try {
      start(Log.class, ImmutableMap.of("msg", "m", "level", "loud"));
      fail("invalid level accepted");
    } catch (RuntimeException e) {
      // The whole message is checked, quotes included.
      assertEquals("Invalid level 'loud'", e.getMessage());
    }
  }

  @Test
  public void logAllLogsEachMessage() throws Exception {
    assertEquals("success", runSet(LogAll.class, "msg", set("a", "b"), "level", "debug").name);
  }

  @Test
  public void sleepWaitsTheGivenSeconds() throws Exception {
    long t0 = System.currentTimeMillis();
    // time is in seconds, so "1" means at least 1000 ms pass.
    assertEquals("success", run(Sleep.class, "msg", "zz", "time", "1", "level", "error").name);
    assertTrue(System.currentTimeMillis() - t0 >= 1000);
  }

  @Test
  public void helloWorldReportsTheTime() throws Exception {
    long t0 = System.currentTimeMillis();
    ResponseAction r = runSet(HelloWorld.class, "sleep", "0", "msg", "hi", "msgs", set("a", "b"));
    // time_var holds epoch milliseconds taken while the task ran, between t0 and now.
    long t = Long.parseLong(r.output.get("time_var").iterator().next());
    assertTrue(t >= t0 && t <= System.currentTimeMillis());
  }

  @Test
  public void failFailsUntilItsRetriesAreUsedUp() throws Exception {
    // The retry count is tracked per id, so a fresh id keeps this test clear of any earlier use.
    String id = java.util.UUID.randomUUID().toString();
    // With exception false, the first attempt ends in a failure response rather than a thrown
    // exception.
    assertFail(run(Fail.class, "id", id, "msg", "m", "exception", "false", "sync_exception", "false", "retry_count", "2"));
    // The second attempt, with exception true and sync_exception false, fails through the future,
    // and its cause carries msg.
    CompletableFuture<ResponseAction> f = start(Fail.class, ImmutableMap.<String, String>builder().put("id", id)
        .put("msg", "boom").put("exception", "true").put("sync_exception", "false").put("retry_count", "2").build()).execute();
    try {
      f.get();
      fail("no exception");
    } catch (ExecutionException e) {
      assertEquals("boom", e.getCause().getMessage());
    }
    // Two attempts have now used up retry_count 2. This one succeeds even though it asks for a
    // synchronous exception.
    assertEquals("success", run(Fail.class, "id", id, "msg", "m", "exception", "true", "sync_exception", "true", "retry_count", "2").name);
  }
}
