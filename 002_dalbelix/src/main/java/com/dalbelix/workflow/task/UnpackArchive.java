/*
 * Unpacks every archive matched by the configured file patterns into a destination directory on a
 * background worker, and answers with the absolute paths of all extracted files. start() reads the
 * options into fields, so it must run before execute(). execute() submits exec(), which globs each
 * pattern, extracts each match through extractAllFiles() and gathers the results in one set. The
 * destination defaults to the temp directory when none is given. A pattern with no match or a
 * failed extraction ends the run with fail, and files already unpacked stay on disk.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class UnpackArchive extends AsyncTask.AbstractAsyncTask
{
  private Set<String> _archives = null;
  private String _dest = null;
  private boolean _uniqueNames = false;

  public void start()
  {
    _archives = getOptionalSet("archives");

    _dest = getString("dest", null);
    if (StringUtils.isEmpty(_dest))
    {
      _dest = FileUtils.getTempDirName();
    }

    _uniqueNames = getBoolean("unique_names", false);
  }

  public CompletableFuture<ResponseAction> execute()
  {
    return submit(new Callable<ResponseAction>() {
      public ResponseAction call() throws Exception
      {
        return exec();
      }
    });
  }

  private ResponseAction exec()
  {
    // Being a set, a file produced by two archives or reached through two patterns is reported
    // once.
    Set<File> allUnpackedFiles = new HashSet<File>();
    boolean destDirExists;

    File dest = new File(_dest);

    // This is checked once, before the loop, so unique subdirectories depend on the directory
    // existing before the task ran, not on earlier archives having created it.
    destDirExists = FileUtils.isExistingDirectory(dest);

    if (!destDirExists)
    {
      File parentDir = dest.getParentFile();

      if (null != parentDir && !FileUtils.isExistingDirectory(parentDir))
      {
        parentDir.mkdirs();
      }
    }

    for (String pattern : _archives)
    {
      List<File> archives = FileUtils.findMatchingFiles(pattern);

      if (archives.isEmpty())
      {
        error("No archives found that match '" + pattern + "'");
        return fail;
      }

      for (File archive : archives)
      {
        File currentDest = dest;

        if (destDirExists)
        {
          if (_uniqueNames)
          {
            String newSrcDirName = FileUtils.removeExtension(archive.getName());
            // Each archive gets its own new directory under dest, made from the archive name
            // without its extension (data.zip gives data), so same-named entries from different
            // archives do not land in one place.
            currentDest = FileUtils.createTempDir(newSrcDirName, dest);
          }
        }
        else
        {
          File parentDir = dest.getParentFile();

          if (null != parentDir && !FileUtils.isExistingDirectory(parentDir))
          {
            parentDir.mkdirs();
          }
        }

        Set<File> extracted = extractAllFiles(archive, currentDest);
        // A null here means extractAllFiles has already logged the IOException.
        if (null == extracted)
        {
          return fail;
        }
        allUnpackedFiles.addAll(extracted);
      }
    }

    Set<String> fileNames = new HashSet<String>();
    for (File f : allUnpackedFiles)
    {
      fileNames.add(f.getAbsolutePath());
    }

    return createSetResponse("files", fileNames);
  }

  private Set<File> extractAllFiles(File archive, File dest)
  {
    try
    {
      info("Unpacking archive '"
          + archive.getAbsolutePath() + "' into '"
          + dest.getAbsolutePath() + "'");
      return FileUtils.extractAllZipFiles(archive, dest);
    }
    catch (IOException ex)
    {
      error("unpacking archive '"
          + archive.getAbsolutePath()
          + "' failed: " + ex.getMessage());
    }

    return null;
  }

}
