/*
 * Reads a ready-made transaction request from the "request" message and executes it through
 * TransactionTaskUtils.
 */
package com.dalbelix.workflow.task.tdx;

import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.web.Txn;
import com.dalbelix.workflow.task.AsyncTask;
import com.dalbelix.workflow.task.ResponseAction;

import java.util.concurrent.CompletableFuture;

/**
 * Execute an asynchronous transaction request.
 * 
 */
public class TransactionRequest extends AsyncTask.AbstractAsyncTask {
  
  Txn.TransactionRequest request = null;

  @Override
  public void start() {
    request = getMessage("request", Txn.TransactionRequest.class);
  }

  @Override
  public CompletableFuture<ResponseAction> execute() {
    // A request with no parts is skipped with a warning and reported as success, without
    // contacting the service.
    return MoreFutures.wrap(TransactionTaskUtils.execute(request, this));
  }
  
}
