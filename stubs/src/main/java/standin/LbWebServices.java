// Plain stand-in for the web server's application services on localhost:8080 (to be filled in).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LbWebServices {
  private final HttpServer server;

  public LbWebServices(Store store, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    DelimServices.register(server, store);
    WorkbookServices.register(server, store);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }
}
