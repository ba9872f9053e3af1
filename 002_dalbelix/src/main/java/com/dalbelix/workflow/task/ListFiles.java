package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Task that lists files in a file system or storage service that match one of
 * the given set of patterns, and optionally evaluates whether that match set is
 * non-empty.
 * 
 */
public class ListFiles extends AsyncTask.AbstractAsyncTask
{
   /**
    * The list of patterns to match.
    */
   private Set<String> _patterns = null;

   /**
    * Utility class for storage service access.
    */
   private CloudStoreUtils _cloudStoreUtils = null;

   /**
    * Flag indicating whether subdirectories should be traversed.
    */
   private boolean _isRecursive = false;

   /**
    * Indicates what should be done if no matched files are found.
    */
   private MissingFileAction _ifMissing = MissingFileAction.WARN;

   public void start()
   {
      // Each pattern is routed in execute to a storage service or the local file system by
      // isStorageServiceURL.
      _patterns = getOptionalSet("patterns");
      // Either config name may be null.
      _cloudStoreUtils = getCloudStoreUtils(getString("s3_config", null),
         getString("gs_config", null));
      _isRecursive = getBoolean("recursive", false);

      String ifMissingValue = getString("if_missing", null);
      // The value must match a constant name exactly, e.g. "FAIL"; valueOf throws otherwise.
      // Without it the default is WARN.
      if (null != ifMissingValue)
         _ifMissing = MissingFileAction.valueOf(ifMissingValue);
   }

   public CompletableFuture<ResponseAction> execute()
   {
      return submit(new Callable<ResponseAction>()
      {
         public ResponseAction call() throws Exception
         {
            // A set, so a file matched by several patterns is listed once.
            Set<String> matches = new HashSet<String>();
            for (String pattern: _patterns)
            {
               if (CloudStoreUtils.isStorageServiceURL(pattern))
                  matches.addAll(listStorageServiceFile(pattern));
               else
                  matches.addAll(listLocalFiles(pattern));
            }

            // Only FAIL with no matches fails the task. IGNORE and WARN return an empty "matches"
            // set.
            if (ifMissingCheck(_patterns, matches))
               return createSetResponse("matches", matches);
            else
               return fail;
         }
      });
   }

   /**
    * Returns false only when there are no matches and the mode is FAIL.
    */
   private boolean ifMissingCheck(Set<String> patterns, Set<String> matches) {
       String patternList = StringUtils.concat(patterns, ",");
       
       if (null == matches || matches.isEmpty())
       {
         switch (_ifMissing)
         {
         case FAIL:
             error("No files found that match '" + patternList + "'");
            return false;
         case IGNORE:
             break;
         case WARN:
            warn("No files found that match '" + patternList + "'");
            break;
         }
       }
       return true;
   }

   /**
    * Checks if a files found at storage service path.
    * 
    * @param path the path to check.
    * @return the set of files found in the storage service at path.
    * @throws Exception if error occurs locating or accessing the
    *            storage service file.
    */
   private Set<String> listStorageServiceFile(String path)
      throws Exception
   {
      return _cloudStoreUtils.findMatchingServiceFiles(path);
   }

   private Set<String> listLocalFiles(String pattern)
   {
      List<File> files = FileUtils.findMatchingFiles(pattern);
      if (_isRecursive)
         files = addRecursiveFiles(files);

      boolean isFileURL = pattern.startsWith("file://");
      Set<String> result = new HashSet<String>();
      for (File file: files)
      {
         if (isFileURL)
            result.add("file://" + file.getAbsolutePath());
         else
            result.add(file.getAbsolutePath());
      }
      return result;
   }

   /**
    * Replaces each matched directory with every non-directory file beneath it, at any depth. The
    * directories themselves never appear in the result.
    */
   private List<File> addRecursiveFiles(List<File> files)
   {
      List<File> allFiles = new ArrayList<File>();

      Set<File> remaining = new HashSet<File>();
      for (File file: files)
      {
         if (FileUtils.isExistingDirectory(file))
            remaining.add(file);
         else
            allFiles.add(file);
      }
      
      // A work set instead of recursion. The processing order only affects the order of the
      // returned list.
      while (!remaining.isEmpty())
      {
         // pick an arbitrary file to process
         File current = remaining.iterator().next();
         // Removed before listing, so each dequeued directory is listed once per dequeue.
         remaining.remove(current);
         
         for (File file: FileUtils.findMatchingFiles(current.getAbsolutePath() + "/*"))
         {
            if (FileUtils.isExistingDirectory(file))
               remaining.add(file);
            else
               allFiles.add(file);
         }
      }
      
      return allFiles;
   }
}
