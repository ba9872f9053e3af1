package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.workflow.task.tdx.TransactionTaskUtils;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Copies every file matching each pattern in "files" to dest, covering local-to-local,
 * local-to-cloud, cloud-to-local and cloud-to-cloud. The response lists every destination path
 * recorded in _copies.
 */
public class CopyFiles extends AsyncTask.AbstractAsyncTask
{
  private Set<String>         _files           = null;
  private String              _dest            = null;
  private String              _key             = null;
  private int                 _count           = 0;
  private boolean             _uniqueNames     = false;
  /**
   * Accumulates destination paths across all patterns. exec resets only _count, not this set.
   */
  private Set<String>         _copies          = new HashSet<String>();

  private CloudStoreUtils     _cloudStoreUtils = null;
  private boolean             _isRecursive     = false;

  private boolean             _destIsDir       = false;
  private MissingFileAction   _ifMissing       = MissingFileAction.WARN;

/**
 * Configure this copy task based on the parameters passed to it.
 */
  public void start()
  {
    _files = getOptionalSet("files");
    _dest = getString("dest");
    _key = getString("key", null);
    _uniqueNames = getBoolean("unique_names", false);
    _cloudStoreUtils =
      getCloudStoreUtils(getString("s3_config", null),
                         getString("gs_config", null));
    _isRecursive = getBoolean("recursive", false);

    _destIsDir = getBoolean("dest_is_dir", false);
    if (_destIsDir)
    {
      // Only a local destination is created up front. A URI destination is left as is.
      if (!TransactionTaskUtils.isURI(_dest) && !FileUtils.isExistingDirectory(_dest))
      {
        new File(_dest).mkdirs();
      }
    }

    String ifMissing = getString("if_missing", null);
    if (null != ifMissing)
    {
      // valueOf accepts only the exact constant name and throws IllegalArgumentException for
      // anything else, so the configured value must match case.
      _ifMissing = MissingFileAction.valueOf(ifMissing);
    }
  }

/**
 * Execute the copy commands in an asynchronous execution path.
 *
 * This method will either copy local files, or uses the cloud store utils
 * to copy files between cloud stores and to/from local files.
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
   * The actual task action that copies and responds with the copied paths.
   * 
   * @return result of this action, a response where the JSON value of key
   *         copies is an array of paths of the copied files.
   */
  private ResponseAction exec() throws Exception
  {
    _count = 0;
    
    for(String pattern: _files)
    {
        processFile(pattern);
    }

    return createSetResponse("copies", _copies);
  }
  
  /**
   * Process a file. It can be either local file or URL. We handle all the possible
   * combination of transfer types.
   * 
   * @param pattern file to be processed.
   */
  private void processFile(String pattern) throws Exception
  {
        int count = 0;
        boolean isDestUrl = false;        
        
        // figure out if destination is a URL
        if (CloudStoreUtils.isStorageServiceURL(_dest))
        {
          isDestUrl = true;
        }

        // SRC is a URL
        if (CloudStoreUtils.isStorageServiceURL(pattern))
        {
          // DEST is a URL
          if (isDestUrl)
          {
            _count += copyServiceFiles(pattern);
          }
          // DEST is local
          else
          {
            _count += downloadFiles(pattern);
          }
        }
        // SRC is local
        else
        {
          // DEST is a URL
          if (isDestUrl)
          {
            count = uploadFiles(pattern);            
          }
          // DEST is local
          else
          {
            count = copyLocalFiles(pattern);
          }        

          // A negative count means several local matches were aimed at one destination file.
          // Nothing was copied, so the pattern is skipped without touching _count.
          if (0 > count)
          {
            return;
          }
          _count += count;
        }
    
  }

/**
 * Copy local files into the destination folder.
 *
 * @param pattern The pattern of local files to match and copy.
 *
 * @return The number of files copied.
 */
  private int copyLocalFiles(String pattern) throws Exception
  {
    List<File> files = FileUtils.findMatchingFiles(pattern);
    if (files.isEmpty())
    {
      logMissingFile(pattern);
      return 0;
    }

    int count = 0;
    File dest = FileUtils.asFile(_dest);
    // The destination is treated as a directory when dest_is_dir is set or the path already is a
    // directory. Otherwise it is the single target file.
    if (_destIsDir || FileUtils.isExistingDirectory(dest))
    {
      File destDir = dest;
      if (!destDir.exists())
      {
        destDir.mkdirs();
      }

      for(File file: files)
      {
        if (_uniqueNames)
        {
          // Each file gets its own new temp directory under dest and keeps its original name.
          // Same-named files from different source directories therefore don't overwrite each
          // other.
          File tmpDir = FileUtils.createTempDir("copy", destDir);
          dest = new File(tmpDir, file.getName());
        }
        else
        {
          dest = new File(destDir, file.getName());
        }
        String src = file.getAbsolutePath();
        String destPath = dest.getAbsolutePath();
        info("copying '" + src + "' to '" + destPath + "'");
        FileUtils.copyFile(src, destPath);

        _copies.add(destPath);
        count++;
      }
    }
    else
    {
      // Several matches cannot go to one file. The task logs an error, copies nothing and returns
      // -1.
      if (1 < files.size())
      {
        error("Cannot copy multiple files to a single destination file");
        return -1;
      }

      // The parent is null for a bare relative name, and then nothing needs creating.
      File destDir = dest.getParentFile();
      if ((null != destDir) && !FileUtils.isExistingDirectory(destDir))
      {
        destDir.mkdirs();
      }

      String src = files.get(0).getAbsolutePath();
      String destPath = dest.getAbsolutePath();
      info("copying '" + src + "' to '" + destPath + "'");
      FileUtils.copyFile(src, destPath);

      _copies.add(destPath);
      count++;
    }

    if (0 == count)
    {
      logMissingFile(pattern);
    }
    return count;
  }

/**
 * Copy cloud store files into the destination cloud store folder.
 *
 * @param pattern The pattern of cloud store files to match and copy.
 *
 * @return The number of cloud store files copied.
 */
  private int copyServiceFiles(String pattern) throws Exception
  {
    Set<String> files = _cloudStoreUtils.findMatchingServiceFiles(pattern);
    if (files.isEmpty())
    {
      logMissingFile(pattern);
      return 0;
    }

    int count = 0;
    // A trailing slash marks a cloud folder. The slash is appended to _dest itself, so later
    // patterns also see a folder.
    if (_destIsDir || _dest.endsWith("/"))
    {
      if (!_dest.endsWith("/"))
      {
        _dest += '/';
      }

      for(String file: files)
      {
        int pos = file.lastIndexOf('/');  // always uses forward slash
        String fileName = file.substring(pos + 1, file.length());

        String tmpURL;
        if (_uniqueNames)
        {
          String uniqueID = RandomStringUtils.randomNumeric(11);
          tmpURL = _dest + "copy" + '_' + uniqueID + '_' + 1 + '/' + fileName;
        }
        else
        {
          tmpURL = _dest + fileName;
        }
        info("copying '" + file + "' to '" + tmpURL + "'");
        _cloudStoreUtils.copyFile(file, tmpURL);

        _copies.add(tmpURL);
        count++;
      }
    }
    else
    {
      if (1 < files.size())
      {
        error("Cannot copy multiple files to a single destination file");
        return -1;
      }

      String file = files.iterator().next();
      info("copying '" + file + "' to '" + _dest + "'");
      _cloudStoreUtils.copyFile(file, _dest);

      _copies.add(_dest);
      count++;
    }

    if (0 == count)
    {
      logMissingFile(pattern);
    }
    return count;
  }

/**
 * Walk all the source files and upload them to the cloud store destination.
 *
 * @param pattern The source pattern of files to match and upload.
 *
 * @return The number of files uploaded.
 */
  private int uploadFiles(String pattern) throws Exception
  {
    int count = 0;
    List<File> files = FileUtils.findMatchingFiles(pattern);

    for (File file : files)
    {
      String tmpDest = _dest + "/" + file.getName();

      if (file.isDirectory())
      {
        if (_isRecursive)
        {
          count += recursiveUpload(file, tmpDest);
        }
        else
        {
          warn("Skipping directory '" + file.getAbsolutePath() + "'");
        }
      }
      else
      {
        uploadSingleFile(file, tmpDest);
        count++;
      }
    }

    if (0 == count)
    {
      logMissingFile(pattern);
    }
    return count;
  }

/**
 * Upload a single file to the specified path.
 *
 * @param file The file to upload.
 * @param tmpDest The destination to upload the file to.
 */
  private void uploadSingleFile(File file, String tmpDest)
    throws CloudStoreException, InterruptedException, ExecutionException
  {
    info("uploading '" + file.getAbsolutePath() + "' to '" + tmpDest + "'");
    // get() blocks until the upload finishes, so a path is recorded only after it exists.
    _cloudStoreUtils.upload(file, tmpDest, _key).get();
    _copies.add(tmpDest);
  }

/**
 * Upload an entire directory of files to the specified path.
 *
 * @param file The directory of file to upload.
 * @param tmpDest The destination to upload the directory to.
 *
 * @return The number of files uploaded.
 */
  private int recursiveUpload(File file, String tmpDest) throws Exception
  {
    info("uploading directory '" + file.getAbsolutePath() + "' to '"
      + tmpDest + "'");
    // The count is the size of the list uploadDirectory returns. These uploaded paths are not
    // added to _copies.
    return _cloudStoreUtils.uploadDirectory(file, tmpDest, _key).size();
  }

/**
 * Download cloud store files that match the specified pattern.
 *
 * @param pattern The pattern of files to match that will be downloaded.
 *
 * @return The number of cloud store files downloaded.
 */
  private int downloadFiles(String pattern) throws Exception
  {
    int count = 0;
    Set<String> files = _cloudStoreUtils.findMatchingServiceFiles(pattern);

    for(String file: files)
    {
      File localFile;
      if (_dest.startsWith("file://"))
      {
        // localFile is rebuilt for each file because the directory branch below replaces it.
        localFile = new File(new URI(_dest));
      }
      else
      {
        localFile = new File(_dest);
      }

      // If dest is an existing directory, the file goes inside it. Otherwise dest is the target
      // file itself and only its parent is created.
      if (FileUtils.isExistingDirectory(localFile))
      {
        String serviceFileName = new File(file).getName();
        if (_uniqueNames)
        {
          File tmpDir = FileUtils.createTempDir("copy", localFile);
          localFile = new File(tmpDir, serviceFileName);
        }
        else
        {
          localFile = new File(localFile, serviceFileName);
        }
      }
      else
      {
        // Several matches cannot go to one file. The task logs an error, downloads nothing and
        // returns -1.
        if (1 < files.size())
        {
          error("Cannot copy multiple files to a single destination file");
          return -1;
        }

        File localFileDir = localFile.getParentFile();
        if ((null != localFileDir)
            && !FileUtils.isExistingDirectory(localFileDir))
        {
          localFileDir.mkdirs();
        }
      }
      info("downloading '" + file + "' into '"
           + localFile.getAbsolutePath() + "'");
      _cloudStoreUtils.downloadFile(file, localFile);

      _copies.add(localFile.getAbsolutePath());
      count++;
    }

    if (0 == count)
    {
      logMissingFile(pattern);
    }
    return count;
  }

/**
 * Determine how to log when there are no matching files, based on the
 * if_missing config value that defaults to WARN.
 *
 * @param pattern The pattern that was searched and returned no matches.
 */
  private void logMissingFile(String pattern) throws Exception
  {
    // FAIL throws and ends the whole task. IGNORE leaves the caller's count of 0 unreported.
    switch(_ifMissing)
    {
      case FAIL:
      {
        throw fail("No files found that match '" + pattern + "'");
      }
      case IGNORE:
      {
        break;   // do nothing
      }
      case WARN:
      {
        warn("No files found that match '" + pattern + "'");
        break;
      }
    } // switch
  }
}
