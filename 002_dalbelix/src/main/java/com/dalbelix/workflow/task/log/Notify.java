/*
 * Sends one configured event to a set of named notifiers when the task runs. start reads the event
 * text, optional details, notifier names and the task-info flag, then resolves each name against
 * the driver's notification system once. execute builds one Events message from those fields and
 * hands it to every resolved notifier, so start must run before execute.
 */
package com.dalbelix.workflow.task.log;

import com.google.api.client.util.Lists;
import com.google.api.client.util.Sets;
import com.dalbelix.workflow.Notifier;
import com.dalbelix.workflow.task.AsyncTask;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.TaskConfig;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import scala.Option;
import scala.collection.immutable.Map;

public class Notify extends AsyncTask.AbstractAsyncTask
{
  String               _event         = null;
  Optional<String>     _details       = null;
  Set<String>          _notifierNames = null;
  boolean              _addTaskInfo   = false;
  Set<Notifier>        _notifiers     = Sets.newHashSet();

  @Override
  public void start()
  {
    _event = getScalar("event");
    _details = getOptionalString("details");
    _notifierNames = getOptionalSet("notifiers");
    _addTaskInfo = getBoolean("add_task_info");

    Map<String, Notifier> notifiersByName =
      driver().notificationSystem().notifiersByName();

    // Each name must exist in the driver's notifier map; the first unknown name stops start with a
    // failure before any notifier is resolved.
    for (String name : _notifierNames) {
      Option<Notifier> notifierOpt = notifiersByName.get(name);
      if (notifierOpt.isEmpty()) {
        throw fail("Could not find notifier with this name '"+name+"'.");
      }
      _notifiers.add(notifierOpt.get());
    }
  }

  @Override
  public CompletableFuture<ResponseAction> execute()
  {
    TaskConfig.Event.Builder cfgEvent =
      TaskConfig.Event.newBuilder().setEvent(_event);

    if (_details.isPresent()) {
      cfgEvent.setDetails(_details.get());
    }

    // Task info adds this task's id, workspace, class name and description to the event.
    if (_addTaskInfo) {
      cfgEvent.setTask(TaskConfig.TaskEvent.newBuilder()
          .setTaskId(id())
          .setWorkspace(workspace())
          .setTaskType(className())
          .setDescription(description()));
    }

    TaskConfig.Events cfgEvents =
      TaskConfig.Events.newBuilder().addEvent(cfgEvent).build();

    List<CompletableFuture<?>> futures = Lists.newArrayList();
    for (Notifier notifier : _notifiers) {
      futures.add(notifier.notifyFromJava(cfgEvents));
    }

    // Completes with success only after every notifier future completes. With no notifiers the
    // empty allOf completes at once; if any notifier future fails, the result fails too and
    // success is never produced.
    return CompletableFuture
      .allOf(futures.toArray(new CompletableFuture[futures.size()]))
      .thenApply(x->success);
  }
}
