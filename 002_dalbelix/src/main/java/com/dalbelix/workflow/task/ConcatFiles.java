/*
 * Concatenates source text files, local or in cloud storage, line by line into one destination,
 * optionally keeping only the first file's header row. start parses the settings and builds
 * _orderedSources, a TreeMap keyed by integer position, so exec reads the sources in ascending key
 * order. When the destination is a storage URL, exec writes to a local temp file and uploads it at
 * the end. It downloads storage sources to temp files before reading them, and the finally block
 * deletes all of these temp files. Sources that don't exist are handled by the if_missing policy
 * through reportMissingFile.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

public class ConcatFiles extends AsyncTask.AbstractAsyncTask
{
    private String _dest = null;
    /**
     * Holds the raw src values; when ordered is true each value has the form position=path.
     */
    private Set<String> _srcSet = null;
    private boolean _firstHeaderOnly = false;
    private boolean _ordered = false;
    /**
     * A TreeMap, so exec reads the sources in ascending key order whatever order the src values
     * arrive in.
     */
    private Map<Integer, String> _orderedSources = new TreeMap<Integer, String>();
    private CloudStoreUtils _cloudStoreUtils = null;
    private String _key = null;
    private MissingFileAction _ifMissing = MissingFileAction.WARN;

    public void start()
    {
        _dest = getString("dest");
        _srcSet = getOptionalSet("src");
        if (null == _srcSet)
            _srcSet = new HashSet<String>();
        _firstHeaderOnly = getBoolean("first_header_only", false);
        _ordered = getBoolean("ordered", false);
        // Either config name may be null; the helper is used only for values that are storage
        // URLs.
        _cloudStoreUtils = 
            getCloudStoreUtils(getString("s3_config", null), 
            getString("gs_config", null));
        _key = getString("key", null);
        String action = getString("if_missing", null);
        if (null != action)
            _ifMissing = MissingFileAction.valueOf(action);
        
        if (_ordered)
        {
            // create the ordered sources 
            // format is 0=/path/to/file1, 1=/path/to/file2 etc
            for (String src : _srcSet)
            {
                // e.g. 1=/data/b.csv gives key 1 and path /data/b.csv after trimming.
                String[] toks = StringUtils.split(src, '=');
                if (toks.length != 2)
                    throw new IllegalArgumentException("src values must be " +
                        "in the form '0=file_name' when ordered is true");
                // Integer.decode also accepts hex such as 0x10 and throws NumberFormatException on
                // a non-number; a repeated position replaces the earlier path.
                _orderedSources.put(Integer.decode(toks[0].trim()), 
                    toks[1].trim());
            }
        }
        else
        {
            // populate the ordered sources with a simple int key since the
            // order doesn't really matter from here on out
            int i = 0;
            // Keys 0, 1, 2 and so on follow whatever order the set iterates in.
            for (String src : _srcSet)
            {
                _orderedSources.put(i, src);
                i++;
            }
        }
    }

    public CompletableFuture<ResponseAction> execute() throws Exception
    {
        // exec runs on the calling thread, so the returned future is already complete, and
        // exceptions from exec propagate out of execute instead of through the future.
        if (exec())
            return CompletableFuture.completedFuture(success);
        else
            return CompletableFuture.completedFuture(fail);
    }

    private boolean exec() throws IOException, CloudStoreException
    {
        // An empty source list is only warned about and counts as success whatever if_missing
        // says, and no destination is written.
        if (_orderedSources.isEmpty())
        {
            warn("No source files specified to concatenate");
            return true;
        }

        boolean isDestUrl = CloudStoreUtils.isStorageServiceURL(_dest);

        FileWriter writer = null;
        BufferedReader reader = null;
        // tempFiles is a set of any temp files that we create here
        Set<File> tempFiles = new HashSet<File>();

        try
        {
            File destFile = null;
            if (isDestUrl)
            {
                // A storage URL destination is staged in a local temp file that is uploaded after
                // writing and deleted in finally.
                destFile = FileUtils.createTempFile();
                tempFiles.add(destFile);
            }
            else
            {
                destFile = new File(_dest);
            }

            if (!isDestUrl)
            {
                // Creates any missing parent directories of a local destination before it is
                // opened for writing.
                File destParent = destFile.getParentFile();
                if (null != destParent && 
                    !FileUtils.isExistingDirectory(destParent))
                {
                    destParent.mkdirs();
                }
            }
            // FileWriter replaces any existing destination content, so the output holds only this
            // run's sources.
            writer = new FileWriter(destFile);

            // concatenate the source to the dest, skipping headers as needed
            boolean firstFile = true;
            // firstFile is cleared only after a source has actually been read, so if the first
            // sources are missing, the first existing one still keeps its header.
            for (Map.Entry<Integer, String> entry : _orderedSources.entrySet())
            {
                String src = entry.getValue();
                // skip files that don't exist
                if (fileExists(src))
                {
                    if (CloudStoreUtils.isStorageServiceURL(src))
                    {
                        File f = FileUtils.createTempFile();
                        tempFiles.add(f);
                        info("downloading '" + src + "'");
                        _cloudStoreUtils.downloadFile(src, f);
                        // src now names the downloaded local copy, so the reader below opens that
                        // file.
                        src = f.getAbsolutePath();
                    }

                    reader = new BufferedReader(new FileReader(src));
                    String line = null;
                    boolean isHeaderRow = true;
                    // A \n is written after every line read, whatever line endings the source
                    // used.
                    while (null != (line = FileUtils.readNextLine(reader)))
                    {
                        // drop the header row of every file but the first
                        if (!firstFile && _firstHeaderOnly && isHeaderRow)
                        {
                            // isHeaderRow is cleared only here, so only the first row of each
                            // later file is dropped; e.g. two three-line files with the flag on
                            // give 3 + 2 = 5 output lines.
                            isHeaderRow = false;
                            continue;
                        }
                        writer.write(line);
                        writer.write("\n");
                    }
                    firstFile = false;
                    // Closing and nulling the reader per file releases each source before the next
                    // one opens and keeps finally from closing it twice.
                    reader.close();
                    reader = null;
                }
                else
                {
                    // With FAIL the method returns false at once; finally still closes the writer
                    // and deletes temp files, nothing is uploaded, and a local destination keeps
                    // what was written so far.
                    if (!reportMissingFile(src))
                        return false;
                }
            }

            // done with writer
            writer.close();
            // Closing before the upload puts all buffered output in the file, and nulling it keeps
            // finally from closing it again.
            writer = null;

            if (isDestUrl)
            {
                info("uploading to '" + _dest + "'");
                try
                {
                    // get() blocks until the upload finishes, and any failure, interruption
                    // included, is rethrown as CloudStoreException.
                    _cloudStoreUtils.upload(destFile, _dest, _key).get();
                }
                catch (Exception e)
                {
                    throw new CloudStoreException("Error uploading file: " + 
                        e.getMessage(), e);
                }
            }
        }
        finally
        {
            if (null != writer) try { writer.close(); } 
                catch (IOException e) { }
            if (null != reader) try { reader.close(); }
                catch (IOException e) { }
            // Runs on success and failure alike, and delete results are ignored.
            for (File f : tempFiles)
                f.delete();
        }

        return true;
    }

    private boolean fileExists(String file) throws CloudStoreException
    {
        // Storage URLs are checked through the cloud store helper and other values as local files.
        if (CloudStoreUtils.isStorageServiceURL(file))
            return _cloudStoreUtils.fileExists(file);
        else
            return FileUtils.isExistingFile(file);
    }

    private boolean reportMissingFile(String src)
    {
        // Returns whether concatenation should go on; only FAIL stops it, and every other case, an
        // unlisted one included, continues.
        switch (_ifMissing)
        {
            case FAIL:
                error("Source file '" + src + "' does not exist");
                return false;
            case IGNORE:
                return true;
            case WARN:
                warn("Source file '" + src + "' does not exist");
                return true;
            default:
                return true;
        }
    }
}
