// Replacement for the maker's web-client library (DelimImportOptions), written from the project's
// calls: the data of a delimited-file import, given inline or as a URL the service reads.
package com.dalbelix.bloxweb.client;

import java.net.URI;

public class DelimImportOptions {
  final URI dataUri;
  final String key;
  final byte[] data;
  final boolean abortOnError;
  final boolean gzip;

  public DelimImportOptions(URI dataUri, String key, boolean abortOnError, boolean gzip) {
    this(dataUri, key, null, abortOnError, gzip);
  }

  public DelimImportOptions(byte[] data, boolean abortOnError, boolean gzip) {
    this(null, null, data, abortOnError, gzip);
  }

  private DelimImportOptions(URI dataUri, String key, byte[] data, boolean abortOnError, boolean gzip) {
    this.dataUri = dataUri;
    this.key = key;
    this.data = data;
    this.abortOnError = abortOnError;
    this.gzip = gzip;
  }
}
