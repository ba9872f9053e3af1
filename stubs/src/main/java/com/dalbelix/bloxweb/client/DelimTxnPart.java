// Replacement for the maker's web-client library (DelimTxnPart), written from the project's calls:
// one finished export; its file when the target was a file: URL.
package com.dalbelix.bloxweb.client;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

public class DelimTxnPart {
  private final File file;

  DelimTxnPart(File file) {
    this.file = file;
  }

  public ListenableFuture<File> getFile() {
    return Futures.immediateFuture(file);
  }
}
