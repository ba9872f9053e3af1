// Replacement for the maker's web-client library (ProtoBufExchange): one service request and its
// response, written from the project's calls.
package com.dalbelix.bloxweb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class ProtoBufExchange<REQ extends Message, RES extends Message> {
  private final REQ request;
  private final Message.Builder responseBuilder;
  private final Optional<String> path;
  private String requestJSON;
  private byte[] responseBytes = new byte[0];
  private boolean responseIsJSON;
  private Message error;

  public ProtoBufExchange(REQ request, Message.Builder responseBuilder) {
    this(request, responseBuilder, Optional.empty());
  }

  /** path, when present, is appended to the service URI. */
  public ProtoBufExchange(REQ request, Message.Builder responseBuilder, Optional<String> path) {
    this.request = request;
    this.responseBuilder = responseBuilder;
    this.path = path;
  }

  public ProtoBufExchange(Message.Builder responseBuilder, Optional<String> path) {
    this(null, responseBuilder, path);
  }

  public void setRequestJSON(String json) {
    requestJSON = json;
  }

  public String getPath() {
    return path.orElse("");
  }

  /** The request body in the given encoding, or null when there is no request. */
  public byte[] getRequestBody(boolean json) throws InvalidProtocolBufferException {
    if (requestJSON != null) {
      return requestJSON.getBytes(StandardCharsets.UTF_8);
    }
    if (request == null) {
      return null;
    }
    return json ? JsonFormat.printer().preservingProtoFieldNames().print(request)
                      .getBytes(StandardCharsets.UTF_8)
                : request.toByteArray();
  }

  public void setResponse(byte[] body, boolean json) {
    responseBytes = body;
    responseIsJSON = json;
  }

  /** Set when the service answered with an error: getResponseMessage then returns the report. */
  public void setError(Message report) {
    error = report;
  }

  @SuppressWarnings("unchecked")
  public RES getResponseMessage() throws InvalidProtocolBufferException {
    if (error != null) {
      return (RES) error;
    }
    Message.Builder b = responseBuilder.clone().clear();
    if (responseIsJSON) {
      JsonFormat.parser().merge(new String(responseBytes, StandardCharsets.UTF_8), b);
    } else {
      b.mergeFrom(responseBytes);
    }
    return (RES) b.build();
  }

  public byte[] getResponseBytes() {
    return responseBytes;
  }

  public String getResponseJSON() throws InvalidProtocolBufferException {
    return responseIsJSON ? new String(responseBytes, StandardCharsets.UTF_8)
        : JsonFormat.printer().preservingProtoFieldNames().print(getResponseMessage());
  }
}
