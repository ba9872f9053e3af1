package com.dalbelix.workflow

import com.dalbelix.workflow.task.{ResponseAction, Task}

/**
 * The container uses task to check registration and to pick per-class and per-instance handlers.
 */
trait TaskEvent {
  def task: Task
}

/**
 * An event that is fired immediately before the task starts.
 */
case class PreStart(task: Task) extends TaskEvent

/**
 * An event that is fired after the task has started, carrying any error
 * raised while starting.
 */
case class PostStart(task: Task, error: Option[Throwable]) extends TaskEvent

/**
 * An event that is fired after the task has executed, carrying its response
 * or error.
 */
case class PostExecute(task: Task,
                       response:Option[ResponseAction],
                       error: Option[Throwable]) extends TaskEvent

/**
 * An event that is fired after the task has been cleaned up.
 */
case class PostCleanUp(task: Task) extends TaskEvent

/**
 * An event that is fired after the task has been cancelled.
 */
case class PostCancel(task: Task) extends TaskEvent
