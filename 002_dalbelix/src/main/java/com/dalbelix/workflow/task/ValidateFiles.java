/*
 * Validates CSV data files against spec files and reports each finding per file, with optional
 * limits that stop the run. start reads the options, and execute runs exec on the task's executor.
 * For each configured file pattern, exec loads the spec named after the pattern and checks every
 * matching file in turn: encoding, header, each row, then row count. Validators report back
 * through log, which reads the shared per-file state (_workingFile, _fileSpec, _csvReader), counts
 * findings by severity and returns false once a threshold is hit. Whatever the outcome, exec then
 * writes the summary and closes the reader and the report writers.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.Counter;
import com.dalbelix.util.CsvFileReader;
import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class ValidateFiles extends AsyncTask.AbstractAsyncTask
{

    private Set<String>       _dataFiles                   = null;
    private String            _specsDir                    = null;
    private String            _logDir                      = null;
    private boolean           _checkFileEncoding           = false;
    private String            _summaryTag                  = "";
    private String            _summaryFilePath             = null;
    private String            _summaryLevel                = "ALL";
    private FileSpec          _fileSpec                    = null;
    private String            _logFile                     = null;
    /**
     * Per-severity count at which validation stops; a severity with no entry has no limit.
     */
    private Map<Severity, Integer> _logThresholds = new HashMap<>();
    /**
     * Report writers keyed by the data file's absolute path; files whose reports share a name
     * share one writer.
     */
    private Map<String, FileWriter> _allWriters            = new HashMap<>();
    /**
     * Finding counts keyed by the working file path, then by severity; summarizeResults reads
     * them.
     */
    private Map<String, Map<Severity, Counter>> _logCounts =
        new HashMap<>();
    private CsvFileReader     _csvReader                   = null;
    private String            _workingFile                 = null;
    private SimpleDateFormat  _timestampFormat             =
        new SimpleDateFormat("yyyy_MM_dd HH:mm:ss");
    /**
     * Sorted set, so the summary lists files in path order rather than in the order they were
     * validated.
     */
    private Set<String>       _processedFiles              =
        new TreeSet<>();
    /**
     * Severities whose counts appear in the printed summary, built from summary_level.
     */
    private Set<Severity>     _summaryLevelSet
    = new HashSet<>();

    @Override
    public void start()
    {
        _dataFiles = getOptionalSet("files");
        _specsDir = getString("specs_dir");
        _logDir = getString("log_dir");
        _checkFileEncoding = getBoolean("check_file_encoding", false);
        _summaryTag = getString("summary_tag", "");
        _summaryFilePath = getString("summary_file", null);
        _summaryLevel = getString("summary_level", "ALL");
        // Builds _summaryLevelSet now, so summarizeResults can use it even when the run aborts
        // early.
        initSummaryLevels();

        // A negative or absent threshold is not stored, so that severity is unlimited. A threshold
        // of 0 or 1 stops at the first finding, because the count is already 1 when it is
        // compared.
        int threshold = getInt("critical_threshold", -1);
        if ( threshold >= 0 )
            _logThresholds.put(Severity.CRITICAL, threshold);

        threshold = getInt("error_threshold", -1);
        if ( threshold >= 0 )
            _logThresholds.put(Severity.ERROR, threshold);

        threshold = getInt("warning_threshold", -1);
        if ( threshold >= 0 )
            _logThresholds.put(Severity.WARN, threshold);

        threshold = getInt("info_threshold", -1);
        if ( threshold >= 0 )
            _logThresholds.put(Severity.INFO, threshold);
    }

    @Override
    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>() {
                @Override
                public ResponseAction call() throws Exception
                {
                    // Turns exec's boolean into the task outcome: true means every matched file
                    // passed.
                    if (exec())
                        return TaskOutput.success;
                    else
                        return TaskOutput.fail;
                }
        });
    }

    private boolean exec() throws IOException, ValidationException
    {
        // Stays true unless the loop finishes, so an early return or an exception prints the abort
        // notice.
        boolean aborted = true;

        try
        {
            Iterator it = _dataFiles.iterator();

            while(it.hasNext())
            {
                String userFileSpec = (String)it.next();

                // A pattern without a spec file is skipped (findSpecFile has already warned), so
                // its files are never checked.
                String specFile = findSpecFile(userFileSpec);

                if ( null == specFile )
                    continue;

                _fileSpec = FileSpec.fromProtocolFile(specFile);
                List<File> files = FileUtils.findMatchingFiles(userFileSpec);

                // This is logged while _workingFile is null, so it goes to the task logger rather
                // than a report file. Its count is stored under a null key, which the summary
                // never lists. The run continues unless the CRITICAL threshold is reached.
                if ( files.isEmpty() && _fileSpec.isRequired() )
                {
                    if ( !log("REQUIRED_FILE",
                            "Missing required file '"+userFileSpec+"'",
                            Severity.CRITICAL) )
                    {
                        return false;
                    }
                    continue;
                }

                for(File dataFile : files)
                {
                    info("Validating '"+dataFile.getAbsolutePath()+"'");

                    // The first file that fails stops the whole run; any remaining files and
                    // patterns are not checked.
                    if ( !validateFile(dataFile) )
                    {
                        error("Validation of '"
                                +dataFile.getAbsolutePath()+"' failed");
                        return false;
                    }
                }
            }

            aborted = false;

            return true;
        }
        catch (Exception e)
        {
            // Exceptions, including ValidationException from bad spec configuration, are logged
            // and end in a false result.
            error("Validation failed: "+e.getMessage());
        }
        finally
        {
            try
            {
                // The summary is written before the writers are closed, because it adds lines to
                // the per-file reports.
                summarizeResults();

                if ( aborted )
                    System.out.println("Validation aborted due to error!");
            }
            finally
            {
                // Nested finally, so the reader and the writers are still closed if the summary
                // throws.
                closeCsvReader();
                closeAllReportFiles();
            }
        }

        return false;
    }

    /**
     * Does nothing when log_dir is empty; log then sends findings to the task logger instead.
     */
    private void openReportFile(File dataFile)
        throws ValidationException
    {
        String filepath = dataFile.getAbsolutePath();

        try
        {
            if ( StringUtils.isEmpty(_logDir) )
                return;

            FileWriter fw = _allWriters.get(filepath);

            // A file already opened in this run keeps its writer, so its report is not truncated.
            if ( null != fw )
                return;

            File logDir = new File(_logDir);
            if ( !logDir.exists() )
                logDir.mkdirs();

            // The report name is the data file name with its extension replaced by .log; for
            // example, /in/orders.csv gives log_dir/orders.log.
            File f = new File(logDir,
                        FileUtils.removeExtension(dataFile.getName())+".log");

            // A file of the same name validated earlier in this run shares its report, so both
            // keep their lines.
            for (String other : _allWriters.keySet())
            {
                if ( f.getName().equals(FileUtils.removeExtension(new File(other).getName())+".log") )
                {
                    _allWriters.put(filepath, _allWriters.get(other));
                    return;
                }
            }

            // A report left over from an earlier run is removed, so each run starts a fresh
            // report.
            if ( f.exists() )
                f.delete();

            fw = new FileWriter(f);

            _allWriters.put(filepath, fw);
        }
        catch (IOException e)
        {
            throw new ValidationException("Error opening log file for '"
                    +filepath+"': "
                    +e.getMessage(), e);
        }
    }

    /**
     * A shared writer appears more than once in the map. Closing it again is harmless under the
     * Closeable contract.
     */
    private void closeAllReportFiles()
        throws IOException
    {
        for(FileWriter fw : _allWriters.values())
            fw.close();

        _allWriters.clear();
    }

    private void openCsvReader(String dataPath)
        throws ValidationException
    {
        try
        {
            // Uses the delimiter from the current spec, so _fileSpec must be set before this call.
            _csvReader = new CsvFileReader(dataPath, _fileSpec.getDelim());
        }
        catch (IOException e)
        {
            throw new ValidationException("Error opening CSV file '"
                    +dataPath+"' for validation", e);
        }
    }

    /**
     * Null-guarded, so exec's final cleanup can call it after validateFile has already closed the
     * reader. Close errors are printed rather than thrown, so closing the report files still
     * happens.
     */
    private void closeCsvReader()
    {
        if ( null != _csvReader )
        {
            try
            {
                _csvReader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            _csvReader = null;
        }
    }

    private boolean validateFile(File f)
        throws ValidationException
    {
       // Set before anything else, because openReportFile's caller and every log call use it to
       // find this file's writer and counts.
       _workingFile = f.getAbsolutePath();
       _processedFiles.add(_workingFile);

       openReportFile(f);

       try
       {
           String dataPath = f.getAbsolutePath();

           if ( !checkFileEncoding(dataPath) )
               return false;

           openCsvReader(dataPath);

           // The header validator reads the header from _csvReader, so the reader must be open
           // first.
           if ( null!=_fileSpec.getValidateHeader()
                && !_fileSpec.getValidateHeader().validate(this) )
           {
               return false;
           }

           List<RowValidator> rowValidators = _fileSpec.getAllRowValidators();

           for(RowValidator rowValidator : rowValidators)
           {
               // Every row validator is prepared before the first row is read.
               rowValidator.prepareToRun();
           }

           // Row 1 is the header, so the first data row is numbered 2. Null rows are skipped
           // without being counted.
           int rowNum = 1;

           try
           {
                while ( !_csvReader.atEnd() )
                {
                    String[] row = _csvReader.nextLine();
                    if ( null == row )
                        continue;

                    ++rowNum;

                    for(RowValidator rv : rowValidators)
                    {
                        if ( !rv.validate(this, row, rowNum) )
                        {
                            // On this and the other early returns, cleanup is skipped and the
                            // reader stays open. exec's finally closes it, since the run stops at
                            // the first failed file.
                            return false;
                        }
                    }
                }
            }
            catch (IOException e)
            {
                throw new ValidationException("Error reading csv file '"
                        +dataPath+"'", e);
            }

            // Gets the last row number, which is 1 plus the data rows read; for example, 10 data
            // rows give 11.
            if ( null != _fileSpec.getValidateRowCount() )
            {
                if ( !_fileSpec.getValidateRowCount().validate(this, rowNum) )
                    return false;
            }

            for(RowValidator rv : rowValidators)
            {
                rv.cleanup();
            }

            closeCsvReader();

            return true;
       }
       finally
       {
           // Cleared so later findings, such as a missing required file, are not counted against
           // this file.
           _workingFile = null;
       }
    }

    private boolean checkFileEncoding(String dataPath)
        throws ValidationException
    {
        // Runs only when check_file_encoding is on and the spec names an encoding.
        if ( !_checkFileEncoding )
            return true;

        if ( null == _fileSpec.getFileEncoding() )
            return true;

        String encoding = FileUtils.getEncoding(dataPath);
        if ( null == encoding )
        {
            // An undetected encoding is only a WARN, so it fails the file only when the WARN
            // threshold is reached.
            return log("ENCODING",
                "Could not detect encoding for file '"+dataPath+"'",
                Severity.WARN);
        }

        encoding = encoding.toLowerCase();
        boolean match = false;

        String expectedEncoding = _fileSpec.getFileEncoding()
                                    .toString().toLowerCase();

        // An expected utf8 accepts any of the three listed detected names; any other expected
        // encoding must match exactly, ignoring case.
        if ( expectedEncoding.equals("utf8") )
        {
            String[] values = { "utf8", "utf-8", "ansi_x3.4-1968" };

            for(String s : values)
            {
                if ( s.equals(encoding) )
                {
                    match = true;
                    break;
                }
            }
        }
        else
        {
            match = encoding.equalsIgnoreCase(expectedEncoding);
        }

        if ( !match )
        {
            String msg = "Expected encoding '"
                        +_fileSpec.getFileEncoding() + "' but found '"
                        +encoding
                        +"' for file '"+dataPath+"'";

            return log("ENCODING", msg,
                        Severity.CRITICAL);
        }

        return true;
    }

    /**
     * Maps a pattern to specs_dir plus its last name element, with the extension changed to .txt;
     * for example, data/orders.csv gives specs_dir/orders.txt. Returns null, with a warning, when
     * the directory or the file is missing.
     */
    private String findSpecFile(String userFileSpec)
    {
        File f = new File(_specsDir);

        if ( !FileUtils.isExistingDirectory(f) )
        {
            warn("Validation spec directory '"
                    +_specsDir+"' does not exist");
            return null;
        }

        File dataFile = new File(userFileSpec);

        File specFile = new File(f,
                          FileUtils.removeExtension(
                            dataFile.getName())+".txt");

        if ( !FileUtils.isExistingFile(specFile) )
        {
            warn("No validation specs found in '"
                  +_specsDir
                  +"' that matches '"+dataFile.getName()+"'");
            return null;
        }

        return specFile.getAbsolutePath();
    }

    private void summarizeResults()
        throws IOException
    {
        StringBuffer allResults = new StringBuffer();

        // Covers only files that validateFile reached, including the one that failed.
        for(String workingFile : _processedFiles)
        {
            FileWriter fw = _allWriters.get(workingFile);
            Map<Severity, Counter> counts = _logCounts.get(workingFile);

            if ( null != counts && !counts.isEmpty() )
            {
                if ( null != fw )
                {
                    fw.write(workingFile+":"+"\n");
                }

                String summary = null;
                boolean moreThanOne = false;
                StringBuffer fileResult = new StringBuffer();

                Set<Map.Entry<Severity, Counter> > entries = counts.entrySet();

                for(java.util.Map.Entry<Severity,Counter> entry : entries)
                {
                     // Entries come in HashMap order, so the order of severities within a line is
                     // not fixed.
                     summary = entry.getValue().getValue()
                                            +" "+entry.getKey()+"(s)";

                     if ( null != fw )
                         fw.write("   "+summary+"\n");

                     // For example, with ERROR=2 and WARN=5 and summary_level "error", the file's
                     // line is the tag, the path and ": 2 ERROR(s)"; WARN goes only to its report
                     // file.
                     if ( _summaryLevelSet.contains(entry.getKey()) )
                     {
                         if ( moreThanOne )
                             fileResult.append(", ");

                         moreThanOne = true;
                         fileResult.append(summary);
                     }
                }

                String failedResult = fileResult.toString();
                // A file with findings only at severities left out of the summary gets no summary
                // line at all.
                if ( !failedResult.isEmpty() )
                {
                    allResults.append(_summaryTag)
                        .append(workingFile)
                        .append(": ")
                        .append(failedResult)
                        .append("\n");
                }
            }
            else
            {
                String summary = workingFile+":"+"\n   OK"+"\n";

                if ( null != fw )
                    fw.write(summary);

                // OK lines need the whole option to be "all"; a list such as "all,warn" fills the
                // level set but leaves out OK files.
                if ( _summaryLevel.trim().equalsIgnoreCase("all") )
                {
                    allResults.append(_summaryTag)
                            .append(workingFile)
                            .append(": OK")
                            .append("\n");
                }
            }
        }

        String summary = allResults.toString();

        if ( !summary.isEmpty() )
        {
            System.out.println(summary);

            if ( null != _summaryFilePath )
            {
                FileWriter fw = null;
                File summaryFile = new File(_summaryFilePath);

                File parentDir = summaryFile.getParentFile();
                if ( null != parentDir )
                {
                    if ( !parentDir.exists() )
                        parentDir.mkdirs();
                }

                // Opened in append mode, so summaries from successive runs build up in one file.
                fw = new FileWriter(summaryFile, true);

                try
                {
                    fw.write(summary);
                }
                finally
                {
                    fw.close();
                }
            }
        }
    }

    /**
     * Returns false when this finding reaches its severity's threshold; callers return false at
     * once, which stops the file and the run. IGNORE findings are neither written nor counted.
     */
    boolean log(String logGroup, String message, Severity severity)
        throws ValidationException
    {
        if (severity == Severity.IGNORE)
            return true;

        boolean result = true;

        logMessage(logGroup, message, severity);

        result = incrementCount(severity);

        if ( !result )
        {
            error("Validation of '"+_workingFile+"' exceeded thresholds");
        }
        return result;
    }

    private boolean incrementCount(Severity severity)
        throws ValidationException
    {
        Map<Severity, Counter> counts = _logCounts.get(_workingFile);

        if ( null == counts )
        {
            counts = new HashMap<>();
            _logCounts.put(_workingFile, counts);
        }

        // Counters are created on first use. With a threshold of 3, the first two findings pass
        // and the third returns false.
        if ( !counts.containsKey(severity) )
            counts.put(severity, new Counter(0));

        Counter c = counts.get(severity);

        int val = c.increment();

        Integer threshold = _logThresholds.get(severity);

        if ( null != threshold && val >= threshold )
        {
            error("File validation threshold exceeded for '"
                    +_workingFile+"' ("
                    +severity
                    +", "
                    +val
                    +")");
            return false;
        }

        return true;
    }

    /**
     * Null outside validateFile.
     */
    String getWorkingFileName()
    {
        return _workingFile;
    }

    private String getTimestamp()
    {
        return _timestampFormat.format(new Date());
    }

    private void logMessage(String logGroup, String message, Severity severity)
        throws ValidationException
    {
        if (severity == Severity.IGNORE)
            return;

        // _workingFile must be set and have a report writer for the message to reach the file;
        // otherwise the message goes to the task logger below.
        FileWriter fw = _allWriters.get(_workingFile);

        if ( null != fw )
        {
            StringBuilder s = new StringBuilder();

            s.append("<")
                .append(getTimestamp())
                    .append("> ")
                    .append(severity)
                    .append(": ")
                    .append(logGroup)
                    .append(": ")
                    .append(message)
                    .append("\n");

            // CRITICAL is echoed to the task logger as well as the report; other severities go
            // only to the file.
            if ( severity == Severity.CRITICAL )
                critical(message);

            try
            {
                fw.write(s.toString());
                // Flushed on every message, so the report is complete up to the point where a run
                // aborts.
                fw.flush();
            }
            catch (IOException e)
            {
                throw new ValidationException(
                        "Error writing to log file '"
                                +_logFile+"'");
            }
        }
        else
        {
            String fullMessage = logGroup+": "+message;

            switch (severity)
            {
                case CRITICAL:
                    critical(fullMessage);
                    break;
                case ERROR:
                    error(fullMessage);
                    break;
                case WARN:
                    warn(fullMessage);
                    break;
                case INFO:
                    info(fullMessage);
                    break;
                default:
                    break;
            }
        }
    }

    CsvFileReader getCsvReader()
    {
        return _csvReader;
    }

    /**
     * Null until exec has loaded the first spec.
     */
    ValidateHeader getValidateHeader()
    {
        if ( null == _fileSpec )
            return null;

        return _fileSpec.getValidateHeader();
    }

    /**
     * Parses a comma-separated list, ignoring case and surrounding spaces; "all" adds all four
     * severities. Unknown entries are warned about and ignored.
     */
    private void initSummaryLevels()
    {
        String[] summaryLevels = StringUtils.split(_summaryLevel, ',');

        _summaryLevelSet.clear();

        for(String sl : summaryLevels)
        {
            if ( sl.trim().equalsIgnoreCase("critical") )
            {
                _summaryLevelSet.add(Severity.CRITICAL);
            }
            else if ( sl.trim().equalsIgnoreCase("error") )
            {
                _summaryLevelSet.add(Severity.ERROR);
            }
            else if ( sl.trim().equalsIgnoreCase("warn") )
            {
                _summaryLevelSet.add(Severity.WARN);
            }
            else if ( sl.trim().equalsIgnoreCase("info") )
            {
                _summaryLevelSet.add(Severity.INFO);
            }
            else if ( sl.trim().equalsIgnoreCase("all") )
            {
                _summaryLevelSet.add(Severity.CRITICAL);
                _summaryLevelSet.add(Severity.ERROR);
                _summaryLevelSet.add(Severity.WARN);
                _summaryLevelSet.add(Severity.INFO);
            }
            else
            {
                warn("Unexpected summary_level value '"+sl+"'");
            }
        }
    }
}
