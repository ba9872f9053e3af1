package com.dalbelix.workflow.typesystem;

import java.util.Set;

/**
 * Generic value with type information.
 */
public interface TypedValue {

  /**
   * @return
   *   Warnings associated with the constructor or parsing if any. May be empty.
   *   The warnings do not include parsing errors.
   */
  Set<String> getWarnings();
}
