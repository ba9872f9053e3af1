// Replacement for the maker's web-client library (ProtobufServiceClient), written from the
// project's calls: the exchange's request goes as the body (protobuf binary or JSON), the reply body
// fills the exchange, and the future completes with that same exchange. With setGZIP the request
// body is gzipped (Content-Encoding: gzip) and a gzipped reply is accepted.
package com.dalbelix.bloxweb.client;

import com.dalbelix.bloxweb.ProtoBufExchange;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class ProtobufServiceClient {
  private final String uri;
  private final Transport transport;
  private final boolean json;
  private final boolean gzip;

  ProtobufServiceClient(String uri, Transport transport, boolean json, boolean gzip) {
    this.uri = uri;
    this.transport = transport;
    this.json = json;
    this.gzip = gzip;
  }

  public <X extends ProtoBufExchange<?, ?>> ServiceClientFuture<X> postMessage(X exchange) throws ServiceClientException {
    return send("POST", exchange);
  }

  public <X extends ProtoBufExchange<?, ?>> ServiceClientFuture<X> getMessage(X exchange) throws ServiceClientException {
    return send("GET", exchange);
  }

  public <X extends ProtoBufExchange<?, ?>> ServiceClientFuture<X> deleteMessage(X exchange) throws ServiceClientException {
    return send("DELETE", exchange);
  }

  private <X extends ProtoBufExchange<?, ?>> ServiceClientFuture<X> send(String method, X exchange)
      throws ServiceClientException {
    String type = json ? "application/json" : "application/octet-stream";
    Map<String, String> headers = new HashMap<>();
    headers.put("Accept", type);
    if (gzip) {
      headers.put("Accept-Encoding", "gzip");
    }
    byte[] body = null;
    try {
      body = method.equals("POST") ? exchange.getRequestBody(json) : null;
      if (body != null) {
        headers.put("Content-Type", type);
        if (gzip) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          try (GZIPOutputStream z = new GZIPOutputStream(bytes)) {
            z.write(body);
          }
          body = bytes.toByteArray();
          headers.put("Content-Encoding", "gzip");
        }
      }
    } catch (IOException e) {
      throw new ServiceClientException("Cannot encode request for " + uri + ": " + e.getMessage(), e);
    }
    SettableFuture<X> done = SettableFuture.create();
    Futures.addCallback(transport.send(method, uri + exchange.getPath(), headers, body),
        new FutureCallback<byte[]>() {
          public void onSuccess(byte[] response) {
            exchange.setResponse(response, json);
            done.set(exchange);
          }

          public void onFailure(Throwable t) {
            if (t instanceof ServiceClientException) {
              exchange.setError(((ServiceClientException) t).getErrorReport());
            }
            done.setException(t);
          }
        });
    return ServiceClientFuture.of(done);
  }
}
