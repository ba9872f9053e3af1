/*
 * Builds a JCommander command-line parser bound to the given object's annotated fields.
 */
package com.dalbelix.workflow;

import com.beust.jcommander.JCommander;

public class JCommanderFactory {

  public static JCommander create(Object object) {
    return new JCommander(object);
  }

}
