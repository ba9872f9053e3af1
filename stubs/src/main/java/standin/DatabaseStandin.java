// Plain stand-in for the database server: answers ConnectBlox requests over TCP on localhost, each
// message a 4-byte big-endian length and the protobuf bytes, one reply per request in order (the
// format of the client replacement com.dalbelix.connect.MyProtoBufSession). Workspaces, branches and
// workflow instances live in a Store. Installed projects and blocks are recorded in the branch's log,
// not evaluated: the only logic it answers is the install check's workflow_lookup query, and the
// workflow blocks the driver calls by name (poll_response, offer_inputs, active_roots, ...).
package standin;

import com.dalbelix.connect.BloxCommand.Column;
import com.dalbelix.connect.BloxCommand.Command;
import com.dalbelix.connect.BloxCommand.CommandResponse;
import com.dalbelix.connect.BloxCommand.ExecInactiveResponse;
import com.dalbelix.connect.BloxCommand.ExecResponse;
import com.dalbelix.connect.BloxCommand.InputBinding;
import com.dalbelix.connect.BloxCommand.Relation;
import com.dalbelix.connect.BloxCommand.StringColumn;
import com.dalbelix.connect.ConnectBlox.Request;
import com.dalbelix.connect.ConnectBlox.Response;
import com.dalbelix.connect.ConnectBlox.Transaction;
import com.dalbelix.connect.ConnectBlox.TransactionResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseStandin {
  private static final Pattern LOOKUP = Pattern.compile("workflow_lookup\\[\"(.*)\"\\]");
  private static final String IO = "lb:workflow:io:";
  private static final Map<String, Integer> COLUMNS = new HashMap<>();

  static {
    COLUMNS.put(IO + "query_starting_prototypes:prototypes", 2);
    COLUMNS.put(IO + "poll_response:action", 4);
    COLUMNS.put(IO + "poll_response:action_required_output", 2);
    COLUMNS.put(IO + "poll_response:action_optional_output", 2);
    COLUMNS.put(IO + "poll_response:action_argument", 3);
  }

  /** Answers one framed request with its framed reply. */
  interface Answer {
    byte[] apply(byte[] request) throws IOException;
  }

  private final Store store;
  private final ServerSocket server;

  public DatabaseStandin(Store store, int port) throws IOException {
    this.store = store;
    this.server = listen(port, "database-standin", bytes -> handle(Request.parseFrom(bytes)).toByteArray());
  }

  public void stop() throws IOException {
    server.close();
  }

  /** Serves framed messages on a loopback port, a thread for each session, one reply per request. */
  static ServerSocket listen(int port, String name, Answer answer) throws IOException {
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          Thread t = new Thread(() -> serve(s, name, answer), name + "-session");
          t.setDaemon(true);
          t.start();
        } catch (IOException e) {
          // closed
        }
      }
    }, name);
    accept.setDaemon(true);
    accept.start();
    return server;
  }

  private static void serve(Socket s, String name, Answer answer) {
    try (Socket socket = s;
         DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
      while (true) {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        byte[] reply = answer.apply(bytes);
        out.writeInt(reply.length);
        out.write(reply);
        out.flush();
      }
    } catch (EOFException e) {
      // the client closed the session
    } catch (IOException e) {
      System.err.println(name + ": session ended: " + e);
    }
  }

  Response handle(Request req) {
    Response.Builder res = Response.newBuilder().setGuid(req.getGuid());
    try {
      if (req.hasCreate()) {
        store.createWorkspace(req.getCreate().getName(), req.getCreate().getOverwrite());
      } else if (req.hasCreateNamedBranch()) {
        store.createBranch(req.getCreateNamedBranch().getWorkspace(), req.getCreateNamedBranch().getBranch(),
            req.getCreateNamedBranch().getOverwrite());
      } else if (req.hasTransaction()) {
        res.setTransaction(transaction(req.getTransaction(), req.getCurrentWorkingDirectory()));
      }
    } catch (RuntimeException | IOException e) {
      res.setException(WebStandin.message(e));
    }
    return res.build();
  }

  private TransactionResponse transaction(Transaction txn, String cwd) throws IOException {
    Store.Branch b = store.branch(txn.getWorkspace());
    TransactionResponse.Builder res = TransactionResponse.newBuilder();
    for (Command c : txn.getCommandList()) {
      res.addCommand(command(b, c, cwd));
    }
    for (Command c : txn.getCommandAfterFixpointList()) {
      res.addCommandAfterFixpoint(command(b, c, cwd));
    }
    return res.build();
  }

  private CommandResponse command(Store.Branch b, Command c, String cwd) throws IOException {
    CommandResponse.Builder res = CommandResponse.newBuilder();
    if (c.hasInstallProject()) {
      record(b, "InstallProject " + c.getInstallProject().getProjDir());
    } else if (c.hasAddBlock()) {
      record(b, "AddBlock " + c.getAddBlock().getLogic().toStringUtf8());
    } else if (c.hasExec()) {
      String logic = c.getExec().getLogic().toStringUtf8();
      Matcher lookup = LOOKUP.matcher(logic);
      ExecResponse.Builder exec = ExecResponse.newBuilder();
      if (lookup.find()) {
        List<List<String>> rows = new ArrayList<>();
        if (b.workflows.containsKey(lookup.group(1))) {
          rows.add(list(b.workflows.get(lookup.group(1)).rootId));
        }
        exec.addReturnLocal(relation("_", 1, rows));
      } else {
        record(b, "ExecBlock " + logic);
        if (!cwd.isEmpty()) {
          store.importFacts(b, Paths.get(cwd));
        }
      }
      res.setExec(exec);
    } else if (c.hasExecInactive()) {
      String block = c.getExecInactive().getBlockName();
      Map<String, List<List<String>>> rows = new HashMap<>();
      if (block.equals(IO + "offer_inputs")) {
        offerInputs(b, c.getExecInactive().getInputList());
      } else if (block.equals(IO + "poll_response")) {
        pollResponse(b, rows);
      } else if (block.equals(IO + "active_roots")) {
        List<List<String>> roots = new ArrayList<>();
        store.activeRoots(b).forEach(r -> roots.add(list(String.valueOf(r))));
        rows.put(IO + "active_roots:active_roots", roots);
      } else if (!block.startsWith(IO)) {
        record(b, "ExecInactive " + block);
      }
      ExecInactiveResponse.Builder exec = ExecInactiveResponse.newBuilder();
      for (String name : c.getExecInactive().getReturnLocalList()) {
        exec.addReturnLocal(relation(name, COLUMNS.getOrDefault(name, 1),
            rows.getOrDefault(name, new ArrayList<>())));
      }
      res.setExecInactive(exec);
    }
    return res.build();
  }

  private void record(Store.Branch b, String entry) {
    synchronized (store) {
      b.log.add(entry);
    }
    System.out.println("database stand-in: " + b.name + ": " + entry.split("\n")[0]);
  }

  private void pollResponse(Store.Branch b, Map<String, List<List<String>>> rows) {
    String p = IO + "poll_response:";
    for (String name : new String[] {"action", "action_argument", "action_required_output", "action_optional_output"}) {
      rows.put(p + name, new ArrayList<>());
    }
    for (Store.Task t : store.offer(b)) {
      String id = String.valueOf(t.id);
      rows.get(p + "action").add(list(id, "start", id, t.process.source[7]));
      t.process.inputs.forEach((key, values) ->
          values.forEach(v -> rows.get(p + "action_argument").add(list(id, key, v))));
      t.process.required.forEach(key -> rows.get(p + "action_required_output").add(list(id, key)));
      t.process.optional.forEach(key -> rows.get(p + "action_optional_output").add(list(id, key)));
    }
  }

  /** Applies a batch of driver inputs: the startup notice, and task replies with their outputs. */
  private void offerInputs(Store.Branch b, List<InputBinding> inputs) {
    Map<Long, String[]> replies = new TreeMap<>();
    Map<Long, Map<String, Set<String>>> outputs = new HashMap<>();
    for (InputBinding input : inputs) {
      Relation r = input.getRelation();
      List<Long> tuples = r.getColumn(0).getInt64Column().getValuesList();
      for (int i = 0; i < tuples.size(); i++) {
        String a = r.getColumn(1).getStringColumn().getValues(i);
        if (input.getName().equals("global_input") && a.equals("startup")) {
          store.startup(b);
        } else if (input.getName().equals("process_input")) {
          replies.put(tuples.get(i), new String[] {a, r.getColumn(2).getStringColumn().getValues(i)});
        } else if (input.getName().equals("process_input_argument")) {
          outputs.computeIfAbsent(tuples.get(i), k -> new TreeMap<>())
              .computeIfAbsent(a, k -> new LinkedHashSet<>()).add(r.getColumn(2).getStringColumn().getValues(i));
        }
      }
    }
    replies.forEach((tuple, reply) -> {
      store.reply(b, reply[0], reply[1], outputs.getOrDefault(tuple, new TreeMap<>()));
      System.out.println("database stand-in: " + b.name + ": task " + reply[0] + " " + reply[1] + " "
          + outputs.getOrDefault(tuple, new TreeMap<>()));
    });
  }

  private static List<String> list(String... values) {
    return Arrays.asList(values);
  }

  private static Relation relation(String name, int columns, List<List<String>> rows) {
    Relation.Builder r = Relation.newBuilder().setName(name);
    for (int c = 0; c < columns; c++) {
      StringColumn.Builder col = StringColumn.newBuilder();
      for (List<String> row : rows) {
        col.addValues(row.get(c));
      }
      r.addColumn(Column.newBuilder().setStringColumn(col));
    }
    return r.build();
  }
}
