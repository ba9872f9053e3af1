// Replacement for the maker's workbook library (UrlRegistry), written from the project's calls: the
// URLs of an application's services on the web server (http://localhost:8080).
package com.dalbelix.bloxweb.workbooks;

import com.google.common.net.UrlEscapers;

public class UrlRegistry {
  private final String prefix;

  public UrlRegistry(String prefix) {
    this.prefix = prefix;
  }

  public String getInternalTransport() {
    return "http://localhost:8080";
  }

  /** The TDX service of a workbook binding: <transport><prefix>/tdx/<root>?binding=<json>. */
  public String tdxUrl(String root, String bindingJson) {
    return getInternalTransport() + prefix + "/tdx/" + root + "?binding="
        + UrlEscapers.urlFormParameterEscaper().escape(bindingJson);
  }
}
