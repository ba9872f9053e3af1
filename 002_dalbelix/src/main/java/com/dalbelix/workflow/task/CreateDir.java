package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;

import java.io.File;

/**
 * Create the configured directory.  Uses java.io.File to create the full
 * path to the directory name, creating all the parent directories required.
 * 
 * NOTE:  Not thread safe.
 */
public class CreateDir extends SyncTask.AbstractSyncTask
{
  private String _dir = null;

  public void start()
  {
    _dir = getString("dir", "");
  }

  /**
   * Attempt to create the configured directory.  Does not check for write
   * permissions, nor attempt to correct permissions on an existing path.
   *
   * @return The result of this action.  This is a success unless the path
   *         represents an existing file, which is a failure.
   */
  public ResponseAction executeSync()
  {
    File f = new File(_dir);

    // An existing plain file fails the task. An existing directory is accepted as is.
    if (FileUtils.isExistingFile(f))
    {
      throw fail("Cannot create directory.  '" + _dir + "' is an existing file");
    }

    if (!f.exists())
    {
      // The mkdirs result is not checked, so the info line below is logged even if creation
      // failed.
      f.mkdirs();   // we don't care if this fails
    }

    info("Created directory '" + _dir + "'");
    return success;
  }
}
