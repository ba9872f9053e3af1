/*
 * Holds shared string constants, each beginning with a dollar sign.
 */
package com.dalbelix.workflow.lang

object Constants {
    val SCALAR_VARARGS = "$scalar_varargs"
    val SET_VARARGS = "$set_varargs"
    val OPTIONAL_OUTPUT_BOUND_PREFIX = "$"
}
