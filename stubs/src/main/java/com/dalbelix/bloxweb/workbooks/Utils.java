// Replacement for the maker's workbook library (Utils), written from the project's calls.
package com.dalbelix.bloxweb.workbooks;

import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

public class Utils {
  public static String printJson(Message message) throws InvalidProtocolBufferException {
    return JsonFormat.printer().preservingProtoFieldNames().omittingInsignificantWhitespace().print(message);
  }

  /** Query-string fragment "block=<name>&...&pulse=<appRevision>". */
  public static String blockNamesWithPulse(Workbooks.BlockList blocks, String appRevision) {
    Escaper e = UrlEscapers.urlFormParameterEscaper();
    StringBuilder sb = new StringBuilder();
    for (String name : blocks.getNameList()) {
      sb.append("block=").append(e.escape(name)).append('&');
    }
    return sb.append("pulse=").append(e.escape(appRevision)).toString();
  }
}
