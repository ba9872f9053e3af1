/*
 * Wraps a Profiler so that every timing it logs goes to the logger named "Profiler". Callers start
 * a timer, then stop or restart it with a prefix, or hand over a future so that its completion is
 * timed. Start and restart return this so calls can be chained.
 */
package com.dalbelix.workflow

import java.util.concurrent.CompletableFuture

import com.google.common.util.concurrent.ListenableFuture
import com.dalbelix.bloxweb.util.Profiler
import com.dalbelix.common.logging.{Logger, SystemDLogger}
import scala.concurrent._

/** ProfilerLogger exposes the com.dalbelix.bloxweb.util.Profiler interface,
  * but does the actual logging via SystemDLogger.getLogger("Profiler")
  */
class ProfilerLogger(profiler: Profiler) {

  val logger: Logger = SystemDLogger.getLogger("Profiler")

  def start: ProfilerLogger = {
    profiler.start
    this
  }

  def stop: Double = profiler.stop

  def stop(prefix: String): Double = profiler.stop(logger, prefix)

  def restart(prefix: String): ProfilerLogger = {
    // Logs the elapsed time under the prefix, then starts timing again.
    stop(prefix)
    start
  }

  def profile[A](future: ListenableFuture[A], prefix: String): ListenableFuture[A] =
    profiler.profile(future, logger, prefix)

  def profile[A](future: CompletableFuture[A], prefix: String): CompletableFuture[A] =
    profiler.profile(future, logger, prefix)

  def profile[A](future: Future[A], prefix: String): Future[A] =
    // The Scala future is converted to a Java future for the Profiler and the result is converted
    // back.
    javaToScala(profiler.profile(scalaToJava(future), logger, prefix))

}
