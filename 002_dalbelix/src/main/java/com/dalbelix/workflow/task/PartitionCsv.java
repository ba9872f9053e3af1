/*
 * Splits one or more CSV files into per-partition files by running an external partition utility,
 * then can gzip the results and upload them to a storage service. start() reads the task settings,
 * and execute() runs exec() on the async executor. exec() downloads any storage-service inputs
 * into a temp directory and can pre-write header files for every partition listed in a master
 * partition file. It then runs the utility once per source file, or once per chunk of partition
 * rows. For a storage-service destination the output first goes to a local partitioned_data
 * directory, and each subdirectory is uploaded with its name in place of %PARTITION_ID%; the temp
 * directory and the download map are cleared in finally.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.FileUtils;
import com.dalbelix.util.ProcessMonitor;
import com.dalbelix.util.ProcessUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class PartitionCsv extends AsyncTask.AbstractAsyncTask implements
	ProcessMonitor
{
    /**
     * Placeholder in destination paths where a partition ID goes; createAllHeaders and the upload
     * step replace it with the ID or with the name of a partition directory.
     */
    private static final String PARTITION_TAG = "%PARTITION_ID%";
    /**
     * A set, so a path given both as src_file and inside src_files is partitioned only once.
     */
    private Set<String> _srcFilePaths = new HashSet<String>();
    private String _destPath = null;
    private String _partitionFileName = null;
    private String _partitionColumn = null;
    private String _delim = ",";
    private String _key = null;
    private boolean _fixFileNames = false;
    private boolean _gzip = false;
    /**
     * Row count per chunk of the partition file; zero or less keeps exec on the single-run path.
     */
    private int _chunkSize = -1;
    private String _workingDir = null;
    private String _masterPartitionFile = null;
    private String _masterPartitionColumn = null;
    /**
     * Bare command name kept when neither environment variable checked in start() gives another
     * location.
     */
    private String _partitionUtil = "partition-file";
    private CloudStoreUtils _cloudStoreUtils = null;
    /**
     * Maps each storage-service input path to the local file it was downloaded to;
     * downloadAllFiles fills it, getDownloadPath reads it, and exec clears it when it finishes.
     */
    private Map<String, File> _downloads = new HashMap<>();
    
    /**
     * Receives the lines of the utility started in singleChunk, which passes this object to
     * runProcess as its monitor; standard output is logged as info and error output as error.
     */
    @Override
    public void processOutput(String line)
    {
        info(line);
    }

    @Override
    public void processError(String line)
    {
        error(line);
    }
    
    @Override
    public void start()
    {
        // src_file and src_files are both optional here; with neither, _srcFilePaths stays empty
        // and exec partitions nothing.
        String srcFile = getString("src_file", "");
        
        if(!StringUtils.isEmpty(srcFile))
        {
            _srcFilePaths.add(srcFile);
        }
        
        Set<String> srcFiles = getOptionalSet("src_files");
        
        if(null!=srcFiles)
        {
            _srcFilePaths.addAll(srcFiles);
        }

    	_destPath = getString("dest_dir");
    	_partitionFileName = getString("partition_file", null);
    	_partitionColumn = getString("partition_column", null);
    	_delim = getString("delim", ",");
    	_fixFileNames = getBoolean("fix_file_names", false);
        _gzip = getBoolean("gzip", false);
        _chunkSize = getInt("chunk_size", -1);
        // The utility location is chosen in this order: LB_WORKFLOW_PARTITION_UTIL if set, else
        // bin/partition-file under LB_WORKFLOW_HOME if that file exists, else the bare default
        // name.
        String partitionUtilEnv = System.getenv("LB_WORKFLOW_PARTITION_UTIL");

        if(!StringUtils.isEmpty(partitionUtilEnv))
        {
            _partitionUtil = partitionUtilEnv;
        }
        else
        {
            String workflowHome = System.getenv("LB_WORKFLOW_HOME");

            if(!StringUtils.isEmpty(workflowHome))
            {
                File partitionFile =
                    new File(workflowHome, "bin/partition-file");

                if(FileUtils.isExistingFile(partitionFile))
                {
                    _partitionUtil = partitionFile.getAbsolutePath();
                }
            }
        }
        
        _key = getString("key", null);
        
        String s3Config = 
            getString("s3_config", null); 
        String gsConfig = 
            getString("gs_config", null); 
        // Built from whichever of s3_config and gs_config is given; exec uses the same instance
        // for the downloads and the final upload.
        _cloudStoreUtils = 
            getCloudStoreUtils(s3Config, gsConfig);

        _workingDir = getString("working_dir", null);
        
        _masterPartitionFile = getString("master_partition_file", null);
        _masterPartitionColumn = getString("master_partition_column", null);
    }

    @Override
    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>() {
            @Override
            public ResponseAction call() throws Exception
            {
                // exec's boolean maps to the success or fail output, and exceptions that exec
                // rethrows propagate out of the callable.
                return exec()
                    ? TaskOutput.success
                    : TaskOutput.fail;
            }
        });
    }
    
    private boolean exec() throws Exception
    {
        // Checked before any temp directory is made, so a missing utility fails the task before
        // anything is created.
        if(!FileUtils.isExistingFile(_partitionUtil))
        {
            error("partition util '" + _partitionUtil + "' does not exist");
            return false;
        }        
        
        File tempDirectory = null;
        File partitionedDataDir = null;
        
        try
        {
            // Without working_dir, FileUtils.createTempDir picks the parent; otherwise the temp
            // directory is made inside working_dir, which is created first if missing.
            if(StringUtils.isEmpty(_workingDir))
            {
                tempDirectory = FileUtils.createTempDir("partition_csv");
            }
            else
            {
                File parent = new File(_workingDir);
            
                if(!FileUtils.isExistingDirectory(parent))
                {
                    parent.mkdirs();
                }
                
                tempDirectory = FileUtils.createTempDir("partition_csv", 
                                                        parent);
            }
            
            String destPath = null;
            
            // For a storage-service destination the utility writes locally to
            // <temp>/partitioned_data/%PARTITION_ID%, and the upload step later maps each
            // partition directory back onto _destPath; a local destination is passed on unchanged,
            // tag included.
            if(isStorageServiceURL(_destPath))
            {
                partitionedDataDir = new File(tempDirectory, "partitioned_data");
                partitionedDataDir.mkdirs();
                
                destPath = partitionedDataDir.getAbsolutePath() +
                    "/" + PARTITION_TAG;
            }
            else
            {
                destPath = _destPath;
            }

            // Downloads must come first, because createAllHeaders and the per-file runs read their
            // inputs through getDownloadPath, which returns local copies only once _downloads is
            // filled.
            downloadAllFiles(tempDirectory);
            // True only when header files were pre-written from the master partition file; the
            // utility is then run with --append so those header lines are kept.
            boolean appendToDestFile = createAllHeaders(destPath);
            
            for(String srcFilePath : _srcFilePaths)
            {
                info("Partitioning '" + srcFilePath + "'");
                File srcFile = new File(srcFilePath);
                String fileName = srcFile.getName();
                // Output uses the source's own file name, not the local download name; for example
                // .../sales.csv with destPath /tmp/t/partitioned_data/%PARTITION_ID% gives
                // /tmp/t/partitioned_data/%PARTITION_ID%/sales.csv.
                String destFilePath = destPath + "/" + fileName;
                
                boolean success = true;
                
                // Chunking applies only when chunk_size is positive and no partition_column is
                // set; otherwise the whole partition file goes to one run.
                if(_chunkSize > 0 && StringUtils.isEmpty(_partitionColumn))
                {
                    success =
                        chunkJobs(getDownloadPath(srcFilePath),
                                  getDownloadPath(_partitionFileName),
                                  destFilePath,
                                  _partitionColumn,
                                  _fixFileNames,
                                  _chunkSize,
                                  _delim);
                }
                else
                {
                    success =
                        singleChunk(getDownloadPath(srcFilePath),
                                    getDownloadPath(_partitionFileName),
                                    destFilePath,
                                    _partitionColumn,
                                    _fixFileNames,
                                    _delim,
                                    appendToDestFile);
                }
                
                // The first failed source ends exec at once, so nothing is uploaded, and finally
                // still removes the temp directory.
                if(!success)
                {
                    return false;
                }
            }
            
            if(isStorageServiceURL(_destPath))
            {
                Map<File, String> uploadMap = new HashMap<>();
                
                // we're uploading to the storage service.  each child of the
                // partition directory is a directory named by its partition ID
                // and holds the files of that partition.
                for(File child : partitionedDataDir.listFiles())
                {
                    // ignore non-directories
                    if(!FileUtils.isExistingDirectory(child))
                    {
                        warn("Skipping file '" + child.getAbsolutePath() + 
                            "' in partition directory because it is not a directory");
                        continue;
                    }
                    
                    String filePartitionID = child.getName();
                    String targetUri = 
                        StringUtils.replaceAll(_destPath, 
                                               PARTITION_TAG, 
                                               filePartitionID);
                    
                    File[] partitionFiles = child.listFiles();
                    
                    // listFiles returns null when the directory cannot be listed, so that
                    // partition is skipped with a warning.
                    if(null==partitionFiles)
                    {
                        warn("No files found in partition directory '" + 
                            child.getAbsolutePath() + "' to upload");
                        
                        continue;
                    }
                    
                    if(_gzip)
                    {
                        for(int i=0; i<partitionFiles.length; ++i)
                        {
                            File file = partitionFiles[i];
                            info("Gzipping '" + file.getAbsolutePath() + "'");
                            // Each array entry is replaced by its compressed copy, named by
                            // FileUtils.replaceExt with ".gz", so the upload map below collects
                            // only the compressed files.
                            File gzFile = FileUtils.replaceExt(file, ".gz");
                            FileUtils.gzipFile(file, gzFile);
                            partitionFiles[i] = gzFile;
                        }
                    }
                    
                    for(File file : partitionFiles)
                    {
                        uploadMap.put(file, targetUri + "/" + file.getName());
                    }
                }
                
                // All partitions go in one uploadFiles call, made only when at least one file was
                // collected.
                if(!uploadMap.isEmpty())
                {
                    info("Uploading "+uploadMap.size()+" files to '"+
                        _destPath+"'");
                    
                    _cloudStoreUtils.uploadFiles(uploadMap, _key);
                    
                }
            }
            
            return true;
        }
        catch(Exception e)
        {
        	// The stack trace is printed and the exception rethrown, so the callable in execute
        	// sees the failure, while finally still cleans up.
        	e.printStackTrace();
        	throw e;
        }
        finally
        {
            if(null != tempDirectory)
            {
                FileUtils.deleteDirectory(tempDirectory, true);
            }

            // Clearing the map makes getDownloadPath return original paths until the next
            // downloadAllFiles call.
            _downloads.clear();
        }
    }

    /**
     * Writes one header-only file per source for every partition row of the master partition file,
     * so that later runs can append data under it. It returns false without writing anything
     * unless both master settings are set and at least one source exists.
     */
    @SuppressWarnings("resource")
    private boolean createAllHeaders(String destDirPath)
        throws Exception
    {
        if(StringUtils.isEmpty(_masterPartitionFile) ||
           StringUtils.isEmpty(_masterPartitionColumn))
        {
            return false;
        }
        
        if(_srcFilePaths.isEmpty())
        {
            return false;
        }

        BufferedReader reader = null;

        try
        {
            Map<String,String> headerMap =
                new HashMap<String,String>();
            
            for(String srcFilePath : _srcFilePaths)
            {
                // Only the first line of each local source copy is read; an empty source gives an
                // empty header line.
                List<String> firstLine = 
                    FileUtils.readLines(new File(getDownloadPath(srcFilePath)), 1);
                
                String header = "";
                
                if(!firstLine.isEmpty())
                {
                    header = firstLine.get(0);
                }
                
                headerMap.put(srcFilePath, header);
            }

            reader =
                new BufferedReader(new FileReader(getDownloadPath(_masterPartitionFile)));
            
            String line = null;
            // -1 means the master file's header row has not been read yet; the first line only
            // sets the index and is never treated as a partition row.
            int partitionIDIndex = -1;

            while((line = FileUtils.readNextLine(reader))!=null)
            {
                // Only the first character of _delim is used as the separator here, while the
                // utility receives the full string.
                String[] columns = StringUtils.split(line, _delim.charAt(0));
                
                if(-1 == partitionIDIndex)
                {                
                    // Falls back to column 0 when no header column equals master_partition_column;
                    // for example header "name,region" with column "region" gives index 1, but
                    // column "zone" gives 0.
                    partitionIDIndex = 0;
                    
                    if(!StringUtils.isEmpty(_masterPartitionColumn))
                    {
                        for(int i=0; i<columns.length; ++i)
                        {
                            if(columns[i].equals(_masterPartitionColumn))
                            {
                                partitionIDIndex = i;
                                break;
                            }
                        }
                    }
                    
                    continue;
                }
                
                // Rows too short to hold the partition column are skipped.
                if(partitionIDIndex>=columns.length)
                {
                    continue;
                }

                String partitionID = columns[partitionIDIndex];
                
                if(_fixFileNames)
                {
                    // Spaces become underscores, for example "us east" becomes "us_east"; the same
                    // fix_file_names flag is passed to the utility as --fix-file-names.
                    partitionID = StringUtils.replaceAll(partitionID, " ", "_");
                }
                
                for(String srcFilePath : _srcFilePaths)
                {
                    File srcFile = new File(srcFilePath);
                    String fileName = srcFile.getName();
                    String filePath = destDirPath + "/" + fileName;
                    // Example: destDirPath /tmp/t/partitioned_data/%PARTITION_ID%, source
                    // sales.csv and ID us_east give /tmp/t/partitioned_data/us_east/sales.csv,
                    // which holds the header of sales.csv and a newline.
                    filePath = StringUtils.replaceAll(filePath, PARTITION_TAG, partitionID);
                    File filePathFile = new File(filePath);
                    File parent = filePathFile.getParentFile();
                    
                    if(null!=parent && !parent.exists())
                    {
                        parent.mkdirs();
                    }
                    
                    // FileWriter truncates the file, so a partition ID repeated in the master file
                    // just rewrites the same header file.
                    FileWriter writer = new FileWriter(filePathFile);
                    
                    writer.write(headerMap.get(srcFilePath));
                    writer.write("\n");
                    writer.close();
                }
            }
        }
        finally
        {
            if(null != reader)
            {
                reader.close();
            }
        }
        
        return true;
    }

    /**
     * Gathers the sources, the partition file and the master partition file, keeps only the
     * storage-service URLs among them, and gives each a local file under <tempDir>/downloads
     * before downloading them all in one call.
     */
    private void downloadAllFiles(File tempDir)
    	throws CloudStoreException
    {
    	File downloadDir = new File(tempDir, "downloads");
    	downloadDir.mkdirs();
    	
    	int i=0;
    	_downloads = new HashMap<>();
    	Set<String> paths = new HashSet<>();
    	paths.addAll(_srcFilePaths);
    	
    	if(!StringUtils.isEmpty(_partitionFileName))
    	{
        	paths.add(_partitionFileName);
    	}
    	
    	if(!StringUtils.isEmpty(_masterPartitionFile))
    	{
        	paths.add(_masterPartitionFile);
    	}
    	
    	for(String path : paths)
    	{
    		if(!isStorageServiceURL(path))
    		{
    			continue;
    		}
    		
    		File pathFile = new File(path);
    		
    		String ext =
    			FileUtils.getExtension(pathFile);
    		
    		String fileName =
    			FileUtils.removeExtension(pathFile.getName());
    		
    		// The local name is the base name, an underscore, a running counter and the extension,
    		// so two URLs that end in the same file name still get different local files.
    		_downloads.put(path,
    					   new File(downloadDir,
    							    fileName+"_"+(i++)+ext));
    	}
    		
    	if(!_downloads.isEmpty())
    	{
    		info("Downloading "+_downloads.size()+
    			" files from storage service...");
    		
    		_cloudStoreUtils.downloadFiles(_downloads);
    	}
    }

    /**
     * Each '%' is escaped as %25 before the check, so a path holding %PARTITION_ID% is passed on
     * without a bare percent sign.
     */
    private boolean isStorageServiceURL(String path)
    {
        return CloudStoreUtils.isStorageServiceURL(
            StringUtils.replaceAll(path, "%", "%25"));
    }

    /**
     * Returns the local copy of a downloaded path, or the path unchanged when it is empty, was not
     * downloaded, or nothing was downloaded at all.
     */
    private String getDownloadPath(String path)
    {
    	if(StringUtils.isEmpty(path))
    	{
    		return path;
    	}
    	
    	if(null == _downloads || _downloads.isEmpty())
    	{
    		return path;
    	}
    	
    	File downloadedFile = _downloads.get(path);
    	
    	if(null != downloadedFile)
    	{
    		return downloadedFile.getAbsolutePath();
    	}
    	else
    	{
    		return path;
    	}
    }
    
    /**
     * Runs the utility once and returns whether it exited with 0. Example arguments: <util>
     * --data-file d.csv --dest-file <dest>/%PARTITION_ID%/d.csv --partition-file p.csv
     * --partition-column c --delim , --write-missing-files. --fix-file-names and --append are
     * added only when their flags are true.
     */
    private boolean singleChunk(String dataFile,
    		                    String partitionFile,
                                String destFile,
                                String partitionColumn,
                                boolean fixFileNames,
                                String delim,
                                boolean appendToDestFile)
        throws IOException, InterruptedException
    {
        List<String> cmdList = new ArrayList<String>();
        cmdList.add(_partitionUtil);

        // data-file
        cmdList.add("--data-file");
        cmdList.add(dataFile);

        // dest-file
        cmdList.add("--dest-file");
        cmdList.add(destFile);

        // partition-file
        if(null != partitionFile && !partitionFile.isEmpty())
        {
            cmdList.add("--partition-file");
            cmdList.add(partitionFile);
        }

        // partition-column
        if(partitionColumn != null && !partitionColumn.isEmpty())
        {
            cmdList.add("--partition-column");
            cmdList.add(partitionColumn);
        }

        // delimiter
        if(delim != null && !delim.isEmpty())
        {
            cmdList.add("--delim");
            cmdList.add(delim);
        }

        // fix-file-names
        if(fixFileNames)
        {
            cmdList.add("--fix-file-names");
        }

        if(appendToDestFile)
        {
            cmdList.add("--append");
        }

        cmdList.add("--write-missing-files");

        String[] cmdArr = new String[cmdList.size()];
        
        for(int i=0; i<cmdList.size(); ++i)
        {
            cmdArr[i] = cmdList.get(i);
        }
        
        // Waits for the exit code, while this object, as the ProcessMonitor, receives the
        // utility's output lines.
        int exitVal = ProcessUtils.runProcess(cmdArr, null, null, this);
     
        if(exitVal != 0)
        {
            error("partition-file failed (" + exitVal + ")");
            return false;
        }
        
        return true;
    }

    /**
     * Feeds the partition file to the utility in chunks of chunkSize rows, each written with the
     * original header to a scratch file. Every run passes true for append, so later chunks add to
     * the files that earlier chunks wrote. Example: 2500 rows with chunkSize 1000 give runs of
     * 1000, 1000 and 500 rows, and a fourth read finds no rows and ends the loop.
     */
    private boolean chunkJobs(String dataFile,
    		                  String partitionFile,
                              String destFile,
                              String partitionColumn,
                              boolean fixFileNames,
                              int chunkSize,
                              String delim)
        throws IOException, InterruptedException
    {
        BufferedReader reader = null;
        File partitionScratchFile = null;
        
        try
        {
            reader = new BufferedReader(new FileReader(partitionFile));
            String headerRow = FileUtils.readNextLine(reader);

            if(null == headerRow)
            {
                // the partition file has no lines
                return true;
            }

            while(true)
            {
                partitionScratchFile =
                    createNewPartitionFile(reader, headerRow, chunkSize);

                if(null == partitionScratchFile)
                {
                    // no rows remaining
                    break;
                }

                if(!singleChunk(dataFile,
                                partitionScratchFile.getAbsolutePath(),
                                destFile,
                                partitionColumn,
                                fixFileNames,
                                delim,
                                true))
                {
                    return false;
                }

                // Each scratch file is deleted after a successful run; the finally block deletes
                // the one left when a run fails or throws.
                FileUtils.deleteFile(partitionScratchFile);
                partitionScratchFile = null;
            }

            return true;
        }
        finally
        {
            if(null != partitionScratchFile)
            {
                FileUtils.deleteFile(partitionScratchFile);
            }

            if(null != reader)
            {
                try { reader.close(); } catch(IOException ignore) {}
            }
        }
    }

    /**
     * Copies the header and up to chunkSize further rows from the shared reader into a new temp
     * file, and returns null once the reader has no rows left. The reader's position carries over
     * between calls, so calls must run in sequence on one reader. The writer is closed in finally,
     * before the caller gets the file.
     */
    @SuppressWarnings("resource")
    private File createNewPartitionFile(BufferedReader reader,
                                        String headerRow,
                                        int chunkSize)
        throws IOException
    {
        FileWriter writer = null;
        File partitionScratchFile = null;

        try
        {
            partitionScratchFile = FileUtils.createTempFile();
            writer = new FileWriter(partitionScratchFile);
            writer.write(headerRow);
            writer.write("\n");

            String line = null;
            int rowCount = 0;

            while(null != (line = FileUtils.readNextLine(reader)))
            {
                writer.write(line);
                writer.write("\n");

                // The pre-increment counts the row just written, so with chunkSize 1000 the loop
                // stops right after the 1000th row.
                if(++rowCount >= chunkSize)
                {
                    break;
                }
            }

            if(0 == rowCount)
            {
                // we didn't find any more rows
                FileUtils.deleteFile(partitionScratchFile);
                partitionScratchFile = null;
            }

            // The local is set to null after its value is taken, and the finally block only closes
            // the writer, so the returned file stays for the caller.
            File retVal = partitionScratchFile;
            partitionScratchFile = null;
            return retVal;
        }
        finally
        {
            if(null != writer)
            {
                try { writer.close(); } catch(IOException ignore) {}
            }
        }
    }
}
