// Starts the stand-in servers in one process, sharing one Store: the database (port from
// connectblox-server.config, default 55179) and its admin port (55181), its web server (55183 for
// the workflow services and admin, 8080 for the others) and the steve job service (55185, users'
// public keys in the folder of the system property steve.keys). stubs/bin/standins runs it.
package standin;

import com.dalbelix.common.config.Configuration;
import com.dalbelix.common.config.Configurations;

import java.util.Optional;

public class Standins {
  public final Store store = new Store();
  public final DatabaseStandin database;
  public final WebStandin web;
  public final LbWebServices services;
  public final SteveStandin steve;
  public final DatabaseAdmin admin;

  public Standins() throws Exception {
    Optional<Configuration> conf = Configurations.loadConfiguration("connectblox-server.config");
    database = new DatabaseStandin(store, Integer.parseInt(conf.flatMap(c -> c.getString("port")).orElse("55179")));
    web = new WebStandin(store, 55183);
    services = new LbWebServices(store, 8080);
    steve = SteveStandin.start(55185, new java.io.File(System.getProperty("steve.keys", "steve-keys")));
    admin = new DatabaseAdmin(Integer.parseInt(conf.flatMap(c -> c.getString("admin_port")).orElse("55181")));
  }

  public void stop() throws Exception {
    database.stop();
    web.stop();
    services.stop();
    steve.stop();
    admin.stop();
  }

  public static void main(String[] args) throws Exception {
    new Standins();
    System.out.println("stand-ins started");
    Thread.currentThread().join();
  }
}
