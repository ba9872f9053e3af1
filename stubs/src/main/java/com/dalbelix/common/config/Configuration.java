// Replacement for the maker's config library (Configuration): the `key = value` pairs of one file.
package com.dalbelix.common.config;

import java.util.Map;
import java.util.Optional;

public class Configuration {
  private final Map<String, String> values;

  Configuration(Map<String, String> values) {
    this.values = values;
  }

  public boolean contains(String key) {
    return values.containsKey(key);
  }

  public Optional<String> getString(String key) {
    return Optional.ofNullable(values.get(key));
  }
}
