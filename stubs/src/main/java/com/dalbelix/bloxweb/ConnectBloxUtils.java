// Replacement for the maker's web-client library (ConnectBloxUtils), written from the project's
// calls. Holds the process-wide ConnectBlox session (address and port from
// connectblox-server.config, default localhost:55179).
package com.dalbelix.bloxweb;

import com.dalbelix.common.config.Configuration;
import com.dalbelix.common.config.Configurations;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.MyProtoBufSession;

import java.io.IOException;
import java.net.Socket;
import java.util.Optional;

/**
 * One static session shared by the process, opened on first use or when inactive; closing drops
 * it, so the next session() call reconnects.
 */
public class ConnectBloxUtils {
  private static MyProtoBufSession<ConnectBlox.Request, ConnectBlox.Response> session;

  static synchronized MyProtoBufSession<ConnectBlox.Request, ConnectBlox.Response> session()
      throws IOException, MyProtoBufSession.Exception {
    if (session == null || !session.isActive()) {
      Optional<Configuration> conf = Configurations.loadConfiguration("connectblox-server.config");
      String host = conf.flatMap(c -> c.getString("address")).orElse("localhost");
      int port = Integer.parseInt(conf.flatMap(c -> c.getString("port")).orElse("55179"));
      session = new MyProtoBufSession<ConnectBlox.Request, ConnectBlox.Response>(
          new Socket(host, port), ConnectBlox.Response.newBuilder()) {};
    }
    return session;
  }

  public static synchronized void closeConnectBloxSession() {
    if (session != null) {
      try {
        session.close(false);
      } catch (MyProtoBufSession.Exception e) {
        // the socket is gone either way
      }
      session = null;
    }
  }

  public static BloxCommand.Command buildExecInactiveBlock(String blockName) {
    return BloxCommand.Command.newBuilder()
        .setExecInactive(BloxCommand.ExecInactiveBlock.newBuilder().setBlockName(blockName))
        .build();
  }
}
