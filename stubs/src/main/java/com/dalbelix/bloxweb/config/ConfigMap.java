// Replacement for the maker's config library (ConfigMap), written from the project's calls.
package com.dalbelix.bloxweb.config;

public interface ConfigMap {
  String getString(String key, String defaultValue);
  String getStringError(String key);
}
