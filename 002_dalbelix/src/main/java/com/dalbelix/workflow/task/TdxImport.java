/*
 * Imports delimited data files into services. start() reads the task parameters into fields; the
 * "input" message set takes precedence over the older "load" and "files" parameters, which fill
 * _fileServicePairs. execute() then takes one of two paths. With input, resolveFiles expands file
 * patterns, execWithInput chooses one shared transaction or separate requests, and
 * importFiles/importFile send the data through service clients, optionally checking error files
 * against a threshold. Without input, exec builds one batch import statement per matched file,
 * sends them, and logs record errors from temporary output files. start() must run before
 * execute(), because both paths read the fields it sets.
 */
package com.dalbelix.workflow.task;

import com.beust.jcommander.internal.Lists;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.bloxweb.client.DelimImportOptions;
import com.dalbelix.bloxweb.client.DelimOutputOptions;
import com.dalbelix.bloxweb.client.DelimServiceClient;
import com.dalbelix.bloxweb.client.DelimTxn;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.client.ServiceClientFuture;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.task.TaskConfig.TDXInput;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class TdxImport extends ServiceTask
{
  /**
   * Set only when the "input" parameter is given; its presence makes execute take the
   * execWithInput path and is required for async.
   */
  private Optional<Set<TaskConfig.TDXInput>> _input = Optional.empty();
  /**
   * Maps each file pattern to its service on the deprecated path; the TreeMap keeps patterns
   * sorted, and start rejects a file bound to a second service.
   */
  private Map<String, String> _fileServicePairs = new TreeMap<String, String>();
  /**
   * Consulted by ifMissingCheck when a pattern matches nothing; the default FAIL stops the import.
   */
  private MissingFileAction _ifMissing = MissingFileAction.FAIL;
  /**
   * AUTO, the default, means each file's type is taken from its extension, falling back to TEXT.
   */
  protected FileType _fileType = FileType.AUTO;
  private boolean _full = false;
  private boolean _abortOnError = false;
  private boolean _logRecordErrors = false;
  /**
   * A positive value caps the lines logRecordErrors writes per file; zero or negative logs them
   * all.
   */
  private int _maxLoggedErrors = -1;
  /**
   * Defaults to 320s in start; it is the batch transport timeout and can raise the transaction
   * timeout in getTxnTimeoutMsecs.
   */
  private Duration _loadTimeout = null;
  private CloudStoreUtils _cloudStoreUtils = null;
  private OnError _onErrorThresholdExceeded = OnError.WARN;
  /**
   * A negative value, the default, turns checkErrorThresholds into a no-op.
   */
  private int _errorThreshold = -1;
  protected boolean _async = false;
  /**
   * Passed to waitForTransaction when the shared transaction is async.
   */
  protected int _async_poll_delay;

  public void start()
  {
    super.start();
    _input = getOptionalMessageSet("input", TDXInput.class);
    if (_input.isPresent()) {
      validateInput(_input.get());
    }

    if (!_input.isPresent()) {
      warn(
            "TdxImport should use the 'input' parameter; 'load' and 'files' are deprecated.");
    }

    // Only the first character is the delimiter: with "=", the spec "svc=/data/a.csv" gives
    // service "svc" and file "/data/a.csv"; an empty value falls back to "=".
    String loadDelimiter = getString("load_delim", "=");
    if (StringUtils.isEmpty(loadDelimiter))
      loadDelimiter = "=";
    char delim = loadDelimiter.charAt(0);

    Set<String> loadSpecs = getOptionalSet("load");
    if (!loadSpecs.isEmpty()) {
      if (_input.isPresent()) {
        warn("Both 'input' and 'load' are defined; 'load' will be ignored.");
      } else {
        for (String spec : loadSpecs) {
          String[] parts = StringUtils.split(spec, delim);
          // Anything other than exactly two parts fails the task before any import is sent.
          if (parts.length != 2) {
            throw fail("Format of load spec must be 'service" + delim
                    + "file', but got '" + spec + "'.");
          }

          String file = parts[1].trim();
          String service = parts[0].trim();
          // The map is keyed by file, so a second service for the same file is rejected here and
          // in the "files" loop below.
          if (_fileServicePairs.containsKey(file))
            throw fail("TdxImport does not support multiple services ("
                    + _fileServicePairs.get(file)
                    + ", ...) processing the same file (" + file + ")");
          _fileServicePairs.put(file, service);
        }
      }
    }

    String defaultService = getString("service", null);
    Set<String> files = getOptionalSet("files");
    // "files" take effect only together with a non-empty "service", which becomes the service for
    // every listed file.
    if (!StringUtils.isEmpty(defaultService) && null != files) {
      if (_input.isPresent()) {
        warn("Both 'input' and 'files' are defined; 'files' will be ignored.");
      } else {
        for (String file : files) {
          if (_fileServicePairs.containsKey(file))
            throw fail("TdxImport does not support multiple services ("
                    + _fileServicePairs.get(file)
                    + ", ...) processing the same file (" + file + ")");
          _fileServicePairs.put(file, defaultService);
        }
      }
    }

    _full = getBoolean("full", false);

    _abortOnError = getBoolean("abort_on_error", false);

    String ifMissing = getString("if_missing", null);
    // valueOf throws for a name outside the enum, so a misspelt value fails start.
    if (null != ifMissing)
      _ifMissing = MissingFileAction.valueOf(ifMissing);

    String fileType = getString("file_type", null);
    if (null != fileType)
      _fileType = FileType.valueOf(fileType);

    _loadTimeout = getTypedValue("load_timeout", "320s", Duration.class);

    String s3Config = getString("s3_config", null);
    String gsConfig = getString("gs_config", null);
    _cloudStoreUtils = getCloudStoreUtils(s3Config, gsConfig);

    String errorThreshold = getString("on_error_threshold_exceeded", null);
    if (null != errorThreshold)
      _onErrorThresholdExceeded = OnError.valueOf(errorThreshold);

    _errorThreshold = getInt("error_threshold", -1);

    _logRecordErrors = getBoolean("log_record_errors", false);
    _maxLoggedErrors = getInt("max_logged_errors", -1);

    _async = getBoolean("async", false);
    _async_poll_delay = getInt("async_poll_delay");
    // Only execWithInput opens a DelimTxn with the async flag, so async needs both "input" and a
    // transaction service.
    if (_async && _input.isPresent() == false) {
      throw fail("async can only be used together with the input parameter.");
    }
    if (_async && _txnService == null) {
      throw fail(
            "async can only be used together with a transaction service.");
    }
  }

  private void validateInput(Set<TDXInput> input)
  {
    for (TDXInput tdxInput : input) {
      if (tdxInput.hasError() && !isURL(tdxInput.getError()) && !isAbsoluteFilename(tdxInput.getError()))
        throw fail("error parameter must be an s3 url, gs url, file url or absolute file path: '"+tdxInput.getError()+"'");
    }
  }

  private boolean isURL(String url)
  {
    return CloudStoreUtils.isStorageServiceURL(url) || url.startsWith("file://");
  }

  private boolean isAbsoluteFilename(String file)
  {
    return new File(file).isAbsolute();
  }

  public CompletableFuture<ResponseAction> execute()
  {
    if (_input.isPresent()) {
      // The input path already yields a ListenableFuture, so it is only adapted; the deprecated
      // path runs the blocking exec through submit.
      return MoreFutures.wrap(execWithInput());
    } else
      return submit(new Callable<ResponseAction>()
      {
        public ResponseAction call() throws Exception
        {
          return exec();
        }
      });
  }

  @Override
  protected int getTxnTimeoutMsecs()
  {
    int txnTimeout = super.getTxnTimeoutMsecs();
    int loadTimeout = null == _loadTimeout ? -1 : _loadTimeout.msec();
    // The larger value wins so a transaction does not time out before a long load: e.g. a 60000 ms
    // transaction timeout and a 320s load timeout give 320000.
    return Math.max(txnTimeout, loadTimeout);
  }

  private ResponseAction exec()
    throws ServiceException, CloudStoreException, IOException
  {
    Transport transport = getTransport();
    File tmpErrorDir = null;
    // A temporary directory is needed only to hold per-file record-error output; the finally block
    // deletes it.
    if (_logRecordErrors)
      tmpErrorDir = FileUtils.createTempDir("tdx_import");

    boolean useTxn = !StringUtils.isEmpty(_txnService);
    List<Batch.Stm> stms = new ArrayList<Batch.Stm>();
    List<Boolean> gzipFiles = new ArrayList<Boolean>();
    List<File> errorFiles = new ArrayList<File>();

    try {
      Map<String, String> files = new TreeMap<String, String>();
      int totalCnt = 0;

      for (Map.Entry<String, String> entry : _fileServicePairs.entrySet()) {
        String file = entry.getKey();
        String service = entry.getValue();
        Set<String> matchingFiles = getMatchingFiles(file);
        // Under FAIL a pattern with no matches ends the task with fail before any request is sent.
        if (!ifMissingCheck(file, matchingFiles)) {
          return fail;
        }

        // Collecting into a map means a file matched by two patterns is imported once, with the
        // later pattern's service.
        for (String matchingFile : matchingFiles) {
          files.put(matchingFile, service);
        }
        totalCnt += matchingFiles.size();
      }

      if (useTxn)
        updateMaxThreads(totalCnt);

      StringBuilder fileNames = new StringBuilder();
      boolean first = true;
      for (Map.Entry<String, String> entry : files.entrySet()) {
        String file = entry.getKey();
        String service = entry.getValue();
        // A fixed file type wins; under AUTO the extension decides, and only GZIP sets the gzip
        // flag.
        FileType fileType = _fileType;
        if (null == fileType || fileType == FileType.AUTO)
          fileType = FileType.fromExtension(FileUtils.getExtension(file), FileType.TEXT);
        boolean gzip = (null != fileType && fileType == FileType.GZIP);
        // gzipFiles and errorFiles grow together per file when record errors are logged, so the
        // loop after the batch can pair them by index.
        if (useTxn)
          gzipFiles.add(gzip);
        Batch.ImportDelim.Builder csi = Batch.ImportDelim.newBuilder()
           .setService(getUri(transport, service))
           .setGzip(gzip)
           .setFull(_full)
           .setAbortOnError(_abortOnError);
        if (isURL(file))
          csi.setDataUrl(file);
        else
          csi.setDataUrl("file://" + file);

        File outFile = null;
        if (_logRecordErrors) {
          outFile = FileUtils.createTempFile("tdx_import", ".out", tmpErrorDir);
          csi.setOutFile(outFile.getAbsolutePath());
          if (useTxn)
            errorFiles.add(outFile);
        }
        // Relies on _loadTimeout being set, which start always does.
        Batch.TransportConfig.Builder tc = getTransportBuilder(transport,
                                                         _loadTimeout.msec());
        if (null != tc)
          csi.setTransport(tc);

        Batch.Stm cmd = Batch.Stm.newBuilder()
           .setSimple(Batch.StmSimple.newBuilder()
                         .setImportDelim(csi))
           .build();

        if (useTxn) {
          stms.add(cmd);
          if (!first)
            fileNames.append(", ");
          first = false;
          fileNames.append(file);
        } else {
          info("Sending import request for '" + file + "'");
          try {
            // Without a transaction each file is its own request, so files imported earlier stay
            // imported if a later one fails.
            execBatchInTxn(cmd);
            if (null != outFile) {
              // outFile is cleared before logging so that, if logRecordErrors throws, the catch
              // block does not log and delete the same file again.
              File tmp = outFile;
              outFile = null;
              logRecordErrors(tmp, gzip);
              tmp.delete();
            }
          } catch (Throwable e) {
            if (null != outFile) {
              logRecordErrors(outFile, gzip);
              outFile.delete();
            }
            throw new RuntimeException(e);
          }
        }
      }

      if (useTxn) {
        if (stms.isEmpty()) {
          warn("No import jobs to execute");
        } else {
          info("Sending import requests in single txn: " + fileNames);
          try {
            // All statements go in one call; record errors are logged and the files deleted
            // whether it succeeds or fails, and a failure is rethrown wrapped.
            execBatchInTxn(stms);
            for (int i = 0; i < errorFiles.size(); i++) {
              File errorFile = errorFiles.get(i);
              logRecordErrors(errorFile, gzipFiles.get(i));
              errorFile.delete();
            }
          } catch (Throwable e) {
            for (int i = 0; i < errorFiles.size(); i++) {
              File errorFile = errorFiles.get(i);
              logRecordErrors(errorFile, gzipFiles.get(i));
              errorFile.delete();
            }
            throw new RuntimeException(e);
          }
        }
      }

    } finally {
      if (null != tmpErrorDir)
        FileUtils.deleteDirectory(tmpErrorDir, true);
    }
    return success;
  }

  /*
   * Transform all input elements with a file pattern into single file specifications.
   */
  private List<TDXInput> resolveFiles(Set<TDXInput> input) throws CloudStoreException
  {
    List<TDXInput> tdxInputs = Lists.newArrayList();
    for (TDXInput tdxInput:input) {
      List<String> matchingFiles = Lists.newArrayList(getMatchingFiles(tdxInput.getFile()));
      // Under FAIL no matches throws; under WARN or IGNORE the input simply adds no entries.
      if (!ifMissingCheck(tdxInput.getFile(), matchingFiles))
        throw new RuntimeException("Error while matching files against pattern '" + tdxInput.getFile() + "'");

      // setFile and setError overwrite the builder's fields on each match, so every built input
      // names exactly one concrete file.
      TDXInput.Builder builder = tdxInput.toBuilder();
      if (tdxInput.hasError()) {
        // The error names come back in the same order as matchingFiles, one per match, so index i
        // pairs them.
        List<String> errorFiles = computeErrorFiles(tdxInput.getFile(), matchingFiles, tdxInput.getError());
        for (int i=0; i < matchingFiles.size(); i++) {
          tdxInputs.add(builder.setFile(matchingFiles.get(i)).setError(errorFiles.get(i)).build());
        }
      }
      else {
        for (String matchingFile:matchingFiles) {
          tdxInputs.add(builder.setFile(matchingFile).build());
        }
      }
    }
    return tdxInputs;
  }

  private ListenableFuture<ResponseAction> execWithInput() {
    try {
      final List<TDXInput> tdxInputs = resolveFiles(_input.get());
      if (tdxInputs.size() == 0) {
        warn("No import jobs to execute");
        return Futures.<ResponseAction>immediateFuture(success);
      }
      List<String> tdxInputFiles = Lists.newArrayList(tdxInputs.size());
      for (TDXInput tdxInput : tdxInputs)
        tdxInputFiles.add(tdxInput.getFile());

      // One shared transaction is used only with a transaction service and either several files or
      // async: three files give one DelimTxn, a single file without async gets its own request.
      boolean useTxn = !StringUtils.isEmpty(_txnService) && (tdxInputs.size() > 1 || _async);
      if (useTxn) {
        updateMaxThreads(tdxInputs.size());
        info("Sending import requests in single txn: " + Joiner.on(", ").join(tdxInputFiles));
        // Imports are issued only once the transaction has started, and all of them are bound to
        // it.
        return Futures.transform(getServiceConnector(_txnService).createDelimTxnClient().start(_async),
                                 new AsyncFunction<DelimTxn, ResponseAction>() {
          @Override
          public ListenableFuture<ResponseAction> apply(DelimTxn txn) throws Exception {
            return importFiles(tdxInputs, txn);
          }
        });
      }
      else {
        info("Sending import requests in individual txns: " + Joiner.on(", ").join(tdxInputFiles));
        return importFiles(tdxInputs, null);
      }
    } catch (Exception e) {
      // Failures during resolution or setup are thrown at once as a task failure rather than
      // returned as a failed future.
      throw fail("TdxImport failed: " + e.getMessage(), e);
    }
  }

  protected ListenableFuture<ResponseAction> importFiles(List<TDXInput> tdxInputs, final DelimTxn txn) throws ServiceClientException {
    List<ListenableFuture<?>> futures = Lists.newArrayList();
    try {
      for (TDXInput tdxInput : tdxInputs) {
        final TDXInput _tdxInput = tdxInput;
        ListenableFuture<Void> future = importFile(tdxInput, txn);
        // The threshold check runs only after that file's import completes, and only for inputs
        // with an error destination; a failed import skips it.
        if (tdxInput.hasError())
          future = Futures.transform(future, new Function<Void, Void>() {
            @Override
            public Void apply(Void input) {
              checkErrorThresholds(_tdxInput.getFile(), _tdxInput.getError(), _errorThreshold);
              return null;
            }
          });
        futures.add(future);
      }
    } catch (Exception e) {
      // An exception while issuing imports aborts the shared transaction before the task fails.
      if (txn != null)
        txn.abort();
      throw fail("TdxImport failed: " + e.getMessage(), e);
    }

    if ((txn != null) && txn.isAsync()) {
      // An async transaction is handed to waitForTransaction with the poll delay instead of being
      // committed here.
      return waitForTransaction(futures, txn, _async_poll_delay);
    } else {
      if (txn != null)
        futures.add(txn.commit());

      return Futures.transform(Futures.allAsList(futures), new Function<List<Object>, ResponseAction>() {
        @Override
        public ResponseAction apply(List<Object> input) {
          return success;
        }
      });
    }
  }

  /**
   * Counts lines in the error file and reports once the count reaches the threshold: with
   * threshold 3 and a five-line file, reading stops at the third line; an empty or absent file
   * reports nothing.
   */
  private void checkErrorThresholds(String dataFile, String errorFile, int threshold) {
    if (threshold < 0 || null == errorFile || errorFile.isEmpty())
      return;

    File tmpErrFile = null;
    File errFile = null;
    BufferedReader br = null;
    try {
      // Storage URLs are downloaded to a temporary file, which the finally block deletes.
      if (CloudStoreUtils.isStorageServiceURL(errorFile)) {
        tmpErrFile = FileUtils.createTempFile();
        _cloudStoreUtils.downloadFile(errorFile, tmpErrFile);
        errFile = tmpErrFile;
      } else {
        errFile = new File(errorFile);
      }

      // A missing error file is treated as having no errors.
      if (!errFile.exists())
        return;

      // Compression is taken from the error file's name, as importFile asks for its output.
      FileType fileType = FileType.fromExtension(FileUtils.getExtension(errorFile), FileType.TEXT);
      boolean gzip = (fileType == FileType.GZIP);

      if (gzip)
        br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(errFile))));
      else
        br = new BufferedReader(new FileReader(errFile));


      String line = null;
      int cnt = 0;
      while (null != (line = FileUtils.readNextLine(br))) {
        cnt++;
        if (cnt >= threshold) {
          reportThresholdExceeded(dataFile, errorFile, threshold);
          return;
        }
      }
    }
    catch(Exception e) {
      // Any read or download failure becomes a task failure.
      throw fail("Failure when checking import errors: " + e.getMessage());
    }
    finally {
      if (null != br) {
        try { br.close(); } catch(Exception e) { /* IGNORE */ };
      }
      if (null != tmpErrFile) {
        tmpErrFile.delete();
      }
    }
  }

  private void reportThresholdExceeded(String dataFile, String errorFile, int threshold)
  {
    // FAIL throws, WARN logs and continues, IGNORE does nothing.
    switch (_onErrorThresholdExceeded) {
      case FAIL:
      {
        throw fail("Importing '" + dataFile + "' reported more than "
                +  threshold + " errors.  Details are in '" + errorFile + "'");
      }
      case IGNORE:
      {
        break;
      }
      case WARN:
      {
        warn("Importing '" + dataFile + "' reported more than "
                +  threshold + " errors.  Details are in '" + errorFile + "'");
        break;
      }
    }
  }

  private ServiceClientFuture<Void> importFile(TDXInput tdxInput, DelimTxn txn) throws ServiceException, ServiceClientException, IOException
  {
    // A fixed file type wins; otherwise the extension decides, with TEXT as the fallback.
    FileType fileType = (null != _fileType && _fileType != FileType.AUTO) ? _fileType : FileType.fromExtension(FileUtils.getExtension(tdxInput.getFile()), FileType.TEXT);
    String file = tdxInput.getFile();
    boolean urlImport = isURL(file);
    // A per-input allow_partial_import overrides the task-wide abort_on_error with its negation:
    // allowing a partial import means not aborting.
    boolean abortOnError = tdxInput.hasAllowPartialImport() ? !tdxInput.getAllowPartialImport() : _abortOnError;
    boolean gzip = (fileType == FileType.GZIP);
    DelimImportOptions options;
    if (urlImport)
      options = new DelimImportOptions(URI.create(file), null, abortOnError, gzip);
    else
      options = new DelimImportOptions(Files.readAllBytes(new File(file).toPath()), abortOnError, gzip);

    DelimServiceClient client = getServiceConnector(tdxInput.getService()).createDelimClient();

    URI outputFile = null;
    if (tdxInput.hasError()) {
      if (isURL(tdxInput.getError()))
        outputFile = URI.create(tdxInput.getError());
      else
        outputFile = URI.create("file://" +tdxInput.getError());
    }

    // Make sure local directories exist
    if ((outputFile != null) && outputFile.toString().startsWith("file:")) {
      // Parent directories of a local error file are created before the request.
      new File(outputFile).getParentFile().mkdirs();
    }

    // The error output is gzipped when its extension maps to GZIP.
    boolean outputGzip = (outputFile == null) ? false : FileType.fromExtension(FileUtils.getExtension(outputFile.toString()), FileType.TEXT) == FileType.GZIP;
    DelimOutputOptions outputOptions = (outputFile == null) ? null
            : new DelimOutputOptions(outputFile,null,outputGzip);
    // With "full" the data goes by putDelimitedFile, otherwise by postDelimitedFile.
    if (_full)
      return client.putDelimitedFile(options, outputOptions, txn);
    else
      return client.postDelimitedFile(options, outputOptions, txn);
  }

  /**
   * Writes each line of a record-error file at error level: with _maxLoggedErrors 10 it stops
   * after ten lines, with -1 it logs all.
   */
  private void logRecordErrors(File file, boolean gzip)
    throws IOException
  {
    BufferedReader br = null;
    try {
      if (gzip)
        br = new BufferedReader(new InputStreamReader(new GZIPInputStream(
          new FileInputStream(file))));
      else
        br = new BufferedReader(new FileReader(file));

      String line = null;
      int cnt = 0;
      while (null != (line = FileUtils.readNextLine(br))) {
        error(line);
        cnt++;
        if (_maxLoggedErrors > 0 && cnt >= _maxLoggedErrors)
          return;
      }
    } finally {
      if (null != br)
        br.close();
    }
  }

  /**
   * True means continue; the result is false only when nothing matched and the action is FAIL.
   */
  private boolean ifMissingCheck(String file, Collection<String> matches)
  {
    if (null != matches && !matches.isEmpty())
      return true;
    switch (_ifMissing) {
      case FAIL: {
        error("No data files found that match '" + file + "'");
        return false;
      }
      case IGNORE: {
        return true;
      }
      case WARN: {
        warn("No data files found that match '" + file + "'");
        return true;
      }
    }
    return true;
  }

  private Set<String> getMatchingFiles(String filePattern) throws CloudStoreException {
    // Storage-service URLs are matched by CloudStoreUtils; everything else by the local file
    // system.
    if (CloudStoreUtils.isStorageServiceURL(filePattern)) {
      return _cloudStoreUtils.findMatchingServiceFiles(filePattern);
    }
    else {
      Set<String> matches = new HashSet<>();
      boolean fileUrl = filePattern.startsWith("file://");
      if (fileUrl)
        filePattern = filePattern.substring(7);

      for (File matchingFile : FileUtils.findMatchingFiles(filePattern)) {
        matches.add(fileUrl ? "file://" + matchingFile.getAbsolutePath() : matchingFile.getAbsolutePath());
      }
      return matches;
    }
  }

  List<String> computeErrorFiles(String filePattern, List<String> matchingFiles, String errorPattern) {
    List<String> errorFiles = Lists.newArrayList();

    int duplicatesCount = 0;
    Pattern pattern = createPattern(filePattern);
    int wildCardCount = countWildcards(errorPattern);

    for (String matchingFile:matchingFiles) {
      Matcher matcher = pattern.matcher(matchingFile);
      if (matcher.matches()) {
        // this is just to ensure the code doesn't fail due to an incorrectly generated regexp
        String errorFile = computeErrorFile(matcher, errorPattern, wildCardCount);
        // if file already exists in the list, append a count to it
        if (errorFiles.contains(errorFile)) {
          // duplicatesCount is shared by duplicates and fallback names and grows with each use, so
          // generated names stay distinct.
          errorFiles.add(appendCount(errorFile, duplicatesCount++));
        }
        else {
          errorFiles.add(errorFile);
        }
      }
      else {
        warn("Match '"+ matchingFile +"' is not a real match for file '"+filePattern+"', recovering.");
        errorFiles.add(appendCount(removeWildcards(errorPattern), duplicatesCount++));
      }
    }
    return errorFiles;
  }

  String appendCount(String fileName, int count) {
    // The count goes before the first dot: "err.log.gz" with 2 gives "err_2_.log.gz", and "err"
    // gives "err_2".
    int dotPos = fileName.indexOf('.');
    if (dotPos != -1) {
      return fileName.substring(0, dotPos) + "_" + count + "_" + fileName.substring(dotPos);
    }
    return fileName + "_" + count;
  }

  Pattern createPattern(String filePattern) {
    boolean urlOrAbsFile = isURL(filePattern) || isAbsoluteFilename(filePattern);
    // Relative patterns get a "^.*" prefix so they match the absolute paths getMatchingFiles
    // returns; each '*' becomes "(.*)" and each '?' "(.?)", one capture group per wildcard, and
    // other characters such as '.' keep their regex meaning.
    return Pattern.compile((urlOrAbsFile ? filePattern : ("^.*"+ filePattern)).replace("*","(.*)").replace("?","(.?)"));
  }

  String computeErrorFile(Matcher matcher, String errorPattern, int wildCardCount) {
    // Each '*' in the error pattern is replaced in turn by the next captured group; the wildcard
    // count includes '?', but only '*' is substituted.
    for (int i=0; i < wildCardCount && i < matcher.groupCount(); i++) {
      errorPattern = errorPattern.replaceFirst("\\*", Matcher.quoteReplacement(matcher.group(i+1)));
    }
    // When the error pattern has more wildcards than the match has groups, the leftovers become
    // underscores.
    if (wildCardCount > matcher.groupCount()) {
      errorPattern = removeWildcards(errorPattern);
    }
    return errorPattern;
  }

  String removeWildcards(String errorPattern) {
    return errorPattern.replace('*','_').replace('?','_');
  }

  int countWildcards(String errorPattern) {
    int wildCardCount = 0;
    // Counts '*' and '?' alike, e.g. "*_?.txt" gives 2.
    for (char ch:errorPattern.toCharArray()) {
      if (ch == '?' || ch == '*')
        wildCardCount++;
    }
    return wildCardCount;
  }

}
