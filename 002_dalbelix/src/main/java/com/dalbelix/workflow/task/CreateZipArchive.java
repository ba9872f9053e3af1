package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a zip from local files, directories and cloud store files matching src_files. The zip is
 * written to a local dest or, for a cloud dest, built in a temp file and uploaded.
 */
public class CreateZipArchive extends AsyncTask.AbstractAsyncTask
{
  private Set<String>         _srcFiles     = null;
  private String              _dest         = null;
  private String              _key          = null;
  private CloudStoreUtils     _cloudStoreUtils = null;
  private MissingFileAction   _ifMissing   = MissingFileAction.WARN;
  private int                 _compressionLevel = -1;

/**
 * Configure this zip archive task based on the parameters passed to this task
 */
  public void start()
  {
    _srcFiles = getOptionalSet("src_files");
    _dest = getString("dest");
    _key = getString("key", null);
    _cloudStoreUtils =
      getCloudStoreUtils(getString("s3_config", null),
                         getString("gs_config", null));

    String ifMissing = getString("if_missing", null);
    if (null != ifMissing)
    {
      _ifMissing = MissingFileAction.valueOf(ifMissing);
    }

    int lvl = getInt("level", -1);
    // Levels outside 0..9 are ignored. -1 keeps the default deflater level and is never passed to
    // setLevel.
    if (lvl >= 0 && lvl <= 9)
    {
      _compressionLevel = lvl;
    }
  }

/**
 * Execute the zip archive task in an asynchronous execution path.
 */
  public CompletableFuture<ResponseAction> execute()
  {
    return submit(new Callable<ResponseAction>()
    {
      @Override
      public ResponseAction call() throws Exception
      {
        return exec();
      }
    });
  }
  
  /**
   * The actual task action that creates a zip archive for the given source
   * files.
   * 
   * @return result of this action.  This will be success once the archive
   *         has been created and, for a cloud store destination, uploaded.
   */
  private ResponseAction exec() throws Exception
  {  
    File archive = null;
    ZipOutputStream zipOut = null;
    Set<File> tmpCopies = new HashSet<File>();

    try
    {
      info("creating zip archive " + _dest);
      boolean isDestUrl = false;

      // if _dest is an URL, create a temp archive to upload
      if (CloudStoreUtils.isStorageServiceURL(_dest))
      {
        // The temp archive is tracked in tmpCopies so the finally block deletes it after upload or
        // on failure. A local dest archive is not tracked.
        archive = FileUtils.createTempFile("archive_", ".zip", null);
        tmpCopies.add(archive);
        isDestUrl = true;
      }
      else
      {
        archive = new File(_dest);
        File destDir = archive.getParentFile();
        if ((null != destDir) && !destDir.exists())
        {
          destDir.mkdirs();
        }
      }

      zipOut =
        new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(
          archive)));
      if (-1 != _compressionLevel)
      {
        zipOut.setLevel(_compressionLevel);
      }
      
      for(String srcFile: _srcFiles)
      {
        // is src_file an URL?
        if (CloudStoreUtils.isStorageServiceURL(srcFile))
        {
          Set<String> matchingFiles = _cloudStoreUtils.findMatchingServiceFiles(srcFile);
          
          if (matchingFiles.isEmpty())
          {
            logMissingFile(srcFile);
          }
          
          for(String remote: matchingFiles)
          {
            File tmpLocalFile = FileUtils.createTempFile();
            // Tracked so the finally block removes it if the download or archiving throws before
            // the explicit delete below.
            tmpCopies.add(tmpLocalFile);
            info("downloading '" + remote + "'");
           _cloudStoreUtils.downloadFile(remote, tmpLocalFile);
           // add it the archive
           addToArchive(zipOut, new File(remote).getName(), tmpLocalFile);
           tmpLocalFile.delete();
           tmpCopies.remove(tmpLocalFile);
          }         
          
          continue;
        }
        

        // src_file may have local searchable wildcards
        List<File> matchingFiles = FileUtils.findMatchingFiles(srcFile);

        if (matchingFiles.isEmpty())
        {
          logMissingFile(srcFile);
        }
        
        for(File f : matchingFiles)
        {
          String p = f.getName();
          if (f.isDirectory())
          {
            // A directory keeps its own name as the top folder, so dir "data" holding "a/b.csv"
            // becomes entry "data/a/b.csv". Empty directories add no entries.
            recursivelyAddToArchive(zipOut, f, f.getName());
          }
          else
          {
            addToArchive(zipOut, p, f);  
          }
        }
      }

      // finish and close must happen before upload so the central directory is written. zipOut is
      // nulled so the finally block doesn't close it twice.
      zipOut.finish();
      zipOut.close();
      zipOut = null;

      // upload to cloud store
      if (isDestUrl)
      {
        info("uploading to '" + _dest + "'");
        // get() blocks until the upload completes, which has to happen before the finally block
        // deletes the temp archive.
        _cloudStoreUtils.upload(archive, _dest, _key).get();
      }

      return success;
    }
    finally
    {
      if (null != zipOut)
      {
        zipOut.finish();
        zipOut.close();
      }

      for(File toDelete: tmpCopies)
      {
        if (toDelete.exists())
        {
          toDelete.delete();
        }
      }
    }
  }
  
  /**
   * Add all files below a directory to the archive.
   *
   * @param zipOut the archive stream
   * @param dir the directory to walk
   * @param workPath relative path of the directory inside the archive
   * @throws IOException
   */
  private void recursivelyAddToArchive(ZipOutputStream zipOut, File dir, String workPath) throws IOException
  {
    File[] children = dir.listFiles();
    // listFiles returns null for an I/O error or a non-directory, and that directory is skipped
    // silently.
    if(null == children)
    {
      return;
    }
    
    for(File f : children)
    {
      String p = workPath + "/" + f.getName();
      if(f.isDirectory())
      {
        recursivelyAddToArchive(zipOut, f, p);
      }
      else
      {
        addToArchive(zipOut, p, f);
      }
    }
  }

  /**
   * Write a single file as an entry of the archive.
   *
   * @param zipOut the archive stream
   * @param relPath  relative file name to be used for the zip slot
   * @param f the file whose content is archived
   * @throws IOException
   */
  private void addToArchive(ZipOutputStream zipOut, String relPath, File f) throws IOException
  {
    info("archiving '" + relPath + "'");
    ZipEntry e = new ZipEntry(relPath);

    zipOut.putNextEntry(e);
    BufferedInputStream is = null;

    try
    {
      is = new BufferedInputStream(new FileInputStream(f));
      int value;
      // Copies byte by byte. The BufferedInputStream keeps this from being one system read per
      // byte.
      while ((value = is.read()) != -1)
      {
        zipOut.write(value);
      }
    }
    finally
    {
      if (null != is)
      {
        is.close();
      }
      // closeEntry runs in the finally block so the entry is closed even when reading the source
      // fails.
      zipOut.closeEntry();
    }    
  }

/**
 * Determine how to log when there are no matching files, based on the
 * if_missing config value that defaults to WARN.
 *
 * @param pattern The pattern that was searched and returned no matches.
 */
  private void logMissingFile(String pattern) throws Exception
  {
    switch(_ifMissing)
    {
    case FAIL:
    {
      throw fail("No files found that match '" + pattern + "'");
    }
    case IGNORE:
    {
      break; // do nothing
    }
    case WARN:
    {
      warn("No files found that match '" + pattern + "'");
      break;
    }
    }
  }
}
