// Replacement for the maker's web-client library (ServiceConnector), written from the project's
// calls: names a service URI and makes clients for it.
package com.dalbelix.bloxweb.client;

import com.dalbelix.bloxweb.Encoding;

public class ServiceConnector {
  private final String uri;
  private Transport transport;
  private Encoding encoding = Encoding.BINARY;
  private boolean gzip;

  private ServiceConnector(String uri) {
    this.uri = uri;
  }

  public static ServiceConnector create(String uri) {
    return new ServiceConnector(uri);
  }

  public ServiceConnector setTransport(Transport transport) {
    this.transport = transport;
    return this;
  }

  public ServiceConnector setEncoding(Encoding encoding) {
    this.encoding = encoding;
    return this;
  }

  public ServiceConnector setGZIP(boolean gzip) {
    this.gzip = gzip;
    return this;
  }

  private Transport transport() {
    return transport != null ? transport : ClientConfigUtils.getTCPTransport();
  }

  public ProtobufServiceClient createProtobufClient() {
    return new ProtobufServiceClient(uri, transport(), encoding == Encoding.JSON, gzip);
  }

  public DelimServiceClient createDelimClient() {
    return new DelimServiceClient(uri, transport());
  }

  public DelimTxnClient createDelimTxnClient() {
    return new DelimTxnClient(uri, transport());
  }
}
