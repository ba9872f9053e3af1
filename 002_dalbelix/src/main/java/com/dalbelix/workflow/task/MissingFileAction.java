package com.dalbelix.workflow.task;

/**
 * Possible actions to take if files are missing.
 */
public enum MissingFileAction
{
  /**
   * Fail the task when files are missing.
   */
  FAIL,
  
  /**
   * Ignore missing files.
   */
  IGNORE,
  
  /**
   * Log a warning when a file is missing.
   */
  WARN;
}
