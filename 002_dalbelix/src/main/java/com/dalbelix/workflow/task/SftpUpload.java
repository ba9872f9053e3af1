/*
 * Uploads local files and cloud-storage files to a server by writing an sftp batch file and
 * running the sftp command on it. start reads the configuration, and execute runs exec on a worker
 * through submit. Storage-service URLs are first downloaded into a temp directory that is created
 * on the first download, and cleanup removes it. The batch can create and enter the destination
 * directory, then puts each file that exists and exits. sftp's output and error lines come back
 * through processOutput and processError, which forward them to the task log.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.util.ProcessMonitor;
import com.dalbelix.util.ProcessUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/***********************************************************************
// Class: SftpUpload
//
// This task uploads files passed into the 'files' field using SFTP.
// The 'server' field contains the server to upload them too and the
// 'dest_dir' field provides the destination directory.  If 'dest_dir'
// is not specified, the default directory for SFTP will be used.
//
*************************************************************************/
public class SftpUpload extends AsyncTask.AbstractAsyncTask
  implements ProcessMonitor 
{
  /**
   * Holds local paths or storage-service URLs; start replaces a missing 'files' value with an
   * empty set, so exec can loop without a null check.
   */
  private Set<String> _files = null;
  private String _server = null;
  private String _destDir = null;
  private CloudStoreUtils _cloudStoreUtils = null;
  /**
   * Created by the first storage-service download and shared by all later ones; cleanup deletes it
   * only if it was created.
   */
  private File _tmpDir = null;
  private boolean _createDir = false;
  /**
   * Set by exec only when it writes a '-mkdir' line, so mkdir errors are hidden only in that case.
   */
  private boolean _ignoreMkDirError = false;

  // ProcessMonitor

  public void processOutput(String line) {
    info(line);
  }

  public void processError(String line) {
    if (_ignoreMkDirError) {
      // Only error lines containing this text are dropped, and only after create_dir has added a
      // mkdir; any other error line is still logged.
      if (-1 != line.indexOf("Couldn't create directory")) {
        return;
      }
    }

    error(line);
  }

  // Task

  @Override
  public void start()
  {
    _files = getOptionalSet("files");

    if (null == _files) {
      _files = new HashSet<String>();
    }

    _server = getString("server");

    // A missing or empty dest_dir writes neither mkdir nor cd, so the files go to sftp's starting
    // directory.
    _destDir = getString("dest_dir", null);

    _createDir = getBoolean("create_dir", false);

    _cloudStoreUtils = getCloudStoreUtils(getString("s3_config", null),
                                          getString("gs_config", null));
  }

  @Override
  public CompletableFuture<Void> cleanup()
  {
    if (null != _tmpDir) {
      FileUtils.deleteDirectory(_tmpDir, true);
    }
    return CompletableFuture.completedFuture(null);
  }


  public CompletableFuture<ResponseAction> execute() {
    return submit(new Callable<ResponseAction>() {
        public ResponseAction call() throws Exception {
          return exec();
        }
        });
  }

  private ResponseAction exec() throws Exception {
    File cmdFile = null;
    FileWriter out = null;
    try {
      cmdFile = FileUtils.createTempFile();
      out = new FileWriter(cmdFile);

      if (!StringUtils.isEmpty(_destDir)) {
        if (_createDir) {
          // The '-' prefix keeps a failing mkdir from aborting the batch;
          // the resulting error output is skipped in processError.
          out.write("-mkdir " + _destDir + "\n");
          _ignoreMkDirError = true;
        }

        out.write("cd " + _destDir + "\n");
      }

      int count = 0;

      // count tracks only the files that get a put line; for example, three entries with one
      // missing file give two put lines and "Uploading 2 files".
      for (String file : _files) {
        File f;
        // A storage-service URL is downloaded to a local copy first, so the existence check and
        // the put line both refer to that copy.
        if (CloudStoreUtils.isStorageServiceURL(file)) {
          f = downloadFile(file);
        } else {
          f = new File(file);
        }

        if (!f.exists()) {
          warn("SFTP skipping missing file '" + f.getAbsolutePath());
          continue;
        }

        out.write("put " + f.getAbsolutePath() + "\n");
        ++count;
      }

      out.write("exit\n");
      // The writer is closed before sftp reads the file, so all buffered commands are on disk.
      out.close();

      // When no put lines were written, sftp never runs and the task still returns success.
      if (0 == count) {
        warn("SFTP found no files to upload");
      } else {
        List<String> args = new ArrayList<String>();
        // -b makes sftp read its commands from the batch file, and a nonzero exit status fails the
        // task.
        args.add("-b");
        args.add(cmdFile.getAbsolutePath());
        args.add(_server);

        info("Uploading " + count + " files to " + _server);
        int cmdStatus = ProcessUtils.runProcess("sftp", args, null, null, this);
        if (cmdStatus != 0) {
          throw fail("SFTP execution failed (" + cmdStatus + ")");
        }
      }

      return success;
    } finally {
      // The batch file is closed and removed whether sftp succeeds, fails or is never run.
      Closeables.close(out, true);
      if (null != cmdFile) {
        cmdFile.delete();
      }
    }
  }

  private File downloadFile(String file)
    throws IOException, CloudStoreException
  {
    if (null == _tmpDir) {
      _tmpDir = FileUtils.createTempDir("sftp_");
    }

    String key = _cloudStoreUtils.getObjectKey(file);
    // Only the last name of the object key is kept; for example, key "a/b/report.csv" becomes
    // report.csv inside _tmpDir.
    String fname = new File(key).getName();
    File f = new File(_tmpDir, fname);
    _cloudStoreUtils.downloadFile(file, f);
    return f;
  }
}
