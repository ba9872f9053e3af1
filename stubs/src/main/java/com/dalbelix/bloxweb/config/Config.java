// Replacement for the maker's config library (Config): a `key = value` file with `[sections]`
// and `#` comments; keys and sections missing here are looked up in the parent Config.
package com.dalbelix.bloxweb.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Config {
  private final Config parent;
  private final Map<String, String> values = new LinkedHashMap<>();
  private final Map<String, Section> sections = new LinkedHashMap<>();

  public Config(File file) {
    this(file, null);
  }

  public Config(File file, Config parent) {
    this.parent = parent;
    if (file == null) {
      return;
    }
    List<String> lines;
    try {
      lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException("cannot read config file " + file, e);
    }
    Map<String, String> current = values;
    for (String raw : lines) {
      String line = raw.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      if (line.startsWith("[") && line.endsWith("]")) {
        String name = line.substring(1, line.length() - 1).trim();
        Section s = sections.get(name);
        if (s == null) {
          s = new Section(name, parent == null ? null : parent.findSection(name));
          sections.put(name, s);
        }
        current = s.values;
        continue;
      }
      int eq = line.indexOf('=');
      if (eq < 0) {
        throw new IllegalArgumentException("bad line in config file " + file + ": " + raw);
      }
      current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
  }

  private String get(String key) {
    String v = values.get(key);
    return v == null && parent != null ? parent.get(key) : v;
  }

  private Section findSection(String name) {
    Section s = sections.get(name);
    return s == null && parent != null ? parent.findSection(name) : s;
  }

  public boolean contains(String key) {
    return get(key) != null;
  }

  public String getStringError(String key) {
    String v = get(key);
    if (v == null) {
      throw new IllegalArgumentException("missing config key '" + key + "'");
    }
    return v;
  }

  public int getIntError(String key) {
    String v = getStringError(key);
    try {
      return Integer.parseInt(v);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("config key '" + key + "' is not an integer: " + v);
    }
  }

  /** The value of key split at commas and whitespace; empty if the key is absent. */
  public List<String> getList(String key) {
    String v = get(key);
    List<String> out = new ArrayList<>();
    if (v != null) {
      for (String s : v.split("[,\\s]+")) {
        if (!s.isEmpty()) {
          out.add(s);
        }
      }
    }
    return out;
  }

  public boolean hasSection(String name) {
    return findSection(name) != null;
  }

  public Section getSection(String name) {
    Section s = findSection(name);
    if (s == null) {
      throw new IllegalArgumentException("missing config section [" + name + "]");
    }
    return s;
  }

  /** Sections whose name starts with prefix, this file's first, then the parent's not overridden. */
  public Collection<Section> getSectionsByPrefix(String prefix) {
    Map<String, Section> found = new LinkedHashMap<>();
    for (Config c = this; c != null; c = c.parent) {
      for (Section s : c.sections.values()) {
        if (s.getName().startsWith(prefix)) {
          found.putIfAbsent(s.getName(), s);
        }
      }
    }
    return new ArrayList<>(found.values());
  }
}
