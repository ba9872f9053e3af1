/*
 * Turns a set of TDX inputs into requests for the transaction client, with subclasses supplying
 * resolveFiles and getMethod and optionally decorate. start reads and checks the configuration
 * into fields that every later step relies on. execute then takes one of two paths: with
 * txn_service set, all parts go into a single TransactionRequest executed once; without it, each
 * part is executed on its own and TransactionTaskUtils merges the outcomes. Request building is
 * wrapped in a Callable handed to submitLegacy, so file resolution happens only when that Callable
 * runs.
 */
package com.dalbelix.workflow.task.tdx;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.web.Txn;
import com.dalbelix.workflow.task.AsyncTask;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.TaskConfig;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Base class for the tasks that operate on TDX files.
 * 
 * The {@link Import} and {@link Export} tasks use the code of this base class to
 * construct the TDX requests from their input.
 * 
 */
abstract public class AbstractTransactionTask extends AsyncTask.AbstractAsyncTask {

  /**
   * Created in start from the optional s3_config and gs_config values; Import uses it to list
   * files on cloud storage.
   */
  CloudStoreUtils cloudStoreUtils = null;

  Set<TaskConfig.TDXInput> input = null;
  Optional<String> txnService = Optional.empty();
  String transport = null;
  Boolean async = null;
  Optional<Duration> pollDelay = Optional.empty();
  Optional<Duration> timeout = Optional.empty();
  Optional<String> key = Optional.empty();

  @Override
  public void start() {
    input = getMessageSet("input", TaskConfig.TDXInput.class);
    txnService = getOptionalString("txn_service");
    transport = getString("transport");
    async = getBoolean("async");
    pollDelay = getOptionalTypedValue("poll_delay", Duration.class);
    timeout = getOptionalTypedValue("timeout", Duration.class);
    // A duration given without a resolution is rebuilt from its seconds() value with MILLISECONDS
    // resolution before msec() is read from it below.
    if (pollDelay.isPresent() && !pollDelay.get().specHasResolution()) {
      pollDelay =
          Optional.of((new Duration(pollDelay.get().seconds(), TaskConfig.TimeResolution.MILLISECONDS)));
    }
    if (timeout.isPresent() && !timeout.get().specHasResolution()) {
      timeout = Optional.of((new Duration(timeout.get().seconds(), TaskConfig.TimeResolution.MILLISECONDS)));
    }
    key = getOptionalString("key");

    cloudStoreUtils = getCloudStoreUtils(getString("s3_config", null), getString("gs_config", null));

    // The service must be a path prefix: "/txn" passes, "txn" fails.
    if (txnService.isPresent() && !txnService.get().startsWith("/")) {
      throw fail("txn_service must be a URI prefix starting with '/': " + "'" + txnService.get()
          + "'.");
    }

    // The URI object is built only to validate the string; the raw transport string is what goes
    // into every request.
    try {
      /* validate whether we can create a URI from the specified transport */
      new URI(transport);
    } catch (URISyntaxException ex) {
      throw fail("transport must be a valid URI: '" + transport + "'.", ex);
    }

    // With the poll_delay check below, this means poll_delay also needs a transaction service,
    // since it needs async and async needs txn_service.
    if (async && !txnService.isPresent()) {
      throw fail("async can only be used together with a transaction service.");
    }

    if (pollDelay.isPresent() && !async) {
      throw fail("poll_delay can only be used together with async.");
    }
  }

  /**
   * Returns the concrete inputs to turn into parts; it may expand patterns or reject inputs by
   * calling fail.
   */
  abstract Collection<TaskConfig.TDXInput> resolveFiles(Set<TaskConfig.TDXInput> input);

  /**
   * GET makes the input file the response target; any other method uploads the file as request
   * content.
   */
  abstract Txn.PartRequest.HttpMethod getMethod(TaskConfig.TDXInput input);

  /**
   * Runs last in constructPartRequest, so it can add to or overwrite anything set before it.
   */
  void decorate(Txn.PartRequest.Builder builder, TaskConfig.TDXInput input) {
    /* optional extension point to decorate the sub-transactions */
  }

  @Override
  public CompletableFuture<ResponseAction> execute() {
    // This checks only the configured input set; resolveFiles can still return nothing later,
    // which on the transaction path ends in a warning and success.
    if (input.isEmpty()) {
      warn("Nothing to be done because input is empty");
      return CompletableFuture.completedFuture(success);
    } else if (txnService.isPresent()) {
      /* submit the transaction and interpret the output afterwards */
      return MoreFutures.wrap(Futures.transform(submitTransactionRequest(),
          TransactionTaskUtils.getTransactionRequestFunction(this)));
    } else {
      // Any part that fails makes the whole task fail; otherwise one part with import errors
      // yields an "import_errors" output.
      return MoreFutures.wrap(Futures.transform(submitPartRequests(),
          TransactionTaskUtils.getPartRequestsFunction(this)));
    }
  }

  ListenableFuture<Txn.TransactionRequest> submitTransactionRequest() {
    return submitLegacy(new Callable<Txn.TransactionRequest>() {
      @Override
      public Txn.TransactionRequest call() throws Exception {
        return constructTransactionRequest();
      }
    });
  }

  ListenableFuture<List<Txn.PartRequest>> submitPartRequests() {
    return submitLegacy(new Callable<List<Txn.PartRequest>>() {
      @Override
      public List<Txn.PartRequest> call() throws Exception {
        return constructPartRequests();
      }
    });
  }

  Txn.TransactionRequest constructTransactionRequest() {
    // txnService.get() relies on execute calling this only when txn_service is present.
    Txn.TransactionRequest.Builder builder =
        Txn.TransactionRequest.newBuilder().setService(txnService.get()).setTransport(transport)
            .setAsync(async).addAllPart(constructPartRequests());

    if (pollDelay.isPresent()) {
      builder.setPoll(pollDelay.get().msec());
    }

    if (timeout.isPresent()) {
      builder.setTimeout(timeout.get().msec());
    }

    return builder.build();
  }

  List<Txn.PartRequest> constructPartRequests() {
    // Files are resolved here, at request-building time, not in start.
    Collection<TaskConfig.TDXInput> inputs = resolveFiles(input);

    List<Txn.PartRequest> parts = Lists.newArrayList();
    // Collected only for the log line below.
    List<String> files = Lists.newArrayListWithCapacity(inputs.size());

    for (TaskConfig.TDXInput tdxInput : inputs) {
      parts.add(constructPartRequest(tdxInput, getMethod(tdxInput)));
      files.add(tdxInput.getFile());
    }

    info("Files: " + Joiner.on(", ").join(files));

    return parts;
  }

  Txn.PartRequest constructPartRequest(TaskConfig.TDXInput input, Txn.PartRequest.HttpMethod method) {
    Txn.PartRequest.Builder builder =
        Txn.PartRequest.newBuilder().setService(input.getService()).setTransport(transport)
            .setMethod(method);

    String content = (method == Txn.PartRequest.HttpMethod.GET) ? null : input.getFile();
    if (content != null) {
      builder.setContent(content).setContentType("text/csv")
          .setContentTransfer(
              TransactionTaskUtils.isURI(content) ? Txn.PartRequest.ContentTransfer.URI
                  : Txn.PartRequest.ContentTransfer.FILE)
          .setContentEncoding(
              TransactionTaskUtils.isGZIP(content) ? Txn.PartRequest.ContentEncoding.GZIP
                  : Txn.PartRequest.ContentEncoding.NONE);
    }

    // GET writes the response into the input file; other methods write it into the error file if
    // one is given, otherwise nowhere.
    String responseContent = (method == Txn.PartRequest.HttpMethod.GET) ? input.getFile()
        : input.hasError() ? input.getError() : null;
    if (responseContent != null) {
      builder.setResponseContent(responseContent).setResponseContentType("text/csv")
          .setResponseContentTransfer(
              TransactionTaskUtils.isURI(responseContent) ? Txn.PartRequest.ContentTransfer.URI
                  : Txn.PartRequest.ContentTransfer.FILE)
          .setResponseContentEncoding(
              TransactionTaskUtils.isGZIP(responseContent) ? Txn.PartRequest.ContentEncoding.GZIP
                  : Txn.PartRequest.ContentEncoding.NONE);
    }

    if (key.isPresent()) {
      builder.setKey(key.get());
    }

    // The same timeout goes on every part as well as on the surrounding transaction request.
    if (timeout.isPresent()) {
      builder.setTimeout(timeout.get().msec());
    }

    decorate(builder, input);

    return builder.build();
  }

}
