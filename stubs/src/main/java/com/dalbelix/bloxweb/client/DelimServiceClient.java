// Replacement for the maker's web-client library (DelimServiceClient), written from the project's
// calls. Import: PUT (replace) or POST (add) with the CSV as body, or data_url for the service to
// read; the reply body holds the rejected rows (empty when none), written to the error stream
// (gzipped here when asked) or by the service to out_url. Export: GET; the reply body is the CSV
// (gzipped by the service when asked), unless out_url names where the service writes it. Query
// parameters: txn, abort_on_error, data_url, data_key, data_gzip, out_url, out_key, out_gzip. A
// request in a transaction is recorded with it, so that its commit waits for it.
package com.dalbelix.bloxweb.client;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class DelimServiceClient {
  private final String uri;
  private final Transport transport;

  DelimServiceClient(String uri, Transport transport) {
    this.uri = uri;
    this.transport = transport;
  }

  public ServiceClientFuture<Void> putDelimitedFile(DelimImportOptions in, DelimOutputOptions errors, DelimTxn txn)
      throws ServiceClientException, IOException {
    return ServiceClientFuture.map(importData("PUT", in, errors, txn, Collections.emptyList()), b -> null);
  }

  public ServiceClientFuture<Void> postDelimitedFile(DelimImportOptions in, DelimOutputOptions errors, DelimTxn txn)
      throws ServiceClientException, IOException {
    return ServiceClientFuture.map(importData("POST", in, errors, txn, Collections.emptyList()), b -> null);
  }

  public ServiceClientFuture<DelimTxnPart> getDelimitedFile(DelimOutputOptions out, DelimTxn txn)
      throws ServiceClientException, IOException {
    return exportData(out, txn, Collections.emptyList());
  }

  /** Completes with whether the service rejected rows. */
  ListenableFuture<Boolean> importData(String method, DelimImportOptions in, DelimOutputOptions errors,
                                       DelimTxn txn, List<String> params) {
    List<String> q = new ArrayList<>(params);
    q.addAll(Arrays.asList("abort_on_error", String.valueOf(in.abortOnError), "data_gzip", String.valueOf(in.gzip)));
    if (in.dataUri != null) {
      q.addAll(Arrays.asList("data_url", in.dataUri.toString(), "data_key", in.key));
    }
    return DelimTxn.part(txn, ServiceClientFuture.map(transport.send(method, url(q, errors, txn),
                                                  DelimTxn.headers("text/csv"), in.data), body -> {
      if (errors != null && errors.out != null) {
        write(errors.out, errors.gzip ? gzip(body) : body);
      }
      return body.length > 0;
    }));
  }

  ServiceClientFuture<DelimTxnPart> exportData(DelimOutputOptions out, DelimTxn txn, List<String> params) {
    return DelimTxn.part(txn, ServiceClientFuture.map(
        transport.send("GET", url(params, out, txn), DelimTxn.headers("text/csv"), null), body -> {
          if (out.out != null) {
            write(out.out, body);
          }
          return new DelimTxnPart("file".equals(out.target == null ? null : out.target.getScheme())
                                  ? new File(out.target) : null);
        }));
  }

  private String url(List<String> params, DelimOutputOptions out, DelimTxn txn) {
    List<String> q = new ArrayList<>(params);
    if (txn != null) {
      q.addAll(Arrays.asList("txn", txn.id));
    }
    if (out != null) {
      q.addAll(Arrays.asList("out_gzip", String.valueOf(out.gzip)));
      if (out.target != null) {
        q.addAll(Arrays.asList("out_url", out.target.toString(), "out_key", out.key));
      }
    }
    return DelimTxn.url(uri, q.toArray(new String[0]));
  }

  private static byte[] gzip(byte[] body) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream z = new GZIPOutputStream(bytes)) {
      z.write(body);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return bytes.toByteArray();
  }

  private static void write(OutputStream out, byte[] body) {
    try (OutputStream o = out) {
      o.write(body);
    } catch (IOException e) {
      throw new RuntimeException("Cannot write delimited output: " + e.getMessage(), e);
    }
  }
}
