/*
 * Single key of type "var" holding varname, used directly as key.
 */
package com.dalbelix.workflow.lang

import com.dalbelix.generator.simple.DatalogBuilder._

class OneKeySpace(varname : String) extends
  KeySpace(List("var"), List(literal(varname)))
