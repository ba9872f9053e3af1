// Test helpers shared by the task tests: build inputs, start a task through TaskTest, run it, write and read files.
package com.dalbelix.workflow.task;

import com.dalbelix.workflow.test.TaskTest;
import com.dalbelix.workflow.util.CloudStoreUtils;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface TaskFixtures extends TaskTest {

  /** Runs a started task and waits for its response. */
  default ResponseAction run(AbstractTask task) throws Exception {
    return task.execute().get(60, TimeUnit.SECONDS);
  }

  /** Starts and runs a task on scalar inputs given as key, value, key, value, ... */
  default ResponseAction run(Class<? extends AbstractTask> c, String... kv) throws Exception {
    Map<String, String> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) {
      m.put(kv[i], kv[i + 1]);
    }
    return run(start(c, m));
  }

  /** Starts and runs a task on inputs given as key, value pairs, a value being a String or a Set of them. */
  @SuppressWarnings("unchecked")
  default ResponseAction runSet(Class<? extends AbstractTask> c, Object... kv) throws Exception {
    Map<String, Set<String>> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) {
      m.put((String) kv[i], kv[i + 1] instanceof Set ? (Set<String>) kv[i + 1] : set((String) kv[i + 1]));
    }
    return run(startSet(c, m));
  }

  default String write(File f, String text) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(text, f, Charsets.UTF_8);
    return f.getPath();
  }

  default String read(File f) throws IOException {
    return Files.toString(f, Charsets.UTF_8);
  }

  default Set<String> paths(File... files) {
    ImmutableSet.Builder<String> b = ImmutableSet.builder();
    for (File f : files) {
      b.add(f.getAbsolutePath());
    }
    return b.build();
  }

  /** Deletes every key under each prefix of the object store. */
  static void deleteKeys(CloudStoreUtils store, String... prefixes) throws Exception {
    for (String prefix : prefixes) {
      for (String key : store.recursiveListFiles(prefix)) {
        store.delete(key);
      }
    }
  }
}
