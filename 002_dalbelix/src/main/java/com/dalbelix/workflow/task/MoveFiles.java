package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous task for moving files
 * 
 * @workflow.property src A set of glob patterns elements, representing the
 *                     files to be moved. e.g. /tmp/d*.txt.
 * @workflow.property dest A destination file or directory. If this represents
 *                     a folder, then all the source files will be moved into
 *                     that folder. If this corresponds to a file, then it will
 *                     be considered an error if there is more than one file to
 *                     be moved.
 */
public class MoveFiles extends AsyncTask.AbstractAsyncTask
{
  private Set<String> _srcPatterns = null;
  private String _dest = null;

  @Override
  public void start()
  {
    _srcPatterns = getOptionalSet("src");
    _dest = getString("dest");
  }

  @Override
  public CompletableFuture<ResponseAction> execute()
  {
    return submit(new Callable<ResponseAction>()
    {
      @Override
      public ResponseAction call() throws Exception
      {
        if (exec())
          return success;
        else
          return fail;
      }
    });
  }
  
  private boolean exec()
  {
    List<File> files = new ArrayList<File>();
    
    // Matches from all patterns are pooled. If no pattern matches anything, that is an error.
    for (String srcPattern : _srcPatterns)
    {
      files.addAll(FileUtils.findMatchingFiles(srcPattern));
    }

    if (files.isEmpty())
    {
      error("Found no files to move");
      return false;
    }

    File dest = new File(_dest);
    
    // An existing directory receives each file under its own name. Anything else is treated as a
    // single target file path.
    if (FileUtils.isExistingDirectory(dest))
    {
      for (File f : files)
      {
        // renameTo returns false instead of throwing. Files moved before a failure stay moved.
        if (!f.renameTo(new File(dest, f.getName())))
        {
          error("Moving '" + f.getAbsolutePath() + "' to '" + _dest
              + "' failed");
          return false;
        }
      }
    }
    else
    {
      // With a file target, more than one match is refused because only one file can take that
      // path.
      if (files.size() > 1)
      {
        error("Cannot move multiple src files to a single destination file");
        return false;
      }
      else
      {
        // Missing parent directories of the target file are created first.
        File parent = dest.getParentFile();
        if (null != parent && !parent.exists())
          parent.mkdirs();
        
        if (!files.get(0).renameTo(dest))
        {
          error("Moving '" + files.get(0).getAbsolutePath() + "' to '" + _dest
              + "' failed");
          return false;
        }
      }
    }
    
    info("Finished moving files to '" + _dest + "'");
    return true;
  }
}
