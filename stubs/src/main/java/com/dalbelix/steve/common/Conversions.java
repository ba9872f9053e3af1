// Replacement for the steve job service's client library (Conversions), written from the project's
// calls.
package com.dalbelix.steve.common;

import com.dalbelix.steve.protocol.Frontend;

public class Conversions {
  public static Frontend.Param createFrontendParam(String name, String value) {
    return Frontend.Param.newBuilder().setName(name).setValue(value).build();
  }
}
