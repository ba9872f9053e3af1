/*
 * Compresses each file matched by the "files" patterns into "dest" and outputs the absolute paths
 * written as the set "zipped". When dest is an existing directory, each file gets its own name
 * there with a .gz suffix, inside a fresh temporary subdirectory when unique_names is set.
 * Otherwise dest is a single output path, and its parent directories are created first. exec stops
 * at the first pattern with no matches or the first gzip error and fails the task; files gzipped
 * before that are not removed here.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Gzips a set of files.
 *
 */
public class GzipFiles extends AsyncTask.AbstractAsyncTask
{
    private Set<String> _files = null;
    private String _dest = null;
    private boolean _uniqueNames = false;

    public void start()
    {
        _files = getOptionalSet("files");
        _dest = getString("dest");
        _uniqueNames = getBoolean("unique_names", false);
    }

    @Override
    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>()
                      {
                          public ResponseAction call()
                              throws Exception
                          {
                              return exec();
                          }
                      });
    }

    private ResponseAction exec()
    {
        Set<File> gzipped = new HashSet<File>();
        File dest = new File(_dest);
        // This check runs once, before any file is written, and decides the naming for the whole
        // run.
        boolean destIsDir = FileUtils.isExistingDirectory(dest);

        if (!destIsDir)
        {
            // Only the parent is created here; dest itself is written by FileUtils.gzipFile.
            File parentDir = dest.getParentFile();
            if (null != parentDir)
            {
                if (!FileUtils.isExistingDirectory(parentDir))
                {
                    parentDir.mkdirs();
                }
            }
        }

        for (String pattern : _files)
        {
            List<File> files = FileUtils.findMatchingFiles(pattern);

            // One pattern with no matches fails the whole step, even after earlier patterns' files
            // were gzipped.
            if (files.isEmpty())
            {
                error("No files found that match '" + pattern + "'");
                return fail;
            }

            for (File f : files)
            {
                // With a non-directory dest, every matched file is written to this same path, and
                // the result set holds it once.
                File gzippedFile = dest;

                if (destIsDir)
                {
                    // The output name is the FileUtils.removeExtension result plus ".gz", so two
                    // inputs whose names differ only in the removed part map to one file unless
                    // unique_names separates them.
                    String gzipped_name = FileUtils.removeExtension(f.getName())+ ".gz";

                    if (_uniqueNames)
                    {
                        // A new temporary directory under dest is made for each file, not once per
                        // run.
                        File gzipDir = FileUtils.createTempDir("gzip", dest);
                        gzippedFile = new File(gzipDir, gzipped_name);
                    }
                    else
                    {
                        gzippedFile = new File(dest, gzipped_name);
                    }
                }

                String name = f.getAbsolutePath();
                String gfName = gzippedFile.getAbsolutePath();

                try
                {
                    FileUtils.gzipFile(f, gzippedFile);
                }
                catch (IOException ex)
                {
                    error("gzipping '" + name + "' to '" + gfName +
                          "' failed: " + ex.getMessage());
                    return fail;
                }

                gzipped.add(gzippedFile);

                info("Gzipped '" + name + "' to '" + gfName + "'");
            }
        }

        // The paths come from a HashSet of File objects, so the output has no fixed order.
        Set<String> gzippedFileNames = new HashSet<String>();

        for (File gf : gzipped)
        {
            String gfName = gf.getAbsolutePath();
            gzippedFileNames.add(gfName);
        }

        return createSetResponse("zipped", gzippedFileNames);
    }
}
