package com.dalbelix.workflow

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import scala.collection.JavaConverters._
import scala.concurrent.{Await, Future, Promise}
import scala.concurrent.duration.Duration
import scala.util.{Failure, Success, Try}

/**
 * Collects the items added within `window` ms, up to `maxSize`, into one `execute` call, which
 * gives one result per item, in order; each item's future completes with its own result. A failed
 * batch is retried up to `maxRetries` times (None: without end). Batches run one at a time, and
 * shutdown sends what is still queued before it returns.
 */
abstract class Batcher[I, O] {

  def execute(work: Seq[I]): Future[Seq[O]]

  def maxRetries: Option[Int] = Some(0)

  def window: Int = 50

  def maxSize: Int = 10000

  private val queue = new LinkedBlockingQueue[(I, Promise[O])]()

  @volatile private var running = false

  private val worker = new Thread(new Runnable { def run() = loop() }, getClass.getSimpleName)
  worker.setDaemon(true)

  def start(): Unit = { running = true; worker.start() }

  def shutdown(): Unit = { running = false; if (worker.isAlive) worker.join() }

  def add(item: I): Future[O] = {
    val promise = Promise[O]()
    queue.put((item, promise))
    promise.future
  }

  private def loop(): Unit =
    while (running || !queue.isEmpty) {
      val first = queue.poll(window, TimeUnit.MILLISECONDS)
      if (first != null) {
        if (running) Thread.sleep(window)
        val batch = new java.util.ArrayList[(I, Promise[O])]()
        batch.add(first)
        queue.drainTo(batch, maxSize - 1)
        send(batch.asScala.toList)
      }
    }

  private def send(batch: List[(I, Promise[O])]): Unit = {
    var attempt = 0
    var done = false
    while (!done) {
      Try(Await.result(execute(batch.map(_._1)), Duration.Inf)) match {
        case Success(results) =>
          batch.zip(results).foreach { case ((_, promise), result) => promise.success(result) }
          done = true
        case Failure(e) if maxRetries.forall(attempt < _) =>
          attempt += 1
          Thread.sleep(window)
        case Failure(e) =>
          batch.foreach(_._2.failure(e))
          done = true
      }
    }
  }
}
