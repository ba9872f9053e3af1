// Replacement for the maker's web-client library (DelimOutputOptions), written from the project's
// calls: where delimited output goes, a URL the service writes or a stream the client writes.
package com.dalbelix.bloxweb.client;

import java.io.OutputStream;
import java.net.URI;

public class DelimOutputOptions {
  final URI target;
  final String key;
  final OutputStream out;
  final boolean gzip;

  public DelimOutputOptions(URI target, String key, boolean gzip) {
    this(target, key, null, gzip);
  }

  public DelimOutputOptions(OutputStream out, boolean gzip) {
    this(null, null, out, gzip);
  }

  private DelimOutputOptions(URI target, String key, OutputStream out, boolean gzip) {
    this.target = target;
    this.key = key;
    this.out = out;
    this.gzip = gzip;
  }
}
