/*
 * Adapts a typed task monitor to the untyped event handler. Each event's task is cast to T and
 * passed, with the event's error or response, to the matching monitor callback.
 */
package com.dalbelix.workflow

import com.dalbelix.workflow.task.Task

class TaskMonitorWrapper[T <: Task](monitor: TaskMonitor[T])
  extends TaskEventHandler
{
  def apply(event: TaskEvent): Unit = event match {
    case PreStart(t) =>
      monitor.preStart(t.asInstanceOf[T])

    case PostStart(t, error) =>
      monitor.postStart(t.asInstanceOf[T], error)

    case PostExecute(t, response, error) =>
      monitor.postExecute(t.asInstanceOf[T], response, error)

    case PostCleanUp(t) =>
      monitor.postCleanup(t.asInstanceOf[T])

    case PostCancel(t) =>
      monitor.postCancel(t.asInstanceOf[T])
  }
}
