/*
 * Sorts process instances so that started ones come before unstarted ones, and earlier begin times
 * come before later ones. Ties fall back to comparing ids.
 */
package com.dalbelix.workflow

import com.dalbelix.workflow.status.StatusService.ProcessInstance

/**
 * A way to order process instances by their begins timestamp, then by id.
 */
object ProcessInstanceOrder extends Ordering[ProcessInstance]
{
  def compare(o1: ProcessInstance, o2: ProcessInstance) = {
    val o1Started = o1.hasBeginsTimestamp
    val o2Started = o2.hasBeginsTimestamp

    // If either begin timestamp fails to parse with Status.format, the catch yields 0, and the
    // pair is then ordered by id alone.
    val startTimeComparison =
      try {
        if (o1Started && !o2Started) {
          -1
        }
        else if (o2Started && !o1Started) {
          1
        }
        else if (!o1Started && !o2Started) {
          0
        }
        else {
          val o1Time = Status.format.parse(o1.getBeginsTimestamp).getTime
          val o2Time = Status.format.parse(o2.getBeginsTimestamp).getTime

          o1Time compare o2Time
        }
      }
      catch {
        case e: Throwable =>
          0
      }

    if (startTimeComparison == 0) {
      o1.getId compare o2.getId
    }
    else {
      startTimeComparison
    }
  }
}
