/*
 * Keeps a registry of tasks keyed by globalId and three tiers of event handlers: global, per task
 * class name and per task instance. fire passes an event on only while its task is registered. It
 * merges all three tiers into one set, so a handler registered in several tiers runs once per
 * event. The handler HashMaps are guarded by the instance lock, while tasks and globalHandlers are
 * concurrent maps.
 */
package com.dalbelix.workflow

import com.dalbelix.workflow.task.Task

import scala.collection.JavaConverters._
import scala.collection.concurrent
import scala.collection.mutable

trait TaskContainer {

  /**
   * Returns the task previously stored under the same globalId, which this call replaces, or None.
   */
  def registerTask(task: Task): Option[Task] = tasks.put(task.globalId, task)

  def deregisterTask(task: Task): Unit = deregisterTask(task.globalId)

  /**
   * Per-class handlers are kept, so later tasks of the same class still reach them.
   */
  def deregisterTask(globalId: String): Unit = synchronized {
    tasks.remove(globalId)
    handlersByTask.remove(globalId)
  }

  def addHandler(handler: TaskEventHandler): Unit = {
    // globalHandlers serves as a set: the handler is the key and the Unit value carries nothing.
    globalHandlers(handler) = Unit
  }

  /**
   * Register a handler for all instances of tasks of the specified class.
   */
  def addHandler(taskClass: String, handler: TaskEventHandler) =
    synchronized {
      // The key is compared with getClass.getName in locateHandlers, so only instances of exactly
      // this class match, not subclasses.
      handlersByTaskType.get(taskClass) match {
        case Some(set) =>
          set += handler
        case None      =>
          val set = mutable.HashSet[TaskEventHandler]()
          set += handler
          handlersByTaskType += (taskClass -> set)
      }
    }

  /**
   * Register a handler for a specific task instance.
   */
  def addHandler(task: Task, handler: TaskEventHandler) =
    synchronized {
      handlersByTask.get(task.globalId) match {
        case Some(set) =>
          set += handler
        case None      =>
          val set = mutable.HashSet[TaskEventHandler]()
          set += handler
          handlersByTask += (task.globalId -> set)
      }
    }

  /**
   * Emptied sets stay in the maps after removal.
   */
  def removeHandler(handler: TaskEventHandler): Unit = synchronized {
    globalHandlers.remove(handler)
    handlersByTask.foreach(p => p._2.remove(handler))
    handlersByTaskType.foreach(p => p._2.remove(handler))
  }

  protected def fire(event: TaskEvent): Unit = {
    // Events for tasks never registered or already deregistered are dropped.
    if (tasks.keySet.contains(event.task.globalId)) {
      // Handlers run on the caller's thread, outside the lock and over a snapshot, so a handler
      // may add or remove handlers without changing this dispatch.
      locateHandlers(event).foreach(h => h(event))
    }
  }

  /**
   * Reads happen under the lock because the per-type and per-task maps are plain HashMaps, and an
   * immutable copy is returned.
   */
  private def locateHandlers(event: TaskEvent): Set[TaskEventHandler] = synchronized {
    val set = mutable.HashSet[TaskEventHandler]()
    set ++= globalHandlers.keys
    set ++= handlersByTaskType.get(event.task.getClass.getName).getOrElse(mutable.Set.empty[TaskEventHandler])
    set ++= handlersByTask.get(event.task.globalId).getOrElse(mutable.Set.empty[TaskEventHandler])

    set.toSet
  }

  val tasks: concurrent.Map[String, Task] =
    new java.util.concurrent.ConcurrentHashMap[String, Task]().asScala

  val globalHandlers: concurrent.Map[TaskEventHandler, Unit] =
    new java.util.concurrent.ConcurrentHashMap[TaskEventHandler, Unit]().asScala
  val handlersByTaskType                                     =
    new mutable.HashMap[String, mutable.HashSet[TaskEventHandler]]
  val handlersByTask                                         =
    new mutable.HashMap[String, mutable.HashSet[TaskEventHandler]]
}
