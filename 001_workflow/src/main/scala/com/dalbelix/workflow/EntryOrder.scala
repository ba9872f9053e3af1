/*
 * Orders entries by ascending priority, so lower priority values come first.
 */
package com.dalbelix.workflow

object EntryOrder extends Ordering[Entry]
{
  def compare(e1: Entry, e2: Entry): Int =
    e1.priority.compareTo(e2.priority)
}
