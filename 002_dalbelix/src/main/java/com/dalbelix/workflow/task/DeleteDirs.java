package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Delete specified local or remote directories.
 * <p/>
 * <table>
 *   <caption>Configuration Properties</caption>
 *   <tr><th>Name</th><th>Description</th><th>Default</th></tr>
 *   <tr><td>dirs</td>
 *       <td>The list of directories to delete</td><td>Optional</td></tr>
 *   <tr><td>recurse</td>
 *       <td>If <i>true</i>, delete local directories recursively. Has no
 *       effect on cloud storage directories.</td><td>false</td></tr>
 *   <tr><td>if_missing</td>
 *       <td>Action to take if a directory is missing. One of:
 *       <ul>
 *         <li>IGNORE: Don't do anything and continue</li>
 *         <li>WARN: Log a warning and continue</li>
 *         <li>FAIL: Log an error and return failure</li>
 *       </ul></td>
 *       <td>WARN</td></tr>
 *   <tr><td>s3_config</td>
 *       <td>Optional path to config file providing AWS access credentials. If
 *       not specified, credentials are retrieved from environment variables
 *       AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY.</td><td></td></tr>
 *   <tr><td>gs_config</td>
 *       <td>Optional path to Google Service Account PEM file. If not specified,
 *       Application Default Credentials (ADC) are used.</td><td></td></tr>
 * </table>
 * <p>
 * Example .ini config
 * <table>
 *   <tr><td>ClassName=com.dalbelix.workflow.task.DeleteDirs</td></tr>
 *   <tr><td>dirs_1=build</td></tr>
 *   <tr><td>dirs_2=s3://mybucket/some/prefix/app/build_special</td></tr>
 * </table>
 */
public class DeleteDirs extends AsyncTask.AbstractAsyncTask
{
    private Set<String> _dirs = null;
    private boolean _recurse = false;
    private CloudStoreUtils _cloudStoreUtils = null;
    private MissingFileAction _ifMissing = MissingFileAction.WARN;

    /**
     * {@inheritDoc}
     */
    public void start()
    {
        _dirs = this.getOptionalSet("dirs");
        // Applies to local directories only. Storage folders always lose every file under the
        // prefix.
        _recurse = this.getBoolean("recurse", false);
        _cloudStoreUtils = this.getCloudStoreUtils(
            this.getString("s3_config", null),
            this.getString("gs_config", null));

        String ifMissing = this.getString("if_missing", null);
        if (null != ifMissing)
        {
            _ifMissing = MissingFileAction.valueOf(ifMissing);
        }
    }

    /**
     * {@inheritDoc}
     */
    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>() {
                public ResponseAction call()
                    throws Exception
                {
                    boolean success = true;

                    // Entries run in set iteration order. The first failure returns fail, and
                    // directories already deleted stay deleted.
                    for (String dir : _dirs)
                    {
                        if (CloudStoreUtils.isStorageServiceURL(dir))
                        {
                            success = deleteStorageServiceDir(dir);
                        }
                        else
                        {
                            success = deleteLocalDir(dir);
                        }
                        if (!success) return TaskOutput.fail;
                    }

                    return TaskOutput.success;
                }
            });
    }

    // ===== Internals

    private boolean deleteStorageServiceDir(String dir)
        throws Exception
    {
        String prefix = dir;
        // The trailing slash limits the prefix to one folder. Without it, ".../app/build" would
        // also list ".../app/build_special/...".
        if (!dir.endsWith("/"))
        {
            prefix += "/";
        }

        List<String> files = _cloudStoreUtils.recursiveListFiles(prefix);
        // An empty listing counts as missing. Under IGNORE or WARN the method continues, logs, and
        // deletes nothing.
        if (files.isEmpty())
        {
            if (!reportMissing(dir))
            {
                return false;
            }
        }

        info("Deleting all files in storage service folder '" +
                  dir + "'");
        for (String file : files)
        {
            _cloudStoreUtils.delete(file);
        }

        return true;
    }

    /**
     * Returns true when the task should continue. Only FAIL returns false.
     */
    private boolean reportMissing(String dir)
    {
        switch (_ifMissing)
        {
            case IGNORE:
                return true;
            case WARN:
                warn("No directories found that match '" + dir + "'");
                return true;
            case FAIL:
                error("No directories found that match '" + dir + "'");
                return false;
        }
        // Reached only for a constant not listed above, which is treated as continue.
        return true;
    }

    private boolean deleteLocalDir(String dir)
    {
        List<File> dirs = findMatchingDirs(dir);
        if (dirs.isEmpty() && !reportMissing(dir))
        {
            return false;
        }
        for (File d : dirs)
        {
            String msg = "";
            if (_recurse)
            {
                msg = " (recursive)";
            }
            info("Deleting directory '" + d.getAbsolutePath() + "'" + msg);
            FileUtils.deleteDirectory(d, _recurse);
        }
        return true;
    }

    /**
     * Keeps only matches that are existing directories. A pattern that matches only plain files
     * therefore counts as missing.
     */
    private List<File> findMatchingDirs(String dirPattern)
    {
        List<File> ret = new ArrayList<File>();
        List<File> files = FileUtils.findMatchingFiles(dirPattern);
        for (File f : files)
        {
            if (FileUtils.isExistingDirectory(f))
            {
                ret.add(f);
            }
        }
        return ret;
    }
}
