// Replacement for the maker's web-client library (the delimited-file transaction client returned by
// ServiceConnector.createDelimTxnClient), written from the project's calls:
// POST <txn>?action=start&async=true|false answers with the new transaction's id as text.
package com.dalbelix.bloxweb.client;

import java.nio.charset.StandardCharsets;

public class DelimTxnClient {
  private final String uri;
  private final Transport transport;

  DelimTxnClient(String uri, Transport transport) {
    this.uri = uri;
    this.transport = transport;
  }

  public ServiceClientFuture<DelimTxn> start(boolean async) throws ServiceClientException {
    return ServiceClientFuture.map(
        transport.send("POST", DelimTxn.url(uri, "action", "start", "async", String.valueOf(async)),
                       DelimTxn.headers(null), null),
        b -> new DelimTxn(uri, transport, new String(b, StandardCharsets.UTF_8).trim(), async));
  }
}
