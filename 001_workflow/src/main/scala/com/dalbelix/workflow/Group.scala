/*
 * Tracks one group's entries in a queue ordered by priority, then id, and allows only the first
 * max of them to run by completing their promises. getPermission completes the promise at once
 * when the entry is in the top max. Otherwise it returns a pending future. complete removes the
 * entry and completes the promise of the entry that is now max-th in the queue.
 */
package com.dalbelix.workflow

import com.google.common.collect.TreeMultimap

import scala.collection.JavaConversions._
import scala.collection.mutable.{ListBuffer, HashMap}
import scala.concurrent.Promise
import scala.concurrent.Future
import scala.util.Success

class Group(val name: String,
            var max: Int = Int.MaxValue) {
  /**
   * Ascending order, so lower priority numbers are granted first.
   */
  val queue = TreeMultimap.create[Long, Entry](Ordering.Long, EntryComparator)
  val entries = new HashMap[String, Entry]()

  def register(id: String, priority: Long): Unit = {
    val entry = Entry(id, priority, Promise[Any]())
    queue.put(entry.priority, entry)
    entries.put(id, entry)
  }

  def getPermission(id: String): Future[Any] = {
    entries.get(id) match {
      case Some(entry) => {
        if (!entry.promise.isCompleted) {
          if (inTopMax(id))
            entry.promise.complete(Success(Unit))
        }
        entry.promise.future
      }
      case None =>
        throw new RuntimeException(s"Unregistered entry id: '$id'")
    }
  }

  def complete(id: String) = {
    entries.get(id) match {
      case Some(entry) => {
        queue.remove(entry.priority, entry)
        entries.remove(id)
        if (!entry.promise.isCompleted)
          entry.promise.complete(Success(Unit))
        // A new entry enters the top max only when at least max entries remain. For example, with
        // max 2 and three queued entries, removing one leaves 2, so the second entry is granted.
        if (queue.size() >= max) {
          val next = getTop.last
          if (!next.promise.isCompleted)
            next.promise.complete(Success(Unit))
        }
      }
      case None =>
    }
  }

  def isEmpty() = entries.isEmpty

  def inTopMax(id: String): Boolean = getTop.find { _.id == id }.isDefined

  def getTop(): Seq[Entry] = {
    val list = new ListBuffer[Entry]()
    val it = queue.entries().iterator()
    var i = 0
    while (i < max && it.hasNext) {
      list += it.next().getValue
      i += 1
    }
    list
  }

  def print(): Unit = {
    println(s"Group $name with max $max concurrent entries:")
    println(s"  Queue:")
    queue.entries() map { entry =>
      val e = entry.getValue
      println(s"    ${e.id} (${e.priority}) -> isCompleted? ${e.promise.isCompleted}")
    }
    println(s"  Entries (keys): ${entries.keySet}")
  }
}
