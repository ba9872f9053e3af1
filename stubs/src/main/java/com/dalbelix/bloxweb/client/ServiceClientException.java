// Replacement for the maker's web-client library (ServiceClientException), written from the
// project's calls. For an HTTP error it carries the service's error body as an ErrorReport.
package com.dalbelix.bloxweb.client;

import com.dalbelix.bloxweb.ErrorReport;
import com.google.protobuf.util.JsonFormat;

import java.nio.charset.StandardCharsets;

public class ServiceClientException extends Exception {
  private final ErrorReport.Response report;

  public ServiceClientException(String message) {
    this(message, null);
  }

  public ServiceClientException(String message, Throwable cause) {
    super(message, cause);
    report = ErrorReport.Response.newBuilder().setError(message).build();
  }

  public ServiceClientException(String uri, int status, byte[] body, boolean json) {
    this(uri, status, errorReport(body, json));
  }

  private ServiceClientException(String uri, int status, ErrorReport.Response report) {
    super(uri + " returned HTTP " + status + ": " + report.getError());
    this.report = report;
  }

  public ErrorReport.Response getErrorReport() {
    return report;
  }

  private static ErrorReport.Response errorReport(byte[] body, boolean json) {
    String text = new String(body, StandardCharsets.UTF_8);
    ErrorReport.Response.Builder b = ErrorReport.Response.newBuilder();
    try {
      if (json) {
        JsonFormat.parser().merge(text, b);
      } else {
        b.mergeFrom(body);
      }
    } catch (Exception e) {
      b.clear();
    }
    return b.hasError() ? b.build() : b.setError(text).build();
  }
}
