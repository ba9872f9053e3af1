package com.dalbelix.workflow

import com.dalbelix.workflow.task.{ResponseAction, Task}

/*
 * Base class for extension by classes interested in monitoring task events.
 */
abstract class TaskMonitor[T <: Task] {
  /**
   * Invoked immediately before task starts.
   */
  def preStart(task: T): Unit = {}

  /**
   * Invoked after task has started. An error raised while starting is
   * passed in as the error parameter.
   */
  def postStart(task: T, error: Option[Throwable]): Unit = {}

  /**
   * Invoked after task has executed. An error raised during execution is
   * passed in as the error parameter.
   */
  def postExecute(task: T,
                  response: Option[ResponseAction],
                  error: Option[Throwable]): Unit = {}

  /**
   * Invoked after task cleanup.
   */
  def postCleanup(task: T): Unit = {}

  /**
   * Invoked after task cancellation.
   */
  def postCancel(task: T): Unit = {}
}

object TaskMonitor {
  /**
   * Declared in the companion, this conversion is in implicit scope without an import wherever a
   * TaskMonitor is given and a TaskMonitorWrapper is expected.
   */
  implicit def asHandler[T <: Task](monitor: TaskMonitor[T]) =
    new TaskMonitorWrapper[T](monitor)
}
