// Replacement for the maker's config library (Configuration): the `key = value` pairs of one file.
package com.dalbelix.common.config;

import com.dalbelix.bloxweb.config.Config;

import java.util.Optional;

public class Configuration {
  private final Config config;

  Configuration(Config config) {
    this.config = config;
  }

  public boolean contains(String key) {
    return config.contains(key);
  }

  public Optional<String> getString(String key) {
    return contains(key) ? Optional.of(config.getStringError(key)) : Optional.empty();
  }
}
