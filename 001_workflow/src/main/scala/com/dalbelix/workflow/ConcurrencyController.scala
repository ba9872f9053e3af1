/*
 * Sorts driver entries into their declared groups and hands out futures that complete once an
 * entry may run, with a per-group limit. An entry is held back only after register has placed it
 * in a group. Entries without a group, and unknown ids, get an already-completed future. complete
 * frees the entry's slot and drops the group once it holds no entries.
 */
package com.dalbelix.workflow

import com.dalbelix.workflow.task.TaskConfig.DriverMeta

import scala.concurrent.Future

class ConcurrencyController {

  val groupByName = new java.util.concurrent.ConcurrentHashMap[String, Group]()
  val groupByEntryId = new java.util.concurrent.ConcurrentHashMap[String, Group]()

  def register(entries: Iterable[(String, DriverMeta)]): Unit = synchronized {
    entries filter { _._2.hasGroup } map { entry =>
      val id = entry._1
      val meta = entry._2
      var group = groupByName.get(meta.getGroup)
      if (group == null) {
        group = new Group(meta.getGroup)
        groupByName.put(meta.getGroup, group)
      }
      if (meta.hasMax)
        // A later registration that carries a max replaces the group's current limit.
        group.max = meta.getMax.intValue()
      groupByEntryId.put(id, group)
      group.register(id, meta.getPriority)
    }
  }

  def getPermission(id: String): Future[Any] = {
    if (groupByEntryId.containsKey(id)) {
      synchronized {
        val group = groupByEntryId.get(id)
        if (group != null) {
          group.getPermission(id)
        }
        else
          Future.successful(Unit)
      }
    }
    else
      Future.successful(Unit)
  }

  def complete(id: String) = {
    val group = groupByEntryId.get(id)
    if (group != null) {
      synchronized {
        groupByEntryId.remove(id)
        group.complete(id)
        if (group.isEmpty)
          groupByName.remove(group.name)
      }
    }
  }

}
