// Replacement for the maker's web-client library (JsonFormatFactory), written from the project's calls.
package com.dalbelix.bloxweb;

import com.googlecode.protobuf.format.JsonFormat;

public class JsonFormatFactory {
  public static JsonFormat create(JsonFormat.Strictness strictness) {
    return new JsonFormat(strictness);
  }
}
