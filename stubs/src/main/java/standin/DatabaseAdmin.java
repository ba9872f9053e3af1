// Plain stand-in for the database server's admin port (connectblox-server.config admin_port, default
// 55181): v3 AdminRequests over TCP on localhost, each a 4-byte big-endian length and the protobuf
// bytes. It answers kill_process only: it ends the process with that pid (`kill PID`) when there is
// one and otherwise answers an exception. Process ids below 2 and the stand-in's own are refused.
package standin;

import com.dalbelix.connect3.ConnectBlox.AdminMessage;
import com.dalbelix.connect3.ConnectBlox.AdminRequest;
import com.dalbelix.connect3.ConnectBlox.AdminResponse;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

public class DatabaseAdmin {
  private final ServerSocket server;

  public DatabaseAdmin(int port) throws IOException {
    server = DatabaseStandin.listen(port, "database-admin-standin", bytes -> {
      AdminResponse res = handle(AdminRequest.parseFrom(bytes));
      System.out.println("database admin stand-in: "
          + (res.hasException() ? res.getException() : res.getKillProcess()).getMessage());
      return res.toByteArray();
    });
  }

  public void stop() throws IOException {
    server.close();
  }

  static AdminResponse handle(AdminRequest req) {
    AdminResponse.Builder res = AdminResponse.newBuilder();
    if (!req.hasKillProcess()) {
      return res.setException(message("Unsupported admin request.")).build();
    }
    long pid = req.getKillProcess().getPid();
    String self = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    if (pid < 2 || String.valueOf(pid).equals(self)) {
      return res.setException(message("Refusing to kill process " + pid + ".")).build();
    }
    try {
      Process kill = new ProcessBuilder("kill", String.valueOf(pid)).redirectErrorStream(true).start();
      String out = new String(ByteStreams.toByteArray(kill.getInputStream()), StandardCharsets.UTF_8).trim();
      if (kill.waitFor() != 0) {
        return res.setException(message("Cannot kill process " + pid + ": " + out)).build();
      }
    } catch (IOException | InterruptedException e) {
      return res.setException(message("Cannot kill process " + pid + ": " + e)).build();
    }
    return res.setKillProcess(message("Killed process " + pid + ".")).build();
  }

  private static AdminMessage message(String text) {
    return AdminMessage.newBuilder().setMessage(text).build();
  }
}
