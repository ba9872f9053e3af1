// Replacement for protobuf-java-format's JsonFormat as the project calls it (with a nested
// Strictness), handing on to protobuf-java-util's JsonFormat with proto field names kept.
package com.googlecode.protobuf.format;

import com.google.common.io.ByteStreams;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JsonFormat {
  /** STRICT rejects unknown fields; the no-argument form ignores them. */
  public enum Strictness { STRICT }

  private final com.google.protobuf.util.JsonFormat.Parser parser;

  public JsonFormat() {
    parser = com.google.protobuf.util.JsonFormat.parser().ignoringUnknownFields();
  }

  public JsonFormat(Strictness strictness) {
    parser = com.google.protobuf.util.JsonFormat.parser();
  }

  public String printToString(MessageOrBuilder message) {
    try {
      return com.google.protobuf.util.JsonFormat.printer().preservingProtoFieldNames().print(message);
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public void merge(InputStream in, Message.Builder builder) throws IOException {
    parser.merge(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8), builder);
  }
}
