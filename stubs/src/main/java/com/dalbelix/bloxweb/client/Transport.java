// Replacement for the maker's web-client library (Transport), written from the project's calls:
// carries one HTTP request and yields the response body.
package com.dalbelix.bloxweb.client;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;

public interface Transport {
  /** Fails with ServiceClientException when the status is not 2xx. body may be null. */
  ListenableFuture<byte[]> send(String method, String uri, Map<String, String> headers, byte[] body);
}
