/*
 * Fans workflow events out to configured notification endpoints. NotificationSystem pairs each
 * EventFilter with a NotifierBatcher. dispatch builds an Event, tests it against every filter and
 * adds it to the batcher of each filter that matches. The batcher wraps its queued events into one
 * Events message and passes it to each of its Notifier instances. FileNotifier appends the message
 * as protobuf text to a file, and SNSNotifier publishes it as JSON to an SNS topic. Each
 * notifier's init must run before notify or shutdown, because both use fields that init sets.
 */
package com.dalbelix.workflow

import java.io.BufferedOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.Optional
import java.util.regex.Pattern

import com.google.common.util.concurrent.MoreExecutors
import com.google.protobuf.TextFormat
import com.googlecode.protobuf.format.JsonFormat
import com.dalbelix.bloxweb.client.ClientConfigUtils
import com.dalbelix.bloxweb.config._
import com.dalbelix.workflow.task.TaskConfig

import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.PublishRequest

import scala.collection.JavaConversions._
import scala.concurrent.Future
import scala.concurrent.ExecutionContext

import TaskConfig._

/**
 * Maintains a number of 'notifiers' which are loaded from the
 * configuration. When the notification system is triggered via the
 * dispatch method, then all notifiers which are listening to the given
 * event will be sent the event via their notify method.
 */
class NotificationSystem(
  val notifiers : Map[EventFilter, NotifierBatcher],
  val notifiersByName : Map[String, Notifier]) {

  /**
   * Guards shutdown so that only the first call reaches the batchers.
   */
  val done = new java.util.concurrent.atomic.AtomicBoolean(false)

  // Batchers are started as soon as the system is constructed, so no separate start call is needed
  // before dispatch.
  notifiers.values.map(_.start)

  /**
   * compareAndSet flips false to true exactly once, so a repeated or concurrent shutdown returns
   * without shutting the batchers down a second time.
   */
  def shutdown() = if (done.compareAndSet(false, true))
    notifiers.values.map(_.shutdown)

  /** Triggers an event to be sent to all listening notifiers. */
  def dispatch(event : Event) = {
    // Filters are matched independently, so one event can be queued on several batchers, or on
    // none when no filter matches.
    notifiers
    .filterKeys(e => { e.matches(event) })
    .values
    .map(b => b.add(event))
  }

  def dispatch(event : String) : Iterable[Future[Any]] =
    dispatch(
      Event.newBuilder
      .setEvent(event)
      .build())

  def dispatch(event : String, details : String) : Iterable[Future[Any]] =
    dispatch(
      Event.newBuilder
      .setEvent(event)
      .setDetails(details)
      .build())

  def dispatch(event : String, task : TaskConfig.TaskEvent.Builder)
        : Iterable[Future[Any]] =
    dispatch(
      Event.newBuilder
      .setEvent(event)
      .setTask(task.build())
      .build())

  def dispatch(
    event : String,
    details : String,
    task : TaskConfig.TaskEvent.Builder)
  : Iterable[Future[Any]] = {
    // A null details string is replaced with a fixed message before it reaches the builder,
    // because protobuf setters reject null strings.
    val msg = Optional.ofNullable(details).orElse("no details provided")
    dispatch(
      Event.newBuilder
      .setEvent(event)
      .setDetails(msg)
      .setTask(task.build())
      .build())
  }

}

/**
 * A notifier is an endpoint that is registered to receive notifications.
 */
trait Notifier {
  def notify(events : Events) : Future[Any]
  def init(config : ConfigMap) : Any
  def shutdown() : Future[Any]
  /**
   * Left empty by the trait and assigned from outside.
   */
  var name = ""

  /**
   * Converts the Scala Future to a CompletableFuture through an implicit conversion in scope.
   */
  def notifyFromJava(events : Events) : CompletableFuture[Any] =
    notify(events)
}

/**
 * Decides whether a notification event matches the filter configured
 * for a group of notifiers.
 */
class EventFilter(
  val name : String,
  val config : ConfigMap)
{
  /**
   * A missing key defaults to ".*", so an unconfigured field accepts every value.
   */
  def createPattern(key : String) =
    Pattern.compile(config.getString(key, ".*"))

  // filter configuration
  val driverEvents = createPattern("driver_events")
  val taskEvents = createPattern("task_events")
  val taskClasses = createPattern("task_classes")
  val workflowEvents = createPattern("workflow_events")
  val workflowNames = createPattern("workflow_names")

  /**
   * The event kind is chosen by precedence: task, then workflow, then driver. Matching uses
   * full-string `matches`, so with task_events "fail" the event "failed" is rejected, but "fail.*"
   * accepts it.
   */
  def matches(event : Event) : Boolean = {
    if (event.hasTask) {
      taskClasses.matcher(event.getTask.getTaskType).matches &&
      taskEvents.matcher(event.getEvent).matches
    } else if (event.hasWorkflow) {
      workflowNames.matcher(event.getWorkflow.getWorkflowName).matches &&
      workflowEvents.matcher(event.getEvent).matches
    } else {
      driverEvents.matcher(event.getEvent).matches
    }
  }
}

/**
 * Implementation of Batcher that dispatches to a list of notifiers.
 */
class NotifierBatcher(
  val notifiers : Seq[Notifier]
) extends Batcher[Event, Any] {

  override def execute(work : Seq[Event]) : Future[Seq[Any]] = {
    implicit val context =
      // The same-thread executor runs the result mapping on whichever thread completes the
      // combined future, without scheduling a separate task.
      ExecutionContext.fromExecutor(MoreExecutors.sameThreadExecutor)

    val events =
      Events
      .newBuilder
      .addAllEvent(work)
      .build

    val responses = notifiers.map(_.notify(events))

    // The combined future fails if any notifier's future fails.
    val result = Future.sequence(responses)

    // every batched event gets the first notifier's response
    result.map(r => Seq.fill(work.size)(r(0)))
  }
}

/** Writes all notification events to the configured file */
class FileNotifier extends Notifier {
  /**
   * Stays null until init runs.
   */
  var file : OutputStream = null
  override def init(config : ConfigMap) : Any = {
    val filename = Paths.get(config.getStringError("filename"))
    file =
      // CREATE plus APPEND keeps earlier contents across restarts and creates the file on first
      // use.
      new BufferedOutputStream(
        Files.newOutputStream(
          filename,
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND))
  }

  override def shutdown() : Future[Any] = {
    try {
      file.close()
    } catch {
      // Errors come back as a failed Future instead of being thrown to the caller.
      case e : Exception => return Future.failed(e)
    }
    Future.successful(this)
  }

  override def notify(events: Events) : Future[Any] = {
    try {
      file.write(TextFormat.printToString(events).getBytes("UTF-8"))
      // The buffer is flushed after each batch, so every batch reaches the file before the Future
      // is returned.
      file.flush
    } catch {
      case e : Exception => return Future.failed(e)
    }
    Future.successful(this)
  }
}

class SNSNotifier extends Notifier {
  val format = new JsonFormat
  /**
   * Publishing runs on this pool, so notify returns without waiting for SNS.
   */
  val executor = Executors.newCachedThreadPool
  implicit val context = ExecutionContext.fromExecutor(executor)
  var client : AmazonSNSClient = null
  var topic : String = null

  override def init(config : ConfigMap) : Any = {
    topic = config.getStringError("topic")
    client = new AmazonSNSClient(ClientConfigUtils.getAWSCredentials(config))
    // The region is fixed in code and is not read from config.
    client.setRegion(Region.getRegion(Regions.US_EAST_1))
  }

  override def shutdown() : Future[Any] = {
    try {
      client.shutdown()
      // The client is shut down before the executor; if the client throws, the executor shutdown
      // is skipped.
      executor.shutdown()
    } catch {
      case e : Exception => return Future.failed(e)
    }
    Future.successful(this)
  }

  override def notify(events: Events) : Future[Any] = {
    Future {
      // The whole Events batch goes out as one JSON message to the topic set in init.
      val request = new PublishRequest(topic, format.printToString(events))
      client.publish(request)
    }
  }
}
