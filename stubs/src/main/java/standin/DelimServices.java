// Plain stand-in services of the web server (to be filled in).
package standin;

import com.sun.net.httpserver.HttpServer;

public class DelimServices {
  static void register(HttpServer server, Store store) {
  }
}
