package com.dalbelix.workflow.task;

/**
 * Synchronous task that logs a message.
 * 
 * @workflow.property msg The message to be logged.
 * @workflow.property level The logging level for this message. Can be set to
 *                          one of 'info' (default), 'warn', 'error', or
 *                          'debug'.
 */
public class Log extends SyncTask.AbstractSyncTask
{
  /**
   * Levels accepted after normalization. 'warn' is stored as 'warning'.
   */
  private static final String[] LEVELS = {"error", "warning", "debug", "info"};

  private String _msg = null;
  private String _level = null;

  public void start()
  {
    _msg = getString("msg");
    _level = getString("level", "info");
    _level = _level.toLowerCase();
    
    // Any value starting with 'warn' or 'info' is normalized. For example, 'WARNINGS' becomes
    // 'warning' and 'information' becomes 'info'.
    if(_level.startsWith("warn"))
      _level = "warning";
    else if(_level.startsWith("info"))
      _level = "info";

    // Other values must match a level exactly, or start fails.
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
    if (_level.equalsIgnoreCase("error"))
      error(_msg);
    else if (_level.equalsIgnoreCase("warning"))
      warn(_msg);
    else if (_level.equalsIgnoreCase("debug"))
      debug(_msg);
    else if (_level.equalsIgnoreCase("info"))
      info(_msg);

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
