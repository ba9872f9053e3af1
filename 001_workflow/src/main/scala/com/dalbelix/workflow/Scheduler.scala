/*
 * Runs the driver over and over on its own thread. Each pass waits up to frequency seconds unless
 * asap was requested, then runs the task, and the first pass runs at once. Exceptions are logged
 * and cause an immediate retry unless the message says something does not exist. shutdown ends the
 * loop after the current pass.
 */
package com.dalbelix.workflow

import com.google.common.util.concurrent.MoreExecutors
import com.dalbelix.common.logging.Logger

import scala.concurrent.ExecutionContext

class Scheduler(task: Driver, logger: Logger, frequency: Int = 2)
  extends Thread {

  var asapExecutionRequested = true
  var shutdownRequested = false
  /**
   * Future callbacks run on the thread that completes them.
   */
  implicit val context = ExecutionContext.fromExecutor(MoreExecutors.sameThreadExecutor())

  def asap(): Unit = synchronized {
    asapExecutionRequested = true
    notifyAll()
  }

  def shutdown() = {
    shutdownRequested = true
    wakeup()
  }

  private def wakeup(): Unit = synchronized {
    notifyAll()
  }

  override def run(): Unit = {
    while (!shutdownRequested) {
      try {
        synchronized {
          if (!asapExecutionRequested) {
            wait(frequency * 1000)
          }
          asapExecutionRequested = false
        }
        if (!shutdownRequested) {
          task.run()
        }
      }
      catch {
        case ie: InterruptedException => {}
        case e: Exception => {
          logger.error(s"Driver Scheduler detected exception: ${e.getMessage}")
          if (e.getMessage == null || !e.getMessage.contains(" does not exist.")) {
            // retry right away
            asap()
          }
        }
      }
    }
    logger.info("Scheduler terminated.")
  }
}
