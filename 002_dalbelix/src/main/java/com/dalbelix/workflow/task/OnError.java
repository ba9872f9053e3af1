package com.dalbelix.workflow.task;

/**
 * Possible actions to take on error.
 */
public enum OnError
{
  /**
   * Fail the task when an error occurs.
   */
  FAIL,
  
  /**
   * Ignore anything that occurs.
   */
  IGNORE,
  
  /**
   * Log a warning when an error occurs.
   */
  WARN;
}
