package com.dalbelix.workflow.task.tdx;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.TextFormat;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.client.TransactionExecutor;
import com.dalbelix.web.Txn;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.Task;
import com.dalbelix.workflow.task.TaskOutput;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.File;
import java.util.List;

/**
 * Utilities related to TDX.
 * 
 */
public class TransactionTaskUtils {

  /**
   * 
   * @param input URI or path
   * @return {@code true} if the parameter is a URI, {@code false} if it is a local file
   */
  public static boolean isURI(String input) {
    // Any "file:" prefix counts as a URI, as does a storage-service URL. Everything else is
    // treated as a local path.
    return CloudStoreUtils.isStorageServiceURL(input) || input.startsWith("file:");
  }

  public static boolean isAbsoluteFilename(String input) {
    return ((new File(input)).isAbsolute());
  }
  
  public static boolean isGZIP(String input) {
    return input.endsWith(".gz") || input.endsWith(".gzip");
  }
  
  /**
   * Replace wildcards in a string, keeping its length the same, with underscores.
   * 
   * @param input the string to be edited
   * @return the updated string
   */
  public static String removeWildcards(String input) {
    // Each wildcard becomes one '_', so the length is kept. For example, "err_*.csv" becomes
    // "err__.csv".
    return input.replace('*', '_').replace('?', '_');
  }

  /**
   * @param s a string, typically a file name
   * @return number of wildcard characters in the string
   */
  public static int countWildcards(String s) {
    int result = 0;
    for (char ch : s.toCharArray()) {
      // Counts both '?' and '*', whereas computeErrorFile replaces only '*'.
      if (ch == '?' || ch == '*') {
        result++;
      }
    }
    return result;
  }
  
  /**
   * Determines if a file path contains wildcards.
   * 
   * @param file file path
   * @return {@code true} if the path contains wildcards, {@code false} otherwise
   */
  public static boolean hasWildcards(String file) {
    return ((file.indexOf('?') >= 0) || (file.indexOf('*') >= 0));
  }

  /**
   * Returns an {@link AsyncFunction} that translates a {@link Txn.TransactionRequest} into a
   * {@link ResponseAction} by executing the transaction.
   * 
   * @param task the task that creates the function
   * @return a function that takes a transaction request as its input, and produces a response
   *         action
   */
  public static AsyncFunction<Txn.TransactionRequest, ResponseAction> getTransactionRequestFunction(
      final Task task) {
    return new AsyncFunction<Txn.TransactionRequest, ResponseAction>() {
      @Override
      public ListenableFuture<ResponseAction> apply(Txn.TransactionRequest txnRequest) throws Exception {
        return TransactionTaskUtils.execute(txnRequest, task);
      }
    };
  }

  /**
   * Converts a {@link Txn.TransactionResponse} into an appropriate {@link ResponseAction}, logging
   * when the transaction terminated unsuccessfully as part of the conversion.
   * 
   * @param txnRequest the request that produced the response
   * @param task the task that needs to convert the response to an action
   * @return the response action that corresponds to this response
   */
  public static Function<Txn.TransactionResponse, ResponseAction> getTransactionResponseFunction(
      final Txn.TransactionRequest txnRequest, final Task task) {
    return new Function<Txn.TransactionResponse, ResponseAction>() {
      @Override
      public ResponseAction apply(Txn.TransactionResponse txnResponse) {

        // A response without its transaction, or a transaction that ended in any outcome other
        // than SUCCESS, makes the task fail. Import errors inside parts do not.
        if (!txnResponse.hasTxn()
            || txnResponse.getTxn().getOutcome() != Txn.Transaction.Outcome.SUCCESS) {
          if (txnResponse.hasTxn()) {
            task.error("Async transaction terminated " + "unsuccessfully:\n"
                + TextFormat.printToString(txnResponse.getTxn()));
          }
          return TaskOutput.fail;
        } else {
          List<String> errors = Lists.newArrayList();
          // Response i is paired with request part i, so responses must come back in request
          // order.
          for (int i = 0; i < txnResponse.getResponseCount(); i++) {
            Txn.PartResponse partResponse = txnResponse.getResponse(i);
            if (partResponse.hasImportErrors() && partResponse.getImportErrors()) {
              Txn.PartRequest partRequest = txnRequest.getPart(i);
              errors.add("file: '" + partRequest.getContent() + "', service: '"
                  + partRequest.getService() + "'");
            }
          }
          if (errors.isEmpty()) {
            return TaskOutput.success;
          } else {
            // With several errors, each one goes on its own indented line; a single error stays on
            // one line.
            String prefix = errors.size() > 1 ? "\n  " : "";
            task.warn("TDX import has errors: " + prefix
                + Joiner.on(";" + prefix).join(errors));
            // Import errors give an "import_errors" output rather than a failure, so the workflow
            // can decide what to do.
            return task.createScalarResponse("import_errors", "true");
          }
        }
      }
    };
  }

  /**
   * Returns an {@link AsyncFunction} that translates a list of {@link Txn.PartRequest}s into a
   * {@link ResponseAction} by executing the parts.
   * 
   * @param task the task that creates the function
   * @return a function that takes a list of part requests as its input, and produces a response
   *         action
   */
  public static AsyncFunction<List<Txn.PartRequest>, ResponseAction> getPartRequestsFunction(
      final Task task) {
    return new AsyncFunction<List<Txn.PartRequest>, ResponseAction>() {
      @Override
      public ListenableFuture<ResponseAction> apply(List<Txn.PartRequest> parts) throws Exception {
        // One executor is shared by all parts of this batch.
        TransactionExecutor client = new TransactionExecutor();
        List<ListenableFuture<ResponseAction>> futures = Lists.newArrayList();
        for (Txn.PartRequest part : parts) {
          futures.add(TransactionTaskUtils.execute(part, task, client));
        }
        // allAsList fails as a whole if any single part future fails.
        return Futures.transform(Futures.allAsList(futures), new Function<List<ResponseAction>, ResponseAction>() {
          @Override
          public ResponseAction apply(List<ResponseAction> actions) {
            // A "fail" action from any part is returned before import errors are considered.
            for (ResponseAction action : actions) {
              if ("fail".equals(action.name)) {
                return action;
              }
            }
            boolean hasErrors = false;
            for (ResponseAction action : actions) {
              hasErrors = hasErrors || action.output.containsKey("import_errors");
            }
            if (hasErrors) {
              return task.createScalarResponse("import_errors", "true");
            } else {
              return TaskOutput.success;
            }
          }
        });
      }
    };
  }

  /**
   * Converts a {@link Txn.PartResponse} into an appropriate {@link ResponseAction}, logging when
   * the transaction has generated errors as part of the conversion.
   * 
   * @param task the task that needs to convert the response to an action
   * @param partRequest the request that produced the response
   * @return the response action that corresponds to this response
   */
  public static Function<Txn.PartResponse, ResponseAction> getPartResponseFunction(final Task task, final Txn.PartRequest partRequest) {
    return new Function<Txn.PartResponse, ResponseAction>() {
      @Override
      public ResponseAction apply(Txn.PartResponse response) {
        if (response.hasImportErrors() && response.getImportErrors()) {
          task.warn("TDX import has errors: file: '" + partRequest.getContent()
              + "', service: '" + partRequest.getService() + "'.");
          return task.createScalarResponse("import_errors", "true");
        } else {
          return TaskOutput.success;
        }
      }
    };
  }
  
  /**
   * Executes the transaction described by the given request, and translates the result to a
   * {@link ResponseAction}, possibly logging output and errors.
   * 
   * @param txnRequest the transaction request to execute
   * @param task the task that is at the origin of the transaction execution
   * @return an appropriate response action for the given task
   */
  public static ListenableFuture<ResponseAction> execute(Txn.TransactionRequest txnRequest, Task task) {
    try {
      // With zero parts, the call returns success without contacting the service.
      if (txnRequest.getPartCount() == 0) {
        task.warn("Skipping TDX execution because no parts were defined.");
        return Futures.immediateFuture(TaskOutput.success);
      } else {
        TransactionExecutor client = new TransactionExecutor();
        return Futures.transform(client.execute(txnRequest),
            getTransactionResponseFunction(txnRequest, task));
      }
    } catch (ServiceClientException ex) {
      // The service exception is returned as a failed future, so callers see every failure through
      // the future rather than as a thrown exception.
      return Futures.immediateFailedFuture(ex);
    }
  }

  /**
   * Executes the part request using a new transaction request executor.
   * 
   * @param partRequest the request that should be executed
   * @param task the task that is at the origin of the transaction execution
   * @return an appropriate response action for the given task
   */
  public static ListenableFuture<ResponseAction> execute(Txn.PartRequest partRequest, Task task) {
    return execute(partRequest, task, new TransactionExecutor());
  }

  /**
   * Executes the part request using the provided transaction request executor.
   * 
   * @param partRequest the request that should be executed
   * @param task the task that is at the origin of the transaction execution
   * @param client the transaction request executor to use for the execution
   * @return an appropriate response action for the given task
   */
  public static ListenableFuture<ResponseAction> execute(Txn.PartRequest partRequest, Task task,
      TransactionExecutor client) {
    try {
      // The response is paired with the request that produced it, so warnings can name the file
      // and service.
      return Futures.transform(client.execute(partRequest), getPartResponseFunction(task, partRequest));
    } catch (ServiceClientException ex) {
      return Futures.immediateFailedFuture(ex);
    }
  }

  
}
