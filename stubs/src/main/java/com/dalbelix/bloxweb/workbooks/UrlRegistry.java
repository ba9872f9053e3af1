// Replacement for the maker's workbook library (UrlRegistry), written from the project's calls: the
// URLs of an application's services on the web server (http://localhost:8080). A bundle's TDX service
// is the delimited-file service of the app's master that its binding names (standin.WorkbookServices
// gives bindings {"json": "<path under the master>"}); the TDX root is not used.
package com.dalbelix.bloxweb.workbooks;

import com.google.common.net.UrlEscapers;
import com.google.gson.JsonParser;

public class UrlRegistry {
  private final String prefix;

  public UrlRegistry(String prefix) {
    this.prefix = prefix;
  }

  public String getInternalTransport() {
    return "http://localhost:8080";
  }

  /** <transport>/blade<prefix>/master/<the binding's json>?binding=<bindingJson>. */
  public String tdxUrl(String root, String bindingJson) {
    String path = new JsonParser().parse(bindingJson).getAsJsonObject().get("json").getAsString();
    return getInternalTransport() + "/blade" + prefix + "/master/" + path + "?binding="
        + UrlEscapers.urlFormParameterEscaper().escape(bindingJson);
  }
}
