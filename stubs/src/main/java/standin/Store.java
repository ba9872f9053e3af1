// Plain stand-in for the database server's data, shared by the database and web stand-ins: it
// keeps workspaces and their branches, records what is installed and executed in them, imports the
// CSV facts that `install` writes (the workflow's name, its task processes in generation order,
// each with its static inputs and declared outputs), and runs each started workflow instance
// plainly: its tasks are offered one at a time in that order as `start` actions, and each reply is
// recorded as the task's state. It does no LogiQL: no state machines, no data flow between tasks,
// no foralls, no restarts. A branch starts with its parent's installed workflows, not its instances.
// Nothing is kept on disk.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

public class Store {
  /** A task process of an installed workflow, as the process table gives it. */
  public static class Process {
    public String id;
    public String name;
    public String[] source;
    public final Map<String, Set<String>> inputs = new TreeMap<>();
    public final Set<String> required = new LinkedHashSet<>();
    public final Set<String> optional = new LinkedHashSet<>();
  }

  public static class Workflow {
    public String name;
    public String rootId;
    public String[] rootSource;
    public final List<Process> tasks = new ArrayList<>();
  }

  /** A task of a running instance; history holds (state, millis) pairs. */
  public static class Task {
    public long id;
    public Process process;
    public String state = "INIT";
    public long begins;
    public long last;
    public long terminates;
    public final Map<String, Set<String>> outputs = new TreeMap<>();
    public final List<Object[]> history = new ArrayList<>();

    void enter(String newState) {
      long now = System.currentTimeMillis();
      if (begins == 0) {
        begins = now;
      }
      state = newState;
      last = now;
      history.add(new Object[] {newState, now});
    }
  }

  public static class Instance {
    public long rootId;
    public Workflow workflow;
    public Map<String, Set<String>> args;
    public final List<Task> tasks = new ArrayList<>();
    public long created = System.currentTimeMillis();
    public long ended;
    public boolean aborted;
    int current;

    /** The task now offered or running, or null when every task has ended. */
    public Task current() {
      return current < tasks.size() ? tasks.get(current) : null;
    }
  }

  public static class Branch {
    public String name;
    public final List<String> log = new ArrayList<>();
    public final Map<String, Workflow> workflows = new LinkedHashMap<>();
    public final List<Instance> instances = new ArrayList<>();
  }

  private final Map<String, Map<String, Branch>> workspaces = new HashMap<>();
  private long nextId = 1;
  private String servicesWorkspace;

  public synchronized void createWorkspace(String name, boolean overwrite) {
    if (workspaces.containsKey(name) && !overwrite) {
      throw new IllegalStateException("Workspace '" + name + "' already exists.");
    }
    Map<String, Branch> branches = new HashMap<>();
    branches.put("", new Branch());
    branches.get("").name = name;
    workspaces.put(name, branches);
  }

  public synchronized void createBranch(String workspace, String branch, boolean overwrite) {
    createBranch(workspace, branch, "", overwrite);
  }

  private Map<String, Branch> branches(String workspace) {
    Map<String, Branch> branches = workspaces.get(workspace);
    if (branches == null) {
      throw new IllegalArgumentException("Workspace '" + workspace + "' does not exist.");
    }
    return branches;
  }

  /** The branch a name "ws" or "ws@branch" stands for. */
  public synchronized Branch branch(String name) {
    int at = name.indexOf('@');
    String branch = at < 0 ? "" : name.substring(at + 1);
    Branch b = branches(at < 0 ? name : name.substring(0, at)).get(branch);
    if (b == null) {
      throw new IllegalArgumentException("Workspace '" + name + "' does not exist.");
    }
    return b;
  }

  /** The workspace whose workflow services are loaded (admin start), for /control and /status. */
  public synchronized Branch services() {
    if (servicesWorkspace == null) {
      throw new IllegalStateException("No workflow services are loaded; run 'create' or 'run' first.");
    }
    return branch(servicesWorkspace);
  }

  public synchronized void loadServices(String workspace) {
    branch(workspace);
    servicesWorkspace = workspace;
  }

  public synchronized void unloadServices(String workspace) {
    if (workspace.equals(servicesWorkspace)) {
      servicesWorkspace = null;
    }
  }

  /** Reads the CSV facts that `install` wrote into dir: one workflow for each root table. */
  public synchronized void importFacts(Branch b, Path dir) throws IOException {
    List<Path> roots;
    try (Stream<Path> files = Files.list(dir)) {
      roots = files.filter(p -> p.getFileName().toString().endsWith("_rootTable.csv")).sorted()
          .collect(java.util.stream.Collectors.toList());
    }
    for (Path rootTable : roots) {
      String prefix = rootTable.getFileName().toString().replace("_rootTable.csv", "_");
      Workflow w = new Workflow();
      for (String[] row : rows(rootTable)) {
        w.rootId = row[0];
        w.name = row[1];
      }
      Map<String, Process> byId = new HashMap<>();
      for (String[] row : rows(dir.resolve(prefix + "seq.csv"))) {
        if (row[0].equals(w.rootId)) {
          w.rootSource = row;
        }
      }
      for (String[] row : rows(dir.resolve(prefix + "processTable.csv"))) {
        Process p = new Process();
        p.id = row[0];
        p.name = row[1];
        p.source = row;
        w.tasks.add(p);
        byId.put(p.id, p);
      }
      for (String[] row : rows(dir.resolve(prefix + "stringLiteralStatic.csv"))) {
        if (byId.containsKey(row[2])) {
          byId.get(row[2]).inputs.computeIfAbsent(row[0], k -> new LinkedHashSet<>()).add(row[1]);
        }
      }
      for (String[] row : rows(dir.resolve(prefix + "requiredOutputParamTable.csv"))) {
        if (byId.containsKey(row[0])) {
          byId.get(row[0]).required.add(row[1]);
        }
      }
      for (String[] row : rows(dir.resolve(prefix + "outputParamTable.csv"))) {
        if (byId.containsKey(row[0])) {
          byId.get(row[0]).optional.add(row[1]);
        }
      }
      b.workflows.put(w.name, w);
    }
  }

  /** The rows of a '|'-separated fact file after its header; string cells are quoted literals. */
  static List<String[]> rows(Path file) throws IOException {
    List<String[]> rows = new ArrayList<>();
    if (!Files.exists(file)) {
      return rows;
    }
    List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
    for (String line : lines.subList(1, lines.size())) {
      List<String> cells = new ArrayList<>();
      StringBuilder cell = new StringBuilder();
      boolean quoted = false;
      for (int i = 0; i < line.length(); i++) {
        char c = line.charAt(i);
        if (quoted && c == '\\' && i + 1 < line.length()) {
          char e = line.charAt(++i);
          cell.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
        } else if (c == '"') {
          quoted = !quoted;
        } else if (c == '|' && !quoted) {
          cells.add(cell.toString());
          cell.setLength(0);
        } else {
          cell.append(c);
        }
      }
      cells.add(cell.toString());
      rows.add(cells.toArray(new String[0]));
    }
    return rows;
  }

  public synchronized long start(Branch b, String name, Map<String, Set<String>> args) {
    Workflow w = b.workflows.get(name);
    if (w == null) {
      throw new IllegalArgumentException("Workflow '" + name + "' is not installed.");
    }
    Instance instance = new Instance();
    instance.rootId = nextId++;
    instance.workflow = w;
    instance.args = args;
    for (Process p : w.tasks) {
      Task t = new Task();
      t.id = nextId++;
      t.process = p;
      instance.tasks.add(t);
    }
    if (w.tasks.isEmpty()) {
      instance.ended = instance.created;
    }
    b.instances.add(instance);
    return instance.rootId;
  }

  /** The tasks to offer now: the current task of each running instance that is not yet offered. */
  public synchronized List<Task> offer(Branch b) {
    List<Task> offered = new ArrayList<>();
    for (Instance i : b.instances) {
      Task t = i.current();
      if (i.ended == 0 && t != null && t.state.equals("INIT")) {
        t.enter("StartRequested");
        offered.add(t);
      }
    }
    return offered;
  }

  /** Records a driver reply to a running task: ack, fail, or the response name ending it. */
  public synchronized void reply(Branch b, String taskId, String action, Map<String, Set<String>> outputs) {
    for (Instance i : b.instances) {
      for (Task t : i.tasks) {
        if (String.valueOf(t.id).equals(taskId)) {
          if (!t.state.equals("StartRequested") && !t.state.equals("Executing")) {
            return;
          }
          t.outputs.putAll(outputs);
          switch (action) {
            case "ack":
              t.enter("Executing");
              return;
            case "fail":
              t.enter("Failed");
              return;
            default:
              t.enter(action.equals("success") ? "END" : action);
              t.terminates = t.last;
              i.current++;
              if (i.current() == null) {
                i.ended = t.last;
              }
              return;
          }
        }
      }
    }
  }

  /** A driver (re)started: the tasks it was running are lost, as the task machine's startup says. */
  public synchronized void startup(Branch b) {
    for (Instance i : b.instances) {
      Task t = i.current();
      if (i.ended == 0 && t != null && (t.state.equals("StartRequested") || t.state.equals("Executing"))) {
        t.enter("Failed");
      }
    }
  }

  public synchronized List<Long> activeRoots(Branch b) {
    List<Long> roots = new ArrayList<>();
    for (Instance i : b.instances) {
      if (i.ended == 0) {
        roots.add(i.rootId);
      }
    }
    return Collections.unmodifiableList(roots);
  }

  /** A delimited-file service's data (DelimServices): its columns and its rows, in column order. */
  public static class Table {
    public final List<String> header = new ArrayList<>();
    public final List<List<String>> rows = new ArrayList<>();
  }

  /** The delimited-file services by path; guarded by the Store's lock. */
  public final Map<String, Table> tables = new HashMap<>();

  // Workspace, branch and plain JSON services of the web stand-in (LbWebServices).

  public static final String AUTO_VERSION = "auto_version_";
  /** Calls recorded by the services that change nothing else (measure warmup). */
  public final List<String> calls = new ArrayList<>();
  /** The documents of the plain JSON services, by path. */
  public final Map<String, String> documents = new TreeMap<>();

  /** The names of a workspace's branches, the default one ("") first. */
  public synchronized List<String> branchNames(String workspace) {
    return new ArrayList<>(new java.util.TreeSet<>(branches(workspace).keySet()));
  }

  /** Creates branch as a copy of the branch from ("" = the default branch). */
  public synchronized void createBranch(String workspace, String branch, String from, boolean overwrite) {
    Map<String, Branch> branches = branches(workspace);
    if (branches.containsKey(branch) && !overwrite) {
      throw new IllegalStateException("Branch '" + branch + "' of workspace '" + workspace + "' already exists.");
    }
    branches.put(branch, copy(branch(from.isEmpty() ? workspace : workspace + "@" + from), workspace, branch));
  }

  public synchronized void deleteBranch(String workspace, String branch) {
    if (branch.isEmpty() || branches(workspace).remove(branch) == null) {
      throw new IllegalArgumentException("Branch '" + branch + "' of workspace '" + workspace + "' does not exist.");
    }
  }

  /**
   * The default branch becomes a copy of branch, keeping its workflow instances; a copy of the former
   * default is kept as an automatic version.
   */
  public synchronized void replaceDefaultBranch(String workspace, String branch) {
    Map<String, Branch> branches = branches(workspace);
    Branch replacement = copy(branch(workspace + "@" + branch), workspace, "");
    replacement.instances.addAll(branches.get("").instances);
    String version = AUTO_VERSION + nextId++;
    branches.put(version, copy(branches.get(""), workspace, version));
    branches.put("", replacement);
  }

  /** A copy of a workspace's branches: their logs and installed workflows, not their instances. */
  public synchronized Map<String, Branch> copyWorkspace(String workspace) {
    return copies(branches(workspace), workspace);
  }

  public synchronized void putWorkspace(String workspace, Map<String, Branch> branches, boolean overwrite) {
    if (workspaces.containsKey(workspace) && !overwrite) {
      throw new IllegalStateException("Workspace '" + workspace + "' already exists.");
    }
    if (!branches.containsKey("")) {
      throw new IllegalArgumentException("The workspace to restore has no default branch.");
    }
    workspaces.put(workspace, copies(branches, workspace));
  }

  private static Map<String, Branch> copies(Map<String, Branch> branches, String workspace) {
    Map<String, Branch> copy = new TreeMap<>();
    branches.forEach((name, b) -> copy.put(name, copy(b, workspace, name)));
    return copy;
  }

  private static Branch copy(Branch b, String workspace, String branch) {
    Branch copy = new Branch();
    copy.name = branch.isEmpty() ? workspace : workspace + "@" + branch;
    copy.log.addAll(b.log);
    copy.workflows.putAll(b.workflows);
    return copy;
  }

  /** Action retry: a Failed task of a running instance goes back to INIT, to be offered on the next poll. */
  public synchronized boolean retry(Instance i, Task t) {
    if (i.ended != 0 || !t.state.equals("Failed")) {
      return false;
    }
    t.enter("INIT");
    return true;
  }

  /** Action abort: a running instance ends, aborted; its tasks are offered no more. */
  public synchronized boolean abort(Instance i) {
    if (i.ended != 0) {
      return false;
    }
    i.aborted = true;
    i.ended = System.currentTimeMillis();
    return true;
  }

  /** Removes the ended instances that the filter selects; returns their root ids. */
  public synchronized List<Long> purge(Branch b, java.util.function.Predicate<Instance> selected) {
    List<Long> roots = new ArrayList<>();
    b.instances.removeIf(i -> i.ended != 0 && selected.test(i) && roots.add(i.rootId));
    return roots;
  }

  /** Removes a workspace with all its branches (WorkbookServices deletes a workbook's). */
  public synchronized void deleteWorkspace(String name) {
    branches(name);
    workspaces.remove(name);
  }
}
