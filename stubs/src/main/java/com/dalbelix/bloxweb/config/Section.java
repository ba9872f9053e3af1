// Replacement for the maker's config library (Section): one `[name]` section of a Config file.
package com.dalbelix.bloxweb.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Section implements ConfigMap {
  private final String name;
  private final Section parent;
  final Map<String, String> values = new LinkedHashMap<>();

  Section(String name, Section parent) {
    this.name = name;
    this.parent = parent;
  }

  public String getName() {
    return name;
  }

  public String getString(String key) {
    String v = values.get(key);
    return v == null && parent != null ? parent.getString(key) : v;
  }

  public String getString(String key, String defaultValue) {
    String v = getString(key);
    return v == null ? defaultValue : v;
  }

  public String getStringError(String key) {
    String v = getString(key);
    if (v == null) {
      throw new IllegalArgumentException("missing key '" + key + "' in section [" + name + "]");
    }
    return v;
  }

  /** The part of the section name after the first sep, e.g. "foo" for "notifier:foo". */
  public String getSectionPostfixName(char sep) {
    int i = name.indexOf(sep);
    return i < 0 ? "" : name.substring(i + 1);
  }
}
