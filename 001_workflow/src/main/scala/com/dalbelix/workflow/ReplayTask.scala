/*
 * Replays a task from its recorded process instance instead of running it, deriving the result
 * from the instance's state and recorded outputs.
 */
package com.dalbelix.workflow

import com.dalbelix.workflow.task.{TaskOutput, ResponseAction, Task}
import com.dalbelix.workflow.status.StatusService.ProcessInstance
import scala.collection.JavaConversions._

trait ReplayTask extends Task {
  def task : Option[ProcessInstance]

  def start(): Unit = {}

  def executeSync() : ResponseAction = {
    info("Replaying task of type " + className)
    // A missing instance, as for input-only classes, counts as plain success.
    if (task == None)
      TaskOutput.success
    else if ("Failed".equals(task.get.getState))
      return TaskOutput.fail
    else {
      return new ResponseAction(Replayer.computeMap(task.get.getOutputList))
    }
  }

}
