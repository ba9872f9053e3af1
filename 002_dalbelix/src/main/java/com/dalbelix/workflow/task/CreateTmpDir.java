package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Create a temporary directory.  If no options are supplied, then the
 * default tmp dir of the system is used (system property java.io.tmpdir), 
 * and no timestamp is included.  A timestamp formatted with the supplied
 * SimpleDateFormat pattern can be appended to an optional prefix string
 * for the tmpdir name.
 * 
 * Notice: This class is not thread safe.
 */
public class CreateTmpDir extends AsyncTask.AbstractAsyncTask
{
  private String _parentPath = null;
  private String _prefix     = null;
  private String _timestamp  = null;

  /**
   * Configures the task based on the options and actions passed into this
   * task.
   */
  public void start()
  {
    _parentPath = getString("parent", "");
    _prefix = getString("prefix", "");
    _timestamp = getString("timestamp", "");
  }

  /**
   * Submit the creation of a tmp dir for asynchronous execution.
   *
   * @return A CompletableFuture object that will contain the result of this
   *         action and all related ACTION data.
   */
  public CompletableFuture<ResponseAction> execute()
  {
    return submit(new Callable<ResponseAction>()
    {
      @Override
      public ResponseAction call() throws Exception
      {
        File parentDir = null;

        if (!_parentPath.isEmpty())
        {
          parentDir = new File(_parentPath);
          if (!parentDir.exists())
          {
            // The parent is created when missing so createTempDir has somewhere to create the
            // directory.
            parentDir.mkdirs();
          }
        }
        else
        {
          String systemTmpDir = System.getProperty("java.io.tmpdir");
          // When java.io.tmpdir is unset or empty, parentDir stays null and is passed through as
          // null.
          if ((null != systemTmpDir) && !systemTmpDir.isEmpty())
          {
            parentDir = new File(systemTmpDir);
          }
        }

        String prefix = _prefix;
        if (!_timestamp.isEmpty())
        {
          // timestamp is a SimpleDateFormat pattern, and an invalid pattern throws
          // IllegalArgumentException inside the task. With prefix "run_" and "yyyyMMdd", the
          // prefix becomes "run_" followed by the 8-digit date.
          SimpleDateFormat sdf = new SimpleDateFormat(_timestamp);
          prefix += sdf.format(new Date());
        }

        // prefix cannot be null here because _prefix defaults to "". "tmp" is used only when both
        // prefix and timestamp are empty.
        if ((null == prefix) || prefix.isEmpty())
        {
          prefix = "tmp";
        }

        File tmpDir = FileUtils.createTempDir(prefix, parentDir);

        // log message up to the parent
        info("Created tmp directory '" + tmpDir.getAbsolutePath() + "'");

        // The absolute path is returned under key "dir" for later tasks.
        return createScalarResponse("dir", tmpDir.getAbsolutePath());
      }
    });
  } // execute
}
