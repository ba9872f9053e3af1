// Replacement for the maker's web-client library (ConnectBloxExecutor), written from the project's
// calls: sends one ConnectBlox request and yields its response.
package com.dalbelix.bloxweb;

import com.dalbelix.connect.ConnectBlox;
import com.google.common.util.concurrent.ListenableFuture;

public interface ConnectBloxExecutor {
  ListenableFuture<ConnectBlox.Response> execute(ConnectBlox.Request.Builder request);
}
