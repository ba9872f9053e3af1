// Replacement for the maker's web-client library (TCPTransport), written from the project's calls:
// HTTP with java.net.HttpURLConnection, run on a shared thread pool.
package com.dalbelix.bloxweb.client;

import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class TCPTransport implements Transport {
  public static class Pool {
    private final ThreadPoolExecutor threads;
    final ListeningExecutorService executor;

    Pool(int maxThreads) {
      threads = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS,
          new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "tcp-transport");
            t.setDaemon(true);
            return t;
          });
      threads.allowCoreThreadTimeOut(true);
      executor = MoreExecutors.listeningDecorator(threads);
    }

    public int getMaxThreads() {
      return threads.getMaximumPoolSize();
    }

    synchronized void setMaxThreads(int n) {
      if (n > getMaxThreads()) {
        threads.setMaximumPoolSize(n);
        threads.setCorePoolSize(n);
      } else {
        threads.setCorePoolSize(n);
        threads.setMaximumPoolSize(n);
      }
    }
  }

  /** Connection settings of the transport. */
  public static class HttpClient {
    private int maxConnectionsPerAddress;

    public void setMaxConnectionsPerAddress(int n) {
      maxConnectionsPerAddress = n;
    }

    public int getMaxConnectionsPerAddress() {
      return maxConnectionsPerAddress;
    }
  }

  public static final Pool _sharedPool = new Pool(32);

  private final int timeout;
  private final int idleTimeout;
  private final HttpClient httpClient = new HttpClient();

  /** Timeouts in milliseconds, 0 for none. */
  TCPTransport(int timeout, int idleTimeout, int maxConnectionsPerAddress) {
    this.timeout = timeout;
    this.idleTimeout = idleTimeout;
    httpClient.setMaxConnectionsPerAddress(maxConnectionsPerAddress);
  }

  public HttpClient getHttpClient() {
    return httpClient;
  }

  public ListenableFuture<byte[]> send(String method, String uri, Map<String, String> headers, byte[] body) {
    return _sharedPool.executor.submit(() -> {
      HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
      c.setRequestMethod(method);
      c.setConnectTimeout(timeout);
      c.setReadTimeout(idleTimeout > 0 ? idleTimeout : timeout);
      headers.forEach(c::setRequestProperty);
      if (body != null) {
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
          out.write(body);
        }
      }
      int status = c.getResponseCode();
      InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
      if (in != null && "gzip".equalsIgnoreCase(c.getContentEncoding())) {
        in = new GZIPInputStream(in);
      }
      byte[] data = in == null ? new byte[0] : ByteStreams.toByteArray(in);
      if (status / 100 != 2) {
        String type = c.getContentType();
        throw new ServiceClientException(uri, status, data, type != null && type.contains("json"));
      }
      return data;
    });
  }
}
