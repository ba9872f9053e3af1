package com.dalbelix.workflow.task;

import java.util.Set;

/**
 * Synchronous task that logs all messages provided in a set.
 * 
 * @workflow.property msg The set of messages to be logged.
 * @workflow.property level The logging level for these messages. Can be set to
 *                          one of 'info' (default), 'warning', 'error', or
 *                          'debug'.
 */
public class LogAll extends SyncTask.AbstractSyncTask
{
  /**
   * Levels are accepted as given after lowercasing. Unlike Log there is no normalization, so
   * 'warn' is rejected.
   */
  private static final String[] LEVELS = {"error", "warning", "debug", "info"};

  private Set<String> _msgs = null;
  private String _level = null;

  public void start()
  {
    _msgs = getOptionalSet("msg");
    _level = getString("level", "info");
    // Only case is ignored: 'Error' passes, 'errors' does not.
    _level = _level.toLowerCase();
    checkValidLevel();    
  }

  public ResponseAction executeSync()
  {
    if (exec())
      return success;
    return fail;
  }

  private boolean exec()
  {
    // Every message in the set is logged at the same level, in the set's iteration order.
    if (_level.equalsIgnoreCase("error"))
      for (String msg : _msgs)
        error(msg);
    else if (_level.equalsIgnoreCase("warning"))
      for (String msg : _msgs)
        warn(msg);
    else if (_level.equalsIgnoreCase("debug"))
      for (String msg : _msgs)
        debug(msg);
    else if (_level.equalsIgnoreCase("info"))
      for (String msg : _msgs)
        info(msg);

    return true;
  }
  
  private void checkValidLevel()
  {
    boolean isValidLevel = false;
    for (String level : LEVELS)
      if(_level.equals(level))
      {
        isValidLevel = true;
        break;
      }
    
    if (!isValidLevel)
      throw fail("Invalid level '" + _level + "'");
  }
}
