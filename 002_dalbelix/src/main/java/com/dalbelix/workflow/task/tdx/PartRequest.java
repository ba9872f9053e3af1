/*
 * Reads one ready-made part request from the "request" message in start, and in execute runs it
 * through TransactionTaskUtils with a fresh executor, reporting success, import errors or failure.
 */
package com.dalbelix.workflow.task.tdx;

import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.web.Txn;
import com.dalbelix.workflow.task.AsyncTask;
import com.dalbelix.workflow.task.ResponseAction;

import java.util.concurrent.CompletableFuture;

/**
 * Execute an asynchronous part request.
 * 
 */
public class PartRequest extends AsyncTask.AbstractAsyncTask {

  Txn.PartRequest request = null;

  @Override
  public void start() {
    request = getMessage("request", Txn.PartRequest.class);
  }

  @Override
  public CompletableFuture<ResponseAction> execute() {
    return MoreFutures.wrap(TransactionTaskUtils.execute(request, this));
  }

}
