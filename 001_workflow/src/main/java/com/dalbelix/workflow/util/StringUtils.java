/*
 * String checks: emptiness that counts null as empty, and detection of '*' or '?' wildcards.
 */
package com.dalbelix.workflow.util;

/**
 * Utility class for string functions.
 */
public class StringUtils
{

  public static boolean isEmpty(String str) {
    return null == str || str.isEmpty();
  }

  public static boolean isWildcard(String str) {
    return (str.indexOf('*') != -1 || str.indexOf('?') != -1);
  }

}
