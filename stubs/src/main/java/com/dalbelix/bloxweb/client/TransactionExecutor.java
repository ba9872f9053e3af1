// Replacement for the maker's web-client library (TransactionExecutor), written from the project's
// calls: runs web.Txn part requests with the delimited-file clients, and a transaction request as
// start, its parts, commit, poll (async only) and status on the txn service.
package com.dalbelix.bloxweb.client;

import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.web.Txn;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class TransactionExecutor {
  public ListenableFuture<Txn.TransactionResponse> execute(Txn.TransactionRequest request)
      throws ServiceClientException {
    DelimTxnClient client = new DelimTxnClient(request.getTransport() + request.getService(),
                                               transport(request.getTimeout()));
    return Futures.transformAsync(client.start(request.getAsync()), txn -> {
      List<ListenableFuture<Txn.PartResponse>> parts = new ArrayList<>();
      for (Txn.PartRequest part : request.getPartList()) {
        parts.add(execute(part, txn));
      }
      ListenableFuture<List<Txn.PartResponse>> all = Futures.allAsList(parts);
      ListenableFuture<Object> committed = Futures.transformAsync(all, r -> txn.commit());
      ListenableFuture<Txn.Transaction> status = Futures.transformAsync(committed,
          c -> txn.isAsync() ? txn.poll((int) request.getPoll()) : txn.getStatus());
      return Futures.transformAsync(status, s -> Futures.immediateFuture(
          Txn.TransactionResponse.newBuilder().setTxn(s).addAllResponse(all.get()).build()));
    });
  }

  public ListenableFuture<Txn.PartResponse> execute(Txn.PartRequest part) throws ServiceClientException {
    try {
      return execute(part, null);
    } catch (IOException e) {
      throw new ServiceClientException("Cannot read " + part.getContent() + ": " + e.getMessage(), e);
    }
  }

  private ListenableFuture<Txn.PartResponse> execute(Txn.PartRequest part, DelimTxn txn) throws IOException {
    DelimServiceClient client = new DelimServiceClient(part.getTransport() + part.getService(),
                                                       transport(part.getTimeout()));
    List<String> params = new ArrayList<>();
    String allowPartial = null;
    for (Txn.Param p : part.getParamList()) {
      params.add(p.getKey());
      params.add(p.getValue());
      if (p.getKey().equals("tdx_allow_partial_import")) {
        allowPartial = p.getValue();
      }
    }
    String key = part.hasKey() ? part.getKey() : null;
    DelimOutputOptions out = !part.hasResponseContent() ? null
        : new DelimOutputOptions(uri(part.getResponseContent(), part.getResponseContentTransfer()), key,
                                 part.getResponseContentEncoding() == Txn.PartRequest.ContentEncoding.GZIP);
    if (part.getMethod() == Txn.PartRequest.HttpMethod.GET) {
      return ServiceClientFuture.map(client.exportData(out, txn, params),
                                     p -> Txn.PartResponse.getDefaultInstance());
    }
    boolean gzip = part.getContentEncoding() == Txn.PartRequest.ContentEncoding.GZIP;
    boolean abortOnError = "false".equals(allowPartial);
    DelimImportOptions in = part.getContentTransfer() == Txn.PartRequest.ContentTransfer.URI
        ? new DelimImportOptions(URI.create(part.getContent()), key, abortOnError, gzip)
        : new DelimImportOptions(Files.readAllBytes(Paths.get(part.getContent())), abortOnError, gzip);
    return ServiceClientFuture.map(client.importData(part.getMethod().name(), in, out, txn, params),
                                   errors -> Txn.PartResponse.newBuilder().setImportErrors(errors).build());
  }

  private static URI uri(String location, Txn.PartRequest.ContentTransfer transfer) {
    return transfer == Txn.PartRequest.ContentTransfer.URI ? URI.create(location)
        : Paths.get(location).toAbsolutePath().toUri();
  }

  private static Transport transport(long timeoutMsec) {
    return ClientConfigUtils.getTCPTransport(
        Batch.TCPTransportConfig.newBuilder().setTimeout((int) timeoutMsec).build());
  }
}
