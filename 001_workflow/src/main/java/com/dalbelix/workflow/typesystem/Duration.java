package com.dalbelix.workflow.typesystem;

import com.google.common.collect.ImmutableSet;
import com.dalbelix.workflow.task.TaskConfig.TimeResolution;

import java.util.Collections;
import java.util.Set;

/**
 * An object representing a period of time.
 */
@SuppressWarnings("checkstyle:DesignForExtension")
public final class Duration implements TypedValue {

  private final int                _length;
  private final TimeResolution     _resolution;
  private final boolean            _specHasResolution;
  private final Set<String>        _warnings;

  /**
   * Constructs a new duration from a string of the form "\d+(ms|[smhdMy])"
   * used for durations in workflow specs. A spec without a resolution suffix
   * is read as seconds and produces a deprecation warning.
   *
   * @param rawSpec
   *    The duration specification.
   *
   * @throws IllegalArgumentException
   *   If the duration is invalid.
   */
  public Duration(String rawSpec) {
    if (rawSpec == null) {
      throw new IllegalArgumentException("Null string cannot be parsed into a Duration.");
    }
    // Surrounding whitespace is dropped, so " 5m " parses the same as "5m".
    String spec = rawSpec.trim();
    if (spec.isEmpty()) {
      throw new IllegalArgumentException("Empty string cannot be parsed into a Duration.");
    }
    int lastCharPos = spec.length() - 1;
    String lengthString = null;
    boolean hasResolution = true;
    // The two-letter "ms" suffix must be checked before the one-letter ones, or "500ms" would end
    // in 's' and leave "500m", which does not parse. Example: "500ms" has lastCharPos 4, so
    // substring(0, 3) gives "500".
    if (spec.endsWith("ms")) {
      _resolution = TimeResolution.MILLISECONDS;
      lengthString = spec.substring(0, lastCharPos - 1);
    } else {
      // Example: "90m" gives "90" with MINUTES.
      lengthString = spec.substring(0, lastCharPos);
      switch (spec.charAt(lastCharPos)) {
        case 's':
          _resolution = TimeResolution.SECONDS;
          break;
        case 'm':
          _resolution = TimeResolution.MINUTES;
          break;
        case 'h':
          _resolution = TimeResolution.HOURS;
          break;
        case 'd':
          _resolution = TimeResolution.DAYS;
          break;
        case 'M':
          _resolution = TimeResolution.MONTHS;
          break;
        case 'y':
          _resolution = TimeResolution.YEARS;
          break;
        // With no recognised suffix, the whole spec is read as seconds. "30" becomes 30 seconds
        // with a warning, while "30x" fails when it is parsed below.
        default:
          _resolution = TimeResolution.SECONDS;
          lengthString = spec;
          hasResolution = false;
      }
    }
    _specHasResolution = hasResolution;
    if (! _specHasResolution)
      _warnings = ImmutableSet.of("Duration '" + rawSpec + "' was specified without a resolution part. " +
                                  "This is deprecated and will become an error in future releases.");
    else
      _warnings = Collections.emptySet();
    try {
      // Trimming again accepts a space before the suffix, as in "5 m". parseInt also accepts a
      // leading '+' or '-'.
      _length = Integer.parseInt(lengthString.trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Value '" + rawSpec
          + "' cannot be parsed into a Duration.", e);
    }
    // Zero is accepted; only negative lengths are rejected.
    if (_length < 0) {
      throw new IllegalArgumentException("Duration length must be positive.");
    }
  }

  /**
   * Constructs a new duration object.
   *  
   * @param length
   *    The duration's length (positive).
   *    
   * @param resolution
   *    The duration's resolution.
   */
  public Duration(int length, TimeResolution resolution) {
    if (length < 0) {
      throw new IllegalArgumentException("Duration length must be positive.");
    }
    if (resolution == null) {
      throw new IllegalArgumentException("TimeResolution is mandatory.");
    }
    _length = length;
    _resolution = resolution;
    _specHasResolution = true;
    _warnings = Collections.emptySet();
  }

  /**
   * @return
   *    The duration's length (positive).
   */
  public int length() { return _length; }

  /**
   * @return
   *    The duration's resolution.
   */
  public TimeResolution resolution() { return _resolution; }

  /**
   * Always true for durations built from a length and resolution. It is false only for a spec
   * without a suffix.
   */
  public boolean specHasResolution() { return _specHasResolution; }
  
  /**
   * Empty unless the spec had no suffix. Both sets returned here are immutable.
   */
  public Set<String> getWarnings() { return _warnings; }

  /**
   * Calculates duration length in miliseconds. Might throw runtime exception
   * if the value cannot be represented as an integer.
   *
   * @return The length of the duration object in miliseconds
   */
  public int msec() {
    // The multiplications below are int and wrap silently. The sign check reports results that
    // come out negative. Example: 25 days is 2,160,000,000 ms, which is above 2,147,483,647, so it
    // wraps negative and throws.
    int value;
    switch (_resolution) {
    case MILLISECONDS:
      value = _length;
      break;
    case SECONDS:
      value = _length * 1000;
      break;
    case MINUTES:
      value = _length * 60 * 1000;
      break;
    case HOURS:
      value = _length * 60 * 60 * 1000;
      break;
    case DAYS:
      value = _length * 60 * 60 * 24 * 1000;
      break;
    // MONTHS and YEARS land here, so specs ending in 'M' or 'y' parse but throw on conversion.
    default:
      throw new RuntimeException("Unexpected resolution: " + _resolution);
    }

    if (value < 0) {
      throw new RuntimeException("Integers cannot represent " + _length + " "
          + _resolution + " in milliseconds.");
    }

    return value;
  }

  /**
   * Calculates duration length in seconds. Might throw runtime exception if
   * the value cannot be represented as an integer.
   *
   * @return The length of the duration object in seconds
   */
  public int seconds() {
    int value;
    switch (_resolution) {
    case MILLISECONDS:
      // Integer division truncates: 1500 ms gives 1 second.
      value = _length / 1000;
      break;
    case SECONDS:
      value = _length;
      break;
    case MINUTES:
      value = _length * 60;
      break;
    case HOURS:
      value = _length * 60 * 60;
      break;
    case DAYS:
      value = _length * 60 * 60 * 24;
      break;
    default:
      throw new RuntimeException("Unexpected resolution: " + _resolution);
    }

    if (value < 0) {
      throw new RuntimeException("Integers cannot represent " + _length + " "
          + _resolution + " in seconds.");
    }

    return value;
  }

  /**
   * Calculates duration length in minutes. Might throw runtime exception if
   * the value cannot be represented as an integer.
   *
   * @return The length of the duration object in minutes
   */
  public int minutes() {
    int value;
    switch (_resolution) {
    case MILLISECONDS:
      // Truncates at each step: 119,999 ms gives 119 seconds, then 1 minute.
      value = _length / 1000 / 60;
      break;
    case SECONDS:
      value = _length / 60;
      break;
    case MINUTES:
      value = _length;
      break;
    case HOURS:
      value = _length * 60;
      break;
    case DAYS:
      value = _length * 60 * 24;
      break;
    default:
      throw new RuntimeException("Unexpected resolution: " + _resolution);
    }

    if (value < 0) {
      throw new RuntimeException("Integers cannot represent " + _length + " "
          + _resolution + " in minutes.");
    }

    return value;
  }

  /**
   * Calculates duration length in hours. Might throw runtime exception if
   * the value cannot be represented as an integer.
   *
   * @return The length of the duration object in hours
   */
  public int hours() {
    int value;
    switch (_resolution) {
    case MILLISECONDS:
      value = _length / 1000 / 60 / 60;
      break;
    case SECONDS:
      value = _length / 60 / 60;
      break;
    case MINUTES:
      value = _length / 60;
      break;
    case HOURS:
      value = _length;
      break;
    case DAYS:
      value = _length * 24;
      break;
    default:
      throw new RuntimeException("Unexpected resolution: " + _resolution);
    }

    if (value < 0) {
      throw new RuntimeException("Integers cannot represent " + _length + " "
          + _resolution + " in hours.");
    }

    return value;
  }

  /**
   * Calculates duration length in days. Might throw runtime exception if
   * the value cannot be represented as an integer.
   *
   * @return The length of the duration object in days
   */
  public int days() {
    int value;
    switch (_resolution) {
      case MILLISECONDS:
        // Anything under a full day gives 0, e.g. 23 HOURS gives 0 days.
        value = _length / 1000 / 60 / 60 / 24;
        break;
      case SECONDS:
        value = _length / 60 / 60 / 24;
        break;
      case MINUTES:
        value = _length / 60 / 24;
        break;
      case HOURS:
        value = _length / 24;
        break;
      case DAYS:
        value = _length;
        break;
      default:
        throw new RuntimeException("Unexpected resolution: " + _resolution);
    }

    if (value < 0) {
      throw new RuntimeException("Integers cannot represent " + _length + " "
          + _resolution + " in days.");
    }

    return value;
  }

  /**
   * @return
   *   A readable representation of the duration (length and resolution).
   */
  @Override
  public String toString() {
    // Uses the resolution's string form as is; toLogiQL lower-cases it instead.
    return _length + " " + _resolution;
  }

  /**
   * @return
   *   A representation of the duration as a LogiQL value.
   */
  public String toLogiQL() { 
    return _length + " " + _resolution.toString().toLowerCase(); 
  }
}
