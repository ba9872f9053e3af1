package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Delete local or remote files.
 * <p/>
 * <table>
 *   <caption>Configuration Properties</caption>
 *   <tr><th>Name</th><th>Description</th><th>Default</th></tr>
 *   <tr><td>files</td>
 *       <td>The files to delete</td><td>Optional</td></tr>
 *   <tr><td>if_missing</td>
 *       <td>Action to take if a file is missing. One of:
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
 *   <tr><td>ClassName=com.dalbelix.workflow.task.DeleteFiles</td></tr>
 *   <tr><td>files_1=data/bad.in</td></tr>
 *   <tr><td>files_2=s3://mybucket/some/prefix/app/build/foo/bad.in</td></tr>
 * </table>
 */
public class DeleteFiles extends AsyncTask.AbstractAsyncTask
{
    private Set<String> _files = null;
    private CloudStoreUtils _cloudStoreUtils = null;
    private MissingFileAction _ifMissing = MissingFileAction.WARN;

    /**
     * {@inheritDoc}
     */
    public void start()
    {
        _files = this.getOptionalSet("files");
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
                    // files already deleted stay deleted.
                    for (String file : _files)
                    {
                        if (CloudStoreUtils.isStorageServiceURL(file))
                        {
                            success = deleteStorageServiceFile(file);
                        }
                        else
                        {
                            success = deleteLocalFiles(file);
                        }
                        if (!success) return TaskOutput.fail;
                    }

                    return TaskOutput.success;
                }
            });
    }

    // ===== Internals

    private boolean deleteStorageServiceFile(String file)
        throws Exception
    {
        // A storage URL is checked as one exact object, with no pattern matching.
        if (_cloudStoreUtils.fileExists(file))
        {
            info("Deleting storage service file '" + file + "'");
            _cloudStoreUtils.delete(file);
        }
        else
        {
            return reportMissing("No storage service file matches '" + file + "'");
        }

        return true;
    }

    /**
     * Returns true when the task should continue. Only FAIL returns false. The message is logged
     * under WARN and FAIL only.
     */
    private boolean reportMissing(String msg)
    {
        switch (_ifMissing)
        {
            case IGNORE:
                return true;
            case WARN:
                warn(msg);
                return true;
            case FAIL:
                error(msg);
                return false;
        }
        return true;
    }

    private boolean deleteLocalFiles(String file)
    {
        // A local name is a pattern, and each match is handled on its own.
        List<File> files = FileUtils.findMatchingFiles(file);
        if (files.isEmpty())
        {
            return reportMissing("No files found that match '" + file + "'");
        }
        else
        {
            for (File f : files)
            {
                // Matched directories are skipped with a warning but still count as found, so they
                // never trigger if_missing.
                if (f.isDirectory())
                {
                    warn("Not deleting directory '" + f.getAbsolutePath() + "'");
                }
                else
                {
                    info("Deleting file '" + f.getAbsolutePath() + "'");
                    if (!f.delete())
                    {
                        error("Could not delete file '" + f.getAbsolutePath() + "'");
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
