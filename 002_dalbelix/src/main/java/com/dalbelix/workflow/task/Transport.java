/*
 * Describes how a service is reached: either TCP by host and port, defaulting to localhost:8080,
 * or an SQS configuration string. isTcp and isSqs decide purely by whether that string is
 * non-empty, so they always disagree. Factory methods build each kind; the timeout defaults to -1
 * and is set separately.
 */
package com.dalbelix.workflow.task;

import java.net.MalformedURLException;
import java.net.URL;

public class Transport
{
  private String _sqsConfig = null;
  private String _host = "localhost";
  /**
   * Kept as text; getPort parses it with Integer.decode, which also accepts forms such as "0x1F90"
   * for 8080.
   */
  private String _port = "8080";
  private int _timeout = -1;

  Transport() {
  }

  Transport(String sqsConfig) {
    _sqsConfig = sqsConfig;
  }

  Transport(String host, int port) {
    _host = host;
    _port = ""+port;
  }

  Transport(String host, String port) {
    _host = host;
    _port = port;
  }

  /*
   * Returns a simple TCP transport representation.
   */
  public static Transport localTcp() {
    return new Transport();
  }

  public static Transport fromSqsString(String sqsConfig) {
    return new Transport(sqsConfig);
  }

  public static Transport fromHttpString(String friendlyServerString) throws ServiceException {
    try {
      URL url = new URL(friendlyServerString);
      // A URL without an explicit port takes its scheme's default, e.g. 80 for http.
      return new Transport(url.getHost(), -1 == url.getPort() ? url.getDefaultPort() : url.getPort());
    } catch (MalformedURLException e) {
      throw new ServiceException(
              "Malformed server parameter '" + friendlyServerString + "'");
    }
  }

  public String getHost() {
    return _host;
  }

  public int getPort() {
    return Integer.decode(_port);
  }

  public int getTimeout() {
    return _timeout;
  }

  public void setTimeout(int timeout) {
    _timeout = timeout;
  }

  public String getSqsConfig() {
    return _sqsConfig;
  }

  public boolean isTcp() {
    return null == _sqsConfig || _sqsConfig.isEmpty();
  }

  public boolean isSqs() {
    return null != _sqsConfig && !_sqsConfig.isEmpty();
  }

}
