/*
 * Exports delimited data from one or more services into local files, file: URIs or storage-service
 * URLs. start merges the 'export', 'file'/'service' and 'input' options into one map from
 * destination to service name; when 'input' is present, the other two are ignored. execute either
 * sends all exports in one transaction on the transaction service or sends each one as its own
 * request. exportFiles issues the requests and joins their futures into a single response.
 * getTxnTimeoutMsecs lets the export timeout raise the transaction timeout.
 */
package com.dalbelix.workflow.task;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.client.DelimOutputOptions;
import com.dalbelix.bloxweb.client.DelimServiceClient;
import com.dalbelix.bloxweb.client.DelimTxn;
import com.dalbelix.bloxweb.client.DelimTxnPart;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.client.ServiceClientFuture;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

/***********************************************************************
// Class: TdxExport
//
// This task exports TDX predicates.  It can specify individual export
// files either via the service and file properties or using the
// input structure.  For example:
//
// - task: tdx_export
//   file: /tmp/foo.data
//   service: bloxweb
//
// is the same as:
//
// - task: tdx_export
//   input:
//     - service: bloxweb
//       file: /tmp/foo.data
//
// or
//
// - task: tdx_export
//   export:
//     - bloxweb=/tmp/foo.data
//
// The 'file' option can also specify a storage service or file: URI;
// an optional 'key' is passed along with the URI.
//
*************************************************************************/
public class TdxExport extends ServiceTask
{
  /**
   * Maps each destination to its service. The TreeMap sorts by destination, so requests go out in
   * that order, and a destination given twice keeps only the last service put.
   */
  protected Map<String, String> _serviceFilePairs =
     new TreeMap<String, String>();
  private Optional<Set<TaskConfig.TDXInput>> _input =
    Optional.<Set<TaskConfig.TDXInput>>empty();
  protected Duration _exportTimeout = null;
  protected boolean _gzip = false;
  protected String _key = null;
  protected boolean _async = false;
  protected int _async_poll_delay;

  @Override
  public void start()
  {
    super.start();

    _input = getOptionalMessageSet("input", TaskConfig.TDXInput.class);

    String exportDelim = getString("export_delim", "=");

    if (StringUtils.isEmpty(exportDelim)) {
      exportDelim = "=";
    }

    // Only the first character of export_delim is used, and an empty value falls back to '='.
    char delim = exportDelim.charAt(0);

    Set<String> exportSpecs = getOptionalSet("export");

    if (null != exportSpecs && !exportSpecs.isEmpty()) {
      if (_input.isPresent()) {
        warn("Both 'input' and 'export' are defined; 'export' will be ignored.");
      } else {
        for (String s : exportSpecs) {
          String parts[] = StringUtils.split(s, delim);
          // For example, "bloxweb=/tmp/foo.data" gives service bloxweb and file /tmp/foo.data,
          // stored as file to service; any other number of parts fails the task.
          if (parts.length != 2) {
            throw fail("Format of export spec must be 'service" + delim +
                "file', but got '" + s + "'.");
          }

          _serviceFilePairs.put(parts[1].trim(), parts[0].trim());
        }
     }
    }

    String fn = getString("file", null);
    String service = getString("service", null);

    // Both values must be non-empty; if only one is given, it is ignored without a warning.
    if (!StringUtils.isEmpty(service) && !StringUtils.isEmpty(fn)) {
      if (_input.isPresent()) {
        warn("Both 'input' and 'file' are defined; 'file' will be ignored.");
      } else {
        _serviceFilePairs.put(fn, service);
      }
    }

    if (_input.isPresent()) {
      for (TaskConfig.TDXInput input : _input.get()) {
        _serviceFilePairs.put(input.getFile(), input.getService());
      }
    }

    // Fails when every source was empty or ignored, so execute never runs with nothing to export.
    if (_serviceFilePairs.isEmpty()) {
      throw fail("TDXExport" +
                 " must have at least one pair of 'service' and 'file'.");
    }

    // Parsed as a Duration with a default of 320 seconds and used by getTxnTimeoutMsecs.
    _exportTimeout = getTypedValue("export_timeout", "320s", Duration.class);
    _gzip = getBoolean("gzip", false);
    _key = getString("key", null);
    _async = getBoolean("async", false);
    _async_poll_delay = getInt("async_poll_delay");

    // Async mode polls a transaction, so it needs a transaction service.
    if (_async && _txnService == null) {
      throw fail("async can only be used together with a transaction service.");
    }
  }

  @Override
  public CompletableFuture<ResponseAction> execute()
  {

    try {

      // A single transaction is used only when a transaction service is set and there is more than
      // one file or async is on; one file without async goes out as a plain request.
      boolean useTxn =
        !StringUtils.isEmpty(_txnService) &&
        (_serviceFilePairs.size() > 1 || _async);

      if (useTxn) {
        if (!_async) {
          // The thread limit is set to the number of exports only for a synchronous transaction.
          updateMaxThreads(_serviceFilePairs.size());
        }
        info("Sending export requests in single txn: " +
            Joiner.on(", ").join(_serviceFilePairs.keySet()));

        // The transaction client is started first; when the DelimTxn arrives, exportFiles issues
        // every part inside it.
        return MoreFutures.wrap(Futures.transform(
          getServiceConnector(_txnService).createDelimTxnClient().start(_async),
          new AsyncFunction<DelimTxn, ResponseAction>() {
            @Override
            public ListenableFuture<ResponseAction> apply(DelimTxn txn)
                throws Exception {
              return exportFiles(txn);
            }
          }));
      } else {
        info("Sending export requests in individual txns: " +
            Joiner.on(", ").join(_serviceFilePairs.keySet()));
        // A null txn makes each exportFile call an independent request.
        return MoreFutures.wrap(exportFiles(null));
      }
    } catch (Exception e) {
      throw fail("TdxExport failed: " + e.getMessage(), e);
    }
  }

  protected boolean isURI(String s) {
    return CloudStoreUtils.isStorageServiceURL(s) || s.startsWith("file:");
  }

  protected ListenableFuture<ResponseAction> exportFiles(DelimTxn txn)
      throws ServiceClientException {
    boolean asyncTxn = txn != null && txn.isAsync();
    List<ServiceClientFuture<DelimTxnPart>> reqs = Lists.newArrayList();
    final List<ListenableFuture<DelimTxnPart>> exportFiles =
      Lists.newArrayList();

    try {
      for (Map.Entry<String, String> p : _serviceFilePairs.entrySet()) {
        String fn = p.getKey();

        ServiceClientFuture<DelimTxnPart> req =
          exportFile(fn, p.getValue(), txn);

        reqs.add(req);

        // In an async transaction, parts whose destination is a local path are also gathered so
        // their files can be awaited after the transaction ends.
        if (asyncTxn && !isURI(fn)) {
          exportFiles.add(req);
        }
      }
    } catch (Exception e) {
      // A failure while issuing requests aborts the shared transaction before the task fails.
      if (txn != null) {
        txn.abort();
      }
      throw fail("TdxExport failed: " + e.getMessage(), e);
    }

    if (asyncTxn) {
      ListenableFuture<ResponseAction> result =
        waitForTransaction(reqs, txn, _async_poll_delay);

      if (exportFiles.isEmpty()) {
        return result;
      } else {
        return Futures.transform(result, new AsyncFunction<ResponseAction,
            ResponseAction>() {
          @Override
          public ListenableFuture<ResponseAction> apply(
              ResponseAction response) throws Exception {
            // Only a success response leads to waiting on the local files; any other response is
            // returned unchanged.
            if (response.name == "success") {
              List<ListenableFuture<File>> files = Lists.newArrayList();
              for (ListenableFuture<DelimTxnPart> part : exportFiles) {
                files.add(part.get().getFile());
              }
              // The response is returned only after every local file future has completed, and
              // their values are discarded.
              return Futures.transform(Futures.allAsList(files),
                new Function<Object, ResponseAction>() {
                  @Override
                  public ResponseAction apply(Object input) {
                    return response;
                  }
                });
            } else {
              return Futures.<ResponseAction>immediateFuture(response);
            }
          }
        });
      }
    } else {
      if (txn != null) {
        // In synchronous mode the commit future is joined with the part futures, so the result
        // needs all of them to complete.
        reqs.add(txn.commit());
      }

      // allAsList fails if any request fails, so the task gets that failure instead of success.
      return Futures.transform(Futures.allAsList(reqs),
        new Function<List<Object>, ResponseAction>() {
          public ResponseAction apply(List<Object> parts) {
            return success;
          }
        });
    }
  }

  protected ServiceClientFuture<DelimTxnPart> exportFile(String fn,
      String service, DelimTxn txn)
    throws ServiceException, ServiceClientException, UsageException, IOException {

    DelimServiceClient client =
        getServiceConnector(service).createDelimClient();

    // Storage-service URLs and file: strings become URIs that are handed to the service; any other
    // string is treated as a local path and written through a stream opened here.
    Optional<URI> uri =
      isURI(fn)
      ? Optional.of(URI.create(fn))
      : Optional.<URI>empty();

    if (!uri.isPresent()) {
      File f = new File(fn);
      // Parent directories are created for local paths and file: URIs, so nested destinations
      // don't have to exist first; storage URLs get no directory step.
      if (f.getParentFile() != null) {
        f.getParentFile().mkdirs();
      }
    } else if (fn.startsWith("file:")) {
      File f = new File(uri.get());
      if (f.getParentFile() != null) {
        f.getParentFile().mkdirs();
      }
    }

    DelimOutputOptions opts;
    // The key is attached only to URI destinations; local paths ignore it.
    if (!StringUtils.isEmpty(_key) && uri.isPresent()) {
      opts = new DelimOutputOptions(uri.get(), _key, _gzip);
    } else if (uri.isPresent()) {
      opts = new DelimOutputOptions(uri.get(), null, _gzip);
    } else {
      // Opening the stream here creates or truncates the file before the request is sent.
      opts = new DelimOutputOptions(new FileOutputStream(fn), _gzip);
    }

    return client.getDelimitedFile(opts, txn);
  }

  @Override
  protected int getTxnTimeoutMsecs()
  {
    // The larger timeout wins; the default export timeout gives 320000 ms unless the base
    // transaction timeout is larger, and -1 leaves the base value when there is no export timeout.
    int txnTimeout = super.getTxnTimeoutMsecs();
    int exportTimeout = -1;

    if (null != _exportTimeout) {
      exportTimeout = _exportTimeout.msec();
    }

    return (txnTimeout > exportTimeout) ? txnTimeout : exportTimeout;
  }
}
