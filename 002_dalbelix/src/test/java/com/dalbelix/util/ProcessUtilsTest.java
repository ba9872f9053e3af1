// Test of ProcessUtils: every line a child writes reaches the monitor.
package com.dalbelix.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ProcessUtilsTest {

  @Test
  public void theMonitorGetsEveryLineOfAChildThatEndsAtOnce() throws Exception {
    AtomicInteger out = new AtomicInteger();
    AtomicInteger err = new AtomicInteger();
    ProcessMonitor m = new ProcessMonitor() {
      public void processOutput(String line) { out.incrementAndGet(); }
      public void processError(String line) { err.incrementAndGet(); }
    };
    // The shell writes 20000 lines to stdout and then 300 to stderr, then exits at once. The exit
    // code 0 and both exact counts show that runProcess hands every line to the monitor before it
    // returns. The counters are atomic so the counts stay correct if the monitor is called from
    // more than one thread.
    assertEquals(0, ProcessUtils.runProcess("sh", Arrays.asList("-c", "seq 20000; seq 300 >&2"), null, null, m));
    assertEquals(20000, out.get());
    assertEquals(300, err.get());
  }
}
