// Replacement for the maker's web-client library (DelimTxn), written from the project's calls: a
// transaction of the txn service, driven by POST <txn>?action=commit|abort&txn=ID and read by
// GET <txn>?action=status&txn=ID (a web.Txn.Transaction, binary; no outcome while it runs). The
// commit is sent once the requests made in the transaction have answered.
package com.dalbelix.bloxweb.client;

import com.dalbelix.web.Txn;
import com.google.common.net.UrlEscapers;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DelimTxn {
  private final String uri;
  private final Transport transport;
  final String id;
  private final boolean async;
  private final List<ListenableFuture<?>> parts = new CopyOnWriteArrayList<>();

  DelimTxn(String uri, Transport transport, String id, boolean async) {
    this.uri = uri;
    this.transport = transport;
    this.id = id;
    this.async = async;
  }

  public boolean isAsync() {
    return async;
  }

  public <T> ServiceClientFuture<T> commit() throws ServiceClientException {
    return ServiceClientFuture.map(Futures.transformAsync(Futures.successfulAsList(parts),
                                                          r -> action("POST", "commit")), b -> (T) null);
  }

  public void abort() throws ServiceClientException {
    ServiceClientFuture.of(action("POST", "abort")).result();
  }

  public ListenableFuture<Txn.Transaction> getStatus() {
    return ServiceClientFuture.map(action("GET", "status"), b -> {
      try {
        return Txn.Transaction.parseFrom(b);
      } catch (Exception e) {
        throw new RuntimeException("Bad transaction status from " + uri + ": " + e.getMessage(), e);
      }
    });
  }

  /** Completes with the transaction status once it has an outcome, checking every delayMsec (at least 50). */
  public ListenableFuture<Txn.Transaction> poll(int delayMsec) throws ServiceClientException {
    return TCPTransport._sharedPool.executor.submit(() -> {
      Txn.Transaction status = ServiceClientFuture.of(getStatus()).result();
      while (!status.hasOutcome()) {
        Thread.sleep(Math.max(delayMsec, 50));
        status = ServiceClientFuture.of(getStatus()).result();
      }
      return status;
    });
  }

  private ListenableFuture<byte[]> action(String method, String action) {
    return transport.send(method, url(uri, "action", action, "txn", id), headers(null), null);
  }

  /** Records a request made in txn (when there is one) and gives it back. */
  static <F extends ListenableFuture<?>> F part(DelimTxn txn, F request) {
    if (txn != null) {
      txn.parts.add(request);
    }
    return request;
  }

  static Map<String, String> headers(String contentType) {
    Map<String, String> h = new HashMap<>();
    if (contentType != null) {
      h.put("Content-Type", contentType);
    }
    return h;
  }

  /** base with the given name/value pairs added to its query; pairs with a null value are left out. */
  static String url(String base, String... params) {
    StringBuilder sb = new StringBuilder(base);
    char sep = base.contains("?") ? '&' : '?';
    for (int i = 0; i < params.length; i += 2) {
      if (params[i + 1] != null) {
        sb.append(sep).append(params[i]).append('=')
          .append(UrlEscapers.urlFormParameterEscaper().escape(params[i + 1]));
        sep = '&';
      }
    }
    return sb.toString();
  }
}
