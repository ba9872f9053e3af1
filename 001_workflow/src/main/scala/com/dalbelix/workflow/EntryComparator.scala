/*
 * Orders entries that share a priority by their id string.
 */
package com.dalbelix.workflow

object EntryComparator extends java.util.Comparator[Entry] {
  def compare(e1: Entry, e2: Entry): Int = {
    e1.id.compareTo(e2.id)
  }
}
