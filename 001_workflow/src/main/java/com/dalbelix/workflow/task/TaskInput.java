/*
 * Typed readers over a task's config map, in which every key maps to a set of strings. Required
 * readers throw a RuntimeException carrying getMissingParameterMessage when the key is absent.
 * Optional readers return Optional.empty() or a default instead, and scalar readers also demand
 * exactly one value in the set. The int, boolean, file, protobuf and TypedValue readers all build
 * on getScalar or get, so the same absent-key and non-scalar rules hold for them. TypedValue
 * warnings and deprecated keys are reported through warn from TaskLogging.
 */
package com.dalbelix.workflow.task;

import com.google.protobuf.Message;
import com.googlecode.protobuf.format.JsonFormat;
import com.dalbelix.bloxweb.JsonFormatFactory;
import com.dalbelix.workflow.lang.Constants;
import com.dalbelix.workflow.typesystem.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public interface TaskInput extends TaskLogging {

  public static final String TASK_IMPLEMENTATION_CLASS_PARAM =
    "task_implementation_class";

  public static final String DRIVER_META_PARAM = "driver_meta";

  public Map<String, Set<String>> config();

  default public Set<String> get(String key) {
    // The test is containsKey rather than a null check, so a key present with a null value passes
    // it and returns null.
    if (config().containsKey(key)) {
      return config().get(key);
    } else {
      throw new RuntimeException(getMissingParameterMessage(key));
    }
  }

  default public String getMissingParameterMessage(String key) {
    return "Could not load task parameter keyed by '" + key +
        "'. This means that the workflow workspace enabled a task but the " +
        "parameter '" + key + "' could not be computed. " +
        "This may be due to, for example, a predicate binding to " +
        "an empty predicate, or a string template using a variable " +
        "that is not set.";
  }

  /**
   * ofNullable does not tell an absent key from one mapped to null; both give empty here.
   */
  default public Optional<Set<String>> getOptional(String key) {
    return Optional.ofNullable(config().get(key));
  }

  default public Set<String> getRequiredSet(String key) {
    return get(key);
  }

  default public Set<String> getOptionalSet(String key) {
    return getOptional(key).orElse(Collections.<String>emptySet());
  }

  /**
   * An empty set fails just as a set of two does; for {"a","b"} the message reports 2 values.
   */
  default public String getScalar(String key) {
    if (config().containsKey(key)) {
      Set<String> value = config().get(key);
      if (value.size() == 1) {
        return value.iterator().next();
      } else {
        throw new RuntimeException("Config keyed by '" + key +
          "' is not scalar, it has " + value.size() + " values.");
      }
    }
    throw new RuntimeException(getMissingParameterMessage(key));
  }

  /**
   * The default applies only when the key is absent; a present key with zero or several values
   * still throws.
   */
  default public String getScalar(String key, String defaultValue) {
    if (config().containsKey(key)) {
      Set<String> value = config().get(key);
      if (value.size() == 1) {
        return value.iterator().next();
      } else {
        throw new RuntimeException("Config keyed by '" + key +
          "' is not scalar, it has " + value.size() + " values.");
      }
    }
    return defaultValue;
  }

  /**
   * Integer.parseInt throws NumberFormatException for a non-integer scalar such as "1.5", and it
   * reaches the caller as is.
   */
  default public int getInt(String key) {
    return Integer.parseInt(getScalar(key));
  }

  default public int getInt(String key, int defaultValue) {
    if (config().containsKey(key)) {
      return Integer.parseInt(getScalar(key));
    }
    return defaultValue;
  }

  /**
   * Any value beginning with t or T counts as true, so "true", "T" and "tomato" give true, while
   * "yes", "1" and "" give false.
   */
  default public boolean getBoolean(String key) {
    String str = getScalar(key);
    return str != null && !str.isEmpty() &&
        str.toLowerCase().startsWith("t");
  }

  /**
   * Returns a boxed Boolean, and the default is used only when the key is absent.
   */
  default public Boolean getBoolean(String key, boolean defaultValue) {
    if (config().containsKey(key)) {
      return getBoolean(key);
    }
    return defaultValue;
  }

  default public String getString(String key) {
    return getScalar(key);
  }

  default public String getString(String key, String defaultValue) {
    return getScalar(key, defaultValue);
  }

  /**
   * A present key must still be scalar, so a multi-valued key throws here instead of giving empty;
   * the Optional readers below follow the same rule.
   */
  default public Optional<String> getOptionalString(String key) {
    if (config().containsKey(key)) {
      return Optional.of(getScalar(key));
    } else {
      return Optional.empty();
    }
  }

  default public Optional<File> getOptionalFile(String key) {
    if (config().containsKey(key)) {
      // The path is wrapped as given; nothing checks that the file exists.
      return Optional.of(new File(getScalar(key)));
    }
    return Optional.empty();
  }

  default public Optional<Integer> getOptionalInt(String key) {
    if (config().containsKey(key)) {
      return Optional.of(getInt(key));
    }
    return Optional.empty();
  }

  default public Optional<Boolean> getOptionalBoolean(String key) {
    if (config().containsKey(key)) {
      return Optional.of(getBoolean(key));
    }
    return Optional.empty();
  }

  /**
   * Returns whether an optional task output parameter is effectively bound.
   */
  default boolean isOptionalOutputBound(String key) {
    // Binding is signalled by a separate marker key, made of this prefix followed by the output
    // key; only its presence matters, not its value.
    return config().containsKey(Constants.OPTIONAL_OUTPUT_BOUND_PREFIX() + key);
  }

  // Convenient access to varargs' keys.

  default Set<String> getScalarVarArgs() {
    // With no varargs bound, this and getSetVarArgs return an empty set rather than throwing.
    return getOptionalSet(Constants.SCALAR_VARARGS());
  }

  default Set<String> getSetVarArgs() {
    return getOptionalSet(Constants.SET_VARARGS());
  }

  // access to message types in JSON format

  default Message getMessage(String key, Message.Builder type) {
    // The JSON is merged into the builder passed in, so any fields already set on that builder
    // carry into the result.
    return parseMessage(key, getScalar(key), type);
  }

  default Optional<Message> getOptionalMessage(String key, Message.Builder type) {
    return getOptionalString(key).map((json) -> parseMessage(key, json, type));
  }

  default <T extends Message> Optional<T> getOptionalMessage(String key,
      Class<T> type) {
    return getOptionalString(key).map((json) -> parseMessage(key, json, type));
  }

  default <T extends Message> Optional<Set<T>> getOptionalMessageSet(String key,
      Class<T> type) {
    // Each string in the set is parsed on its own; equal parsed messages collapse into one
    // element, and the first element that fails to parse throws.
    return getOptional(key).map((jsons) -> jsons.stream()
        .map((json) -> TaskInput.this.<T>parseMessage(key, json, type))
        .collect(Collectors.<T>toSet()));
  }

  default <T extends Message> Set<T> getMessageSet(String key,
      Class<T> type) {
    // An absent key throws through get, unlike getOptionalMessageSet.
    return get(key).stream()
        .map((json) -> TaskInput.this.<T>parseMessage(key, json, type))
        .collect(Collectors.<T>toSet());
  }

  default <T extends Message> T getMessage(String key, Class<T> type) {
    return parseMessage(key, getScalar(key), type);
  }

  @SuppressWarnings("unchecked")
  default <T extends Message> T parseMessage(
      String key, String json, Class<T> type) {
    // Calls the message class's static newBuilder() reflectively to get an empty builder of type
    // T, then merges the JSON in strict mode. Any failure, from a missing newBuilder to malformed
    // JSON, becomes a RuntimeException naming the key and the message type.
    try {
      Message.Builder builder =
          (Message.Builder) type.getMethod("newBuilder").invoke(null);
      JsonFormatFactory.create(JsonFormat.Strictness.STRICT).merge(
              new ByteArrayInputStream(json.getBytes("UTF-8")), builder);
      return (T) builder.build();
    } catch (Exception exception) {
      throw new RuntimeException("Argument keyed by '" + key +
          "' does not conform with protocol message '" +
          type.getSimpleName() + "'.");
    }
  }

  default Message parseMessage(
      String key, String json, Message.Builder type) {
    try {
      // This changes the caller's builder, so calling twice with the same builder merges both
      // inputs. Its error message names the builder's class, not the message class.
      JsonFormatFactory.create(JsonFormat.Strictness.STRICT).merge(
          new ByteArrayInputStream(json.getBytes("UTF-8")), type);
      return type.build();
    } catch (Exception exception) {
      throw new RuntimeException("Argument keyed by '" + key +
          "' does not conform with protocol message '" +
          type.getClass().getSimpleName() + "'.");
    }
  }

  // Access to predefined extended types.
  default <T extends TypedValue> T getTypedValue(String key, Class<T> type) {
    // Builds the value from the scalar string, then passes each warning the value collected to
    // warn, which prefixes the task ref.
    T value = createTypedValue(getString(key), type);
    value.getWarnings().stream().forEach(warning -> warn(warning));
    return value;
  }

  default <T extends TypedValue> Optional<T> getOptionalTypedValue(
      String key, Class<T> type) {
    if (config().containsKey(key)) {
      return Optional.of(getTypedValue(key, type));
    } else {
      return Optional.empty();
    }
  }

  default <T extends TypedValue> T getTypedValue(
      String key, String defaultValue, Class<T> type) {
    // The default text is used only when the key is absent; it then goes through the same
    // construction and warnings.
    T value = createTypedValue(getString(key, defaultValue), type);
    value.getWarnings().stream().forEach(warning -> warn(warning));
    return value;
  }

  public static <T extends TypedValue> T createTypedValue(String text, Class<T> type) {
    T value;
    try {
      // T needs a public constructor that takes one String; a missing constructor or one that
      // throws is wrapped in a RuntimeException.
      value = type.getConstructor(String.class).newInstance(text);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return value;
  }

  // deprecated parameters.
  default void deprecated(String key, Optional<String> substitute) {
    if (config().containsKey(key)) {
      // With substitute Optional.of("new_key"), the warning ends "is deprecated:new_key"; with
      // empty, it ends "is deprecated".
      String str = substitute.isPresent()? ":" + substitute.get() : "";
      warn("Parameter key '" + key + "' is deprecated" + str);
    }
  }

}
