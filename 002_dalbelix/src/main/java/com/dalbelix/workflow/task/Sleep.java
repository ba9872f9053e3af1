/*
 * Logs 'msg' at a chosen level and then blocks the calling thread for 'time' seconds. start
 * normalizes the level and rejects anything outside the four known names. executeSync logs the
 * message, sleeps and returns success.
 */
package com.dalbelix.workflow.task;

/***********************************************************************
// Class: Sleep
//
// This task prints a message and the sleeps for 'time' seconds.
//
*************************************************************************/
public class Sleep extends SyncTask.AbstractSyncTask
{
  private static final String[] LEVELS = new String[] {
    "error",
    "warning",
    "debug",
    "info"
  };

  private String _msg = null;
  private String _level = null;
  private Integer _time = null;

  @Override
  public void start()
  {
    _msg = getString("msg");
    // Converts seconds to the milliseconds Thread.sleep expects; time 5 gives 5000.
    _time = getInt("time") * 1000;
    _level = getString("level", "info");

    _level = _level.toLowerCase();

    // Prefix matching accepts forms such as "WARN" or "information"; anything that is not one of
    // the four names after this step fails checkValidLevel.
    if (_level.startsWith("warn")) {
      _level = "warning";
    } else if (_level.startsWith("info")) {
      _level = "info";
    }

    checkValidLevel();
  }

  public ResponseAction executeSync()
  {
    if (exec()) {
      return success;
    } else {
      return fail;
    }
  }

  private boolean exec()
  {
    if (_level.equalsIgnoreCase("error")) {
      error(_msg);
    } else if (_level.equalsIgnoreCase("warning")) {
      warn(_msg);
    } else if (_level.equalsIgnoreCase("debug")) {
      debug(_msg);
    } else if (_level.equalsIgnoreCase("info")) {
      info(_msg);
    }

    // An interrupt ends the sleep early, is swallowed, and the task still reports success.
    try {
      Thread.sleep(_time);
    } catch (InterruptedException e) {}
    return true;
  }

  private void checkValidLevel() {
    boolean success = false;

    for (String l : LEVELS) {
      if (_level.equals(l)) {
        success = true;
        break;
      }
    }

    if (!success) {
      throw fail("Invalid level '" + _level + "'");
    }
  }
}
