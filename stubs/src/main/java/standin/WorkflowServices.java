// Plain stand-in for the workflow services of the web server, /control (start, action, purge) and
// /status, answered from the Store of the workspace whose services are loaded. An instance's tree is
// its root (type "sequence") with its tasks as children, in the Store's states (INIT,
// StartRequested, Executing, END, Failed; the root END or ABORTED once ended). The actions are
// `retry` (a Failed task of a running instance goes back to INIT, to be offered on the next poll)
// and `abort` (a running root ends as ABORTED); any other action selects nothing. It does not do
// pausing, restartables, nested processes or instance variables other than the start arguments.
package standin;

import com.dalbelix.workflow.control.Control;
import com.dalbelix.workflow.status.StatusService;
import com.dalbelix.workflow.status.StatusService.ProcessInstance;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkflowServices {
  static final List<String> STATES = Arrays.asList("INIT", "StartRequested", "Executing", "END", "Failed", "ABORTED");
  private static final Pattern DURATION = Pattern.compile("(\\d{1,9})\\s*([a-zA-Z]+)");
  private static final Map<String, ChronoUnit> UNITS = new HashMap<>();

  static {
    String[][] names = {{"ms", "millisecond"}, {"s", "second"}, {"m", "min", "minute"}, {"h", "hour"},
        {"d", "day"}, {"w", "week"}, {"M", "month"}, {"y", "year"}};
    ChronoUnit[] units = {ChronoUnit.MILLIS, ChronoUnit.SECONDS, ChronoUnit.MINUTES, ChronoUnit.HOURS,
        ChronoUnit.DAYS, ChronoUnit.WEEKS, ChronoUnit.MONTHS, ChronoUnit.YEARS};
    for (int i = 0; i < units.length; i++) {
      for (String name : names[i]) {
        UNITS.put(name, units[i]);
      }
    }
  }

  /** A selector duration that does not parse. */
  static class BadDuration extends IllegalArgumentException {
    BadDuration(String spec) {
      super("Invalid duration: '" + spec + "'.");
    }
  }

  private final Store store;

  WorkflowServices(Store store) {
    this.store = store;
  }

  static void register(HttpServer server, Store store) {
    WorkflowServices s = new WorkflowServices(store);
    server.createContext("/control", x -> WebStandin.serve(x, (e, body) ->
        s.control(WebStandin.parse(e, body, Control.Request.newBuilder()).build())));
    server.createContext("/status", x -> WebStandin.serve(x, (e, body) ->
        s.status(WebStandin.parse(e, body, StatusService.Request.newBuilder()).build())));
  }

  Message control(Control.Request req) {
    Control.Response.Builder res = Control.Response.newBuilder();
    synchronized (store) {
      Store.Branch b = store.services();
      try {
        if (req.hasStart()) {
          Map<String, Set<String>> args = new TreeMap<>();
          req.getStart().getArgList().forEach(a -> args.put(a.getName(), new LinkedHashSet<>(a.getValueList())));
          res.getStartBuilder().setRootUid(store.start(b, req.getStart().getName(), args));
        }
        if (req.hasAction()) {
          res.getActionBuilder().addAllUids(action(b, req.getAction().getAction(), req.getAction().getSelector()));
        }
        if (req.hasPurge()) {
          Control.WorkflowInstanceSelector s = req.getPurge().getSelector();
          List<Store.Instance> selected = instances(b, s, false);
          res.getPurgeBuilder().addAllRootUids(store.purge(b, selected::contains));
        }
      } catch (IllegalArgumentException e) {
        res.addExceptionBuilder().setError(e.getMessage())
            .setErrorCode(e instanceof BadDuration ? "INVALID_SELECTOR_DURATION" : "INVALID_REQUEST");
      }
    }
    return res.build();
  }

  /** Instances by root ids, else by name (with latestOnly, the newest one), and by the times. */
  private List<Store.Instance> instances(Store.Branch b, Control.WorkflowInstanceSelector s, boolean latestOnly) {
    List<Store.Instance> found = new ArrayList<>();
    for (Store.Instance i : b.instances) {
      boolean named = s.getRootUidCount() > 0 ? s.getRootUidList().contains(i.rootId)
          : !s.hasName() || s.getName().equals(i.workflow.name);
      if (named && within(i.created, s.getStartedBefore(), true) && within(i.ended, s.getTerminatedBefore(), true)
          && within(i.created, s.getStartedAfter(), false) && within(i.ended, s.getTerminatedAfter(), false)) {
        found.add(i);
      }
    }
    if (latestOnly && s.getRootUidCount() == 0 && s.hasName() && found.size() > 1) {
      return found.subList(found.size() - 1, found.size());
    }
    return found;
  }

  /** Whether a time (0: none) is before or after a duration ago ("7d", "2months", "7 days"); true for no duration. */
  static boolean within(long time, String spec, boolean before) {
    if (spec.isEmpty()) {
      return true;
    }
    Matcher m = DURATION.matcher(spec.trim());
    String unit = !m.matches() ? "" : m.group(2).length() > 2 ? m.group(2).toLowerCase().replaceAll("s$", "") : m.group(2);
    if (!UNITS.containsKey(unit)) {
      throw new BadDuration(spec);
    }
    long ago = ZonedDateTime.now(ZoneOffset.UTC).minus(Long.parseLong(m.group(1)), UNITS.get(unit)).toInstant().toEpochMilli();
    return time != 0 && (before ? time < ago : time > ago);
  }

  private List<Long> action(Store.Branch b, String action, Control.ProcessInstanceSelector s) {
    // Ids override the workflow's name and roots.
    Control.WorkflowInstanceSelector w = s.getIdCount() > 0 ? s.getWorkflow().toBuilder().clearName().clearRootUid().build()
        : s.getWorkflow();
    List<Long> uids = new ArrayList<>();
    for (Store.Instance i : instances(b, w, true)) {
      if (selected(s, i.rootId, i.ended == 0 ? "" : rootState(i), root(i)[6])
          && action.equals("abort") && store.abort(i)) {
        uids.add(i.rootId);
      }
      for (Store.Task t : i.tasks) {
        if (selected(s, t.id, t.state, t.process.source[6]) && action.equals("retry") && store.retry(i, t)) {
          uids.add(t.id);
        }
      }
    }
    return uids;
  }

  private static boolean selected(Control.ProcessInstanceSelector s, long id, String state, String sourceWorkflow) {
    return (s.getIdCount() == 0 || s.getIdList().contains(id))
        && (s.getStateCount() == 0 || s.getStateList().contains(state))
        && (s.getWorkflowSourceNameCount() == 0 || s.getWorkflowSourceNameList().contains(sourceWorkflow));
  }

  private static String rootState(Store.Instance i) {
    return i.aborted ? "ABORTED" : "END";
  }

  /** The root's row of the seq table; a made-up one when the root is not a sequence. */
  private static String[] root(Store.Instance i) {
    String[] src = i.workflow.rootSource;
    return src != null ? src : new String[] {i.workflow.rootId, "root", "", "0", "0", "", "", i.workflow.name};
  }

  Message status(StatusService.Request req) {
    StatusService.Response.Builder res = StatusService.Response.newBuilder();
    synchronized (store) {
      Store.Branch b = store.services();
      if (req.getListStates()) {
        res.addAllState(STATES);
      }
      if (req.getListWorkflows()) {
        res.addAllWorkflowName(b.workflows.keySet());
      }
      if (req.getListStates() || req.getListWorkflows()) {
        return res.build();
      }
      Map<String, StatusService.Workflow.Builder> workflows = new TreeMap<>();
      for (Store.Instance i : b.instances) {
        if ((!req.hasWorkflowName() || req.getWorkflowName().equals(i.workflow.name))
            && (!req.hasWorkflowRootUid() || req.getWorkflowRootUid().equals(String.valueOf(i.rootId)))
            && (!req.getGetActiveRoots() || i.ended == 0)) {
          workflows.computeIfAbsent(i.workflow.name, n -> StatusService.Workflow.newBuilder().setName(n))
              .addInstance(instance(req, i));
        }
      }
      workflows.values().forEach(res::addWorkflow);
    }
    return res.build();
  }

  private StatusService.WorkflowInstance.Builder instance(StatusService.Request req, Store.Instance i) {
    StatusService.WorkflowInstance.Builder wi = StatusService.WorkflowInstance.newBuilder()
        .setRootId(i.rootId).setTimestamp(time(i.created)).setAborted(i.aborted);
    String[] src = root(i);
    ProcessInstance.Builder root = process(req, i.rootId, "sequence", src, i.ended == 0 ? "" : rootState(i))
        .setRoot(true).setBeginsTimestamp(time(i.created));
    long last = i.created;
    for (int k = 0; k < i.tasks.size(); k++) {
      root.addChildrenBuilder().setId(i.tasks.get(k).id).setOrder(k);
      last = Math.max(last, i.tasks.get(k).last);
    }
    root.setLastTransitionTimestamp(time(Math.max(last, i.ended)));
    if (i.ended != 0) {
      root.setTerminatesTimestamp(time(i.ended));
    } else if (req.getGetReceptiveActions()) {
      root.addReceptiveAction("abort");
    }
    if (req.getGetInstanceVars()) {
      i.args.forEach((k, v) -> root.addInstanceVarsBuilder().setKey(k).addAllValue(v));
    }
    List<ProcessInstance.Builder> selected = new ArrayList<>();
    if (selected(req, root)) {
      selected.add(root);
    }
    for (Store.Task t : i.tasks) {
      ProcessInstance.Builder p = process(req, t.id, "task", t.process.source, t.state);
      if (t.begins != 0) {
        p.setBeginsTimestamp(time(t.begins)).setLastTransitionTimestamp(time(t.last));
      }
      if (t.terminates != 0) {
        p.setTerminatesTimestamp(time(t.terminates));
      }
      if (req.getGetReceptiveActions() && i.ended == 0 && t.state.equals("Failed")) {
        p.addReceptiveAction("retry");
      }
      if (req.getGetIo()) {
        t.process.inputs.forEach((k, v) -> p.addInputBuilder().setKey(k).addAllValue(v));
        t.outputs.forEach((k, v) -> p.addOutputBuilder().setKey(k).addAllValue(v));
      }
      for (int k = 0; req.getGetHistory() && k < t.history.size(); k++) {
        p.addHistoryBuilder().setState((String) t.history.get(k)[0]).setTimestamp(time((Long) t.history.get(k)[1]))
            .setTime(k + 1);
      }
      if (selected(req, p)) {
        selected.add(p);
      }
    }
    if (req.getGetAncestors() && !selected.isEmpty() && selected.get(0) != root) {
      selected.add(0, root);
    }
    wi.setCount(selected.size());
    if (!req.getGetCount()) {
      selected.forEach(wi::addProcess);
    }
    return wi;
  }

  private static ProcessInstance.Builder process(StatusService.Request req, long id, String type, String[] src, String state) {
    ProcessInstance.Builder p = ProcessInstance.newBuilder().setId(id).setType(type).setProcessName(src[1])
        .setSourceRefDescription(src[7]);
    if (!state.isEmpty()) {
      p.setState(state);
    }
    if (req.getGetSourceRef()) {
      p.getSourceRefBuilder().setAncestors(src[5]).setWorkflow(src[6]).setPath(src[2])
          .setLine(Integer.parseInt(src[3])).setColumn(Integer.parseInt(src[4]));
    }
    return p;
  }

  /** Whether the request selects a process: by ids, name pattern, states, roots only, begun. */
  private static boolean selected(StatusService.Request req, ProcessInstance.Builder p) {
    return (req.getProcessUidsCount() == 0 || req.getProcessUidsList().contains(String.valueOf(p.getId())))
        && (!req.hasProcessName() || p.getProcessName().matches(req.getProcessName()))
        && (req.getTaskStateCount() == 0 || req.getTaskStateList().contains(p.getState()))
        && (!(req.getGetOnlyRoots() || req.getGetActiveRoots()) || p.getRoot())
        && (req.getGetAll() || p.hasBeginsTimestamp());
  }

  /** A time as the status clients parse it: yyyy-MM-dd kk:mm:ss z, in UTC. */
  static String time(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss z");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }
}
