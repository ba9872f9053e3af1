// Replacement for the maker's config library (Configurations): finds and reads a `key = value`
// file in $LB_DEPLOYMENT_HOME/config/, then $LB_WORKFLOW_HOME/stubs/config/.
package com.dalbelix.common.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Configurations {
  public static Optional<Configuration> loadConfiguration(String fileName) {
    for (String[] place : new String[][] {{"LB_DEPLOYMENT_HOME", "config"},
                                          {"LB_WORKFLOW_HOME", "stubs/config"}}) {
      String home = System.getenv(place[0]);
      File f = home == null ? null : new File(new File(home, place[1]), fileName);
      if (f != null && f.isFile()) {
        return Optional.of(new Configuration(read(f)));
      }
    }
    return Optional.empty();
  }

  private static Map<String, String> read(File f) {
    Map<String, String> values = new HashMap<>();
    try {
      for (String raw : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
        String line = raw.trim();
        int eq = line.indexOf('=');
        if (!line.startsWith("#") && eq > 0) {
          values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("cannot read " + f, e);
    }
    return values;
  }
}
