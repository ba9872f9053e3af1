/*
 * Drives workflow tasks for one or more workspaces: it polls each workspace's messenger for
 * actions, turns "start", "do_cancel" and "cleanup" actions into task instances and calls on them,
 * and replies to the workspace with each outcome. schedule first blocks on a startup message to
 * every workspace, then starts the Scheduler, which is built with this driver. Each polled action
 * runs as a future tracked in futures until it completes, and the ConcurrencyController gates when
 * a started task may execute. Task lifecycle events go through fire to NotifierHandler, which
 * dispatches them to a NotificationSystem built from the config's notifier sections. shutdown
 * tears all of this down in a fixed order and runs its body only while the notification system is
 * not done.
 */
package com.dalbelix.workflow

import java.util.concurrent.CompletableFuture
import java.io.{ByteArrayInputStream, StringWriter, PrintWriter}

import scala.concurrent.{
  ExecutionContext, ExecutionContextExecutor, Future, Await}
import scala.concurrent.duration.Duration
import scala.concurrent.forkjoin.ForkJoinPool
import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.{ListBuffer, HashMap}

import com.googlecode.protobuf.format.JsonFormat

import com.dalbelix.bloxweb.config.Config
import com.dalbelix.bloxweb.util.NopProfiler
import com.dalbelix.bloxweb.ConnectBloxExecutors.BackoffRetriesExhaustedException

import com.dalbelix.workflow.task.{
  AbstractTask, AsyncTask, ResponseAction, SyncTask, Task, TaskConfig,
  TaskInput}

import com.dalbelix.common.logging.SystemDLogger
import com.dalbelix.common.logging.Logger

import com.google.common.collect.Maps

class Driver(config: Config,
             messengers: Map[String,DriverMessenger],
             profiler : ProfilerLogger = new ProfilerLogger(new NopProfiler()),
             pollingFrequency: Int = 2,
             terminateAfterNoWork: Option[Long] = None,
             rootId: Option[Long] = None,
             replayer: Option[Replayer] = None)
extends TaskContainer {
  /**
   * Stays None until checkActiveRoots runs during shutdown.
   */
  var activeRoots: Option[Boolean] = None
  val logger: Logger = SystemDLogger.getLogger("Driver")

  /**
   * Every Future block and callback in this class runs on this dedicated ForkJoinPool, because it
   * is the implicit context in scope.
   */
  implicit val context: ExecutionContextExecutor =
    ExecutionContext.fromExecutor(new ForkJoinPool())

  /**
   * Built during construction, so a notifier section that names an unknown event filter makes the
   * Driver constructor throw.
   */
  val notificationSystem = createNotificationSystem(config)
  addHandler(NotifierHandler)

  val scheduler = new Scheduler(this, logger, pollingFrequency)

  /**
   * Holds one idle-poll counter per workspace key, starting at 0. processPollingResponse reads
   * emptyCount(workspace), which assumes the workspace is one of the messengers' keys.
   */
  var emptyCount = new HashMap[String,Long]()
  messengers.keys.map(k => emptyCount.put(k, 0L))

  /**
   * Maps taskGlobalId to the future of the action now being processed for that task. It is
   * concurrent because completion callbacks remove entries from pool threads while polling adds
   * them.
   */
  val futures = Maps.newConcurrentMap[String, CompletableFuture[Any]]()

  val controller: ConcurrencyController = new ConcurrencyController()

  /**
   * startup blocks until every workspace has been sent the startup message, so polling never
   * begins before that.
   */
  def schedule {
    startup

    scheduler.start()
  }

  /**
   * The sends run concurrently, and the "startup" notification goes out before waiting. A failed
   * send makes Await.result throw, so schedule never starts the scheduler.
   */
  def startup = {
    val futures = for ((workspace, messenger) <- messengers) yield {
      messenger.send(GlobalTaskAction("startup"))
    }

    this.notificationSystem.dispatch("startup")

    Await.result(Future.sequence(futures), Duration.Inf)
  }

  /**
   * Each messenger is polled in turn, since poll is synchronous, and one future per workspace is
   * combined. Only retry exhaustion is caught: it shuts the driver down and gives that workspace
   * an already completed future. Any other exception escapes run.
   */
  protected[workflow] def run(): Future[Any] = {
    val futures = for ((workspace, messenger) <- messengers) yield {
      try {
        logger.debug(s"Polling '${workspace}' for work...")
        val res = messenger.poll()

        processPollingResponse(workspace, res)
      } catch {
        case e: BackoffRetriesExhaustedException =>
          logger.info(s"Terminating driver due to ${e.getRetries + 1} failed " +
            "attempts to communicate with lb-server.")
          shutdown()
          Future.successful(Unit)
      }
    }

    Future.sequence(futures)
  }

  protected[workflow] def processPollingResponse(
    workspace: String, response: PollResponse): Future[Any] = {
    // Idle counting happens only when terminateAfterNoWork is set. A poll counts as work if it has
    // actions, asks for pollAsap, is paused, or if any task future is still in flight in any
    // workspace. Example: with value 3 and two workspaces, shutdown happens once both counters
    // reach 3, meaning each workspace saw three consecutive idle polls.
    terminateAfterNoWork match {
      case Some(value) =>
        if (!response.actions.isEmpty || response.pollAsap ||
          response.paused || !futures.isEmpty) {
            emptyCount.update(workspace, 0)
          } else {
            emptyCount.update(workspace, emptyCount(workspace) + 1)
            // Checking shutdownRequested keeps repeated idle polls from logging and calling
            // shutdown again.
            if (!emptyCount.values.exists(_ < value) &&
              !scheduler.shutdownRequested) {
                logger.info(s"Terminating driver due to $value queries without " +
                  "work to do.")
                shutdown()
              }
          }
      case None =>
    }

    if (response.pollAsap)
      scheduler.asap()

    // Driver meta is registered before any action is processed, so the controller knows each
    // task's group by the time doStart asks it for permission.
    if (!response.actions.isEmpty)
      registerWithController(response.actions)

    // The future is stored before the completion callback is attached. andThen returns a future
    // that completes only after the callback has removed the entry, released the controller slot
    // and requested an immediate poll.
    Future.traverse(response.actions){
      action => {
        val future = process(action)
        futures.put(action.taskGlobalId, future)
        future.andThen {
          case _ =>
            futures.remove(action.taskGlobalId)
            controller.complete(action.taskGlobalId)
            scheduler.asap()
        }
      }
    }
  }

  /**
   * synchronized, so concurrent callers run the body one at a time. The order matters: the
   * shutdown notification and the root check need live notifiers and messengers. In-flight futures
   * are cancelled before the messengers stop, and the notification system is shut down last.
   */
  def shutdown() = synchronized {
    if (!notificationSystem.done.get()) {
      this.notificationSystem.dispatch("shutdown")
      checkActiveRoots

      if (scheduler.isAlive) {
        scheduler.shutdown()
      }

      futures.values.map(_.cancel(true))

      messengers.values.foreach(_.shutdown())

      AbstractTask.cleanupState()

      notificationSystem.shutdown()
    }
  }

  /**
   * Sets Some(false) when no messenger reports an active root. With roots present it sets
   * Some(true) if no rootId was given, or otherwise whether rootId is among them. If collecting
   * the roots throws, it assumes roots are active.
   */
  def checkActiveRoots() {
    try {
      val roots = messengers.flatMap{ case (_, m) => m.collectActiveRoots }.toList

      if (roots.isEmpty) {
        activeRoots = Some(false)
      } else {
        rootId match {
          case Some(x) => activeRoots = Some(roots.contains(x))
          case None => activeRoots = Some(true)
        }
      }
    } catch {
      case t: Throwable =>
        activeRoots = Some(true)
    }
  }

  /**
   * Processes a list of actions by extracting and registering the driver
   * metadata on each action.
   */
  protected def registerWithController(actions: List[Action]) {
    // Only "start" actions are considered. The meta parameter must hold exactly one value, which
    // is parsed as JSON into a DriverMeta proto. Missing, multi-valued, invalid or unparseable
    // meta is logged and skipped, and the action itself is still processed. The controller is
    // called once for the whole batch.
    val list: ListBuffer[(String, TaskConfig.DriverMeta)] = new ListBuffer()
    actions.filter(_.actionName == "start").map { action =>
      action.arguments.get(TaskInput.DRIVER_META_PARAM) match {
        case Some(meta) =>
          if (meta.size != 1) {
            logger.warn(s"Task ${action.ref}'s ${TaskInput.DRIVER_META_PARAM} " +
                "does not have a single value so it will be ignored.")
          } else {
            try {
              val builder = TaskConfig.DriverMeta.newBuilder()
              val parser = new JsonFormat()
              parser.merge(
                new ByteArrayInputStream(meta.head.getBytes("UTF-8")),
                builder)
              val proto = builder.build()

              if (isValid(proto)) {
                list += Tuple2(action.taskGlobalId, proto)
              } else {
                logger.warn(s"Task ${action.ref}'s ${TaskInput.DRIVER_META_PARAM} " +
                    "is not valid so it will be ignored.")
              }
            } catch {
              case t: Throwable =>
                logger.warn(s"Task ${action.ref}'s ${TaskInput.DRIVER_META_PARAM} " +
                    s"could not be parsed so it will be ignored: ${t}")
            }
          }
        case None =>
      }
    }

    if (!list.isEmpty)
      controller.register(list)
  }

  /**
   * Returns true if the given driver meta structure is valid.
   */
  protected def isValid(meta: TaskConfig.DriverMeta) : Boolean =
    // Examples: a group with no max is valid, a group with max 3 is valid, a group with max 0 is
    // invalid, and no group is always invalid.
    meta.hasGroup && (!meta.hasMax || meta.getMax > 0)

  protected def process(action: Action): Future[Any] = {
    logger.info(s"Processing request: task ${action.ref}, " +
        s"action '${action.actionName}'")

    // An unknown action name yields a failed future. It is logged below like any other failure and
    // still removed from futures by the polling callback.
    val result = action.actionName match {
        case "start" => start(action)
        case "do_cancel" => cancel(action)
        case "cleanup" => cleanup(action)
        case other => Future.failed(new Exception(
                        s"Driver received invalid action '${other}'"))
    }

    // log the error when any of the handling fails
    result.onFailure { case e =>
      logger.error(s"Error processing request for task ${action.ref}, " +
        s"action '${action.actionName}':\n${e}")
      // The stack trace is rendered to a string so it goes through the logger rather than stderr.
      val writer = new StringWriter()
      e.printStackTrace(new PrintWriter(writer))
      logger.error(writer.toString)
    }

    profiler.profile(result, s"Processing task ${action.ref}, action " +
            s"'${action.actionName}' took")
  }

  def start(action: Action): Future[Any] = {
    // A task already registered under the same global id is cleaned up first, and doStart runs
    // only after that cleanup future succeeds.
    tasks.get(action.taskGlobalId) match {
      case Some(_) => {
        logger.warn(s"Task ${action.ref} was previously executed; it will " +
          "be cleaned up prior to re-execution.")
        cleanup(action).flatMap { _ =>
          doStart(action)
        }
      }
      case None => doStart(action)
    }
  }

  def cancel(action: Action): Future[Any] = {
    // This lookup runs before processPollingResponse stores this cancel's own future under the
    // same id. It therefore sees the prior start's execution, or None.
    val execution = Option(futures.get(action.taskGlobalId))

    tasks.get(action.taskGlobalId) match {
      case Some(task: AsyncTask) => doCancel(task, execution)
      case Some(task) =>
        logger.warn(s"Task ${action.ref} is not cancellable; ignoring " +
          "cancel request.")
        Future.successful(Unit)
      case None => {
        logger.warn(s"Task ${action.ref} was not found for cancel; will " +
          "instantiate.")
        // instantiateTask registers the new instance, so it stays registered after cancelling. If
        // instantiation fails, "fail" is sent to the workspace and the result then fails through
        // raise.
        ImprovedFuture(instantiateTask(action)).flatTransform[Any](
          task => task match {
          case asyncTask: AsyncTask => doCancel(asyncTask, execution)
          case task => {
            logger.warn(s"Task ${action.ref} is not cancellable; ignoring " +
              "cancel request.")
            Future.successful(Unit)
          }
        },
        {
          case t: Throwable => {
            respond(action.taskId, action.workspace, "fail").flatMap { _ =>
              raise("Error instantiating task", t, action)
            }
          }
        })
      }
    }
  }

  /**
   * The outer Future yields an inner future, and flatMap(identity) flattens it. For an AsyncTask,
   * PostCleanUp and deregistration run after cleanup() completes whether it succeeds or fails, and
   * the result keeps cleanup's outcome. Other tasks stay registered.
   */
  def cleanup(action: Action): Future[Any] = Future {
    tasks.get(action.taskGlobalId) match {
      case Some(task: AsyncTask) => {
        task.cleanup().andThen { case _ =>
          fire(PostCleanUp(task))
          deregisterTask(action.taskGlobalId)
        }
      }
      case Some(task) => {
        logger.warn(s"Task ${action.ref} is not cancellable; ignoring " +
          "cancel request.")
        Future.successful(Unit)
      }
      case None => {
        logger.warn(s"Task ${action.ref} was not found for cleanup.")
        Future.successful(Unit)
      }
    }
  }.flatMap(identity)

  /**
   * PreStart, start and PostStart run synchronously. Anything they throw fires PostStart with the
   * error, replies "fail" and fails the future. Execution waits for controller permission. An
   * AsyncTask is acked before it executes and stays registered until cleanup, while a SyncTask is
   * deregistered once execution finishes.
   */
  def doStart(action: Action): Future[Any] = {
      ImprovedFuture(instantiateTask(action)).flatTransform[Any](
        task => {
          try {
            fire(PreStart(task))
            task.start()
            fire(PostStart(task, None))

            controller.getPermission(action.taskGlobalId).flatMap(_ => task match {
              case asyncTask: AsyncTask => {
                respond(action.taskId, action.workspace, "ack").flatMap(
                  _ => doExecute(task))
              }
              case syncTask: SyncTask => {
                val future = doExecute(task)
                future andThen {
                  case _ => deregisterTask(task)
                }
              }
            })
          } catch {
            case t: Throwable => {
              fire(PostStart(task, Some(t)))
              respond(action.taskId, action.workspace, "fail").flatMap { _ =>
                raise("Error starting task", t, action)
              }
            }
          }
        },
        {
          case t: Throwable => {
            respond(action.taskId, action.workspace, "fail").flatMap { _ =>
              raise("Error instantiating task", t, action)
            }
          }
        })
  }

  /**
   * A synchronous throw from execute() is handled the same way as a failed result future. On
   * success, the ResponseAction is passed to respond, and that reply's future becomes the result.
   */
  def doExecute(task: Task): Future[Any] = {
    logger.info(s"Executing task ${task.ref}")
    try {
      val res = profiler.profile(task.execute(),
        s"Execution for task '${task.id}' took")

      ImprovedFuture(res).flatTransform[Any](
        r => {
          fire(PostExecute(task, Some(r), None))
          respond(task, r)
        },
        {
          case t: Throwable => {
            fire(PostExecute(task, None, Some(t)))
            respond(task, "fail").flatMap { _ =>
              raise("Error executing task", t, task)
            }
          }
        })
    } catch {
      case t: Throwable => {
        fire(PostExecute(task, None, Some(t)))
        respond(task, "fail").flatMap { _ =>
          raise("Error executing task", t, task)
        }
      }
    }
  }

  /**
   * The in-flight execution, if any, is handed to the task's cancel. PostCancel fires on every
   * path, and the reply is "cancel_success" or "fail".
   */
  def doCancel(
    task: AsyncTask,
    execution: Option[CompletableFuture[Any]]):
      Future[Any] = {
    logger.info(s"Cancelling task ${task.ref}")
    try {
      val res = profiler.profile(task.cancel(execution),
        s"Cancelling for task ${task.ref} took")
      ImprovedFuture(res).flatTransform[Any](
        _ => {
          fire(PostCancel(task))
          respond(task, "cancel_success")
        },
        {
          case t: Throwable => {
            fire(PostCancel(task))
            respond(task, "fail").flatMap { _ =>
              raise("Error cancelling task",
                t, task)
            }
          }
        })
    } catch {
      case t: Throwable => {
        fire(PostCancel(task))
        respond(task, "fail").flatMap { _ =>
          raise("Error cancelling task",
            t, task)
        }
      }
    }
  }

  /**
   * raise always throws. Inside flatMap this turns the surrounding future into a failed one after
   * the "fail" reply has been sent.
   */
  def raise(text: String, t: Throwable, action: Action) : Nothing =
    raise(text, t, action.ref)

  def raise(text: String, t: Throwable, task: Task) : Nothing =
    raise(text, t, task.ref)

  def raise(text: String, t: Throwable, ref: String) : Nothing = {
    // Example: text "Error starting task", ref "r1" and an IllegalStateException with a null
    // message give "Error starting task r1 :\njava.lang.IllegalStateException: ", with the
    // original throwable kept as the cause.
    val message = if (t.getMessage() == null) "" else t.getMessage()
    throw new Exception(text+" "+ref+
      " :\n"+t.getClass().getName()+": "+message, t)
  }

  /**
   * The lookup runs on the pool, and an unregistered id gives a failed future rather than a throw.
   */
  def findTask(action: Action): Future[Task] = Future {
    tasks.get(action.taskGlobalId) match {
      case None => throw new Exception(s"Task ${action.ref} was not found.")
      case Some(task) => task
    }
  }

  /**
   * Needs exactly one implementation class name. With a replayer the instance comes from it, and
   * otherwise from the class's no-argument constructor. setup runs before registerTask, so
   * registered tasks are already set up. Any failure yields a failed future.
   */
  protected def instantiateTask(action: Action) : Future[Task] = Future {
    if (!action.arguments.contains(TaskInput.TASK_IMPLEMENTATION_CLASS_PARAM))
      throw new Exception("Arguments must have a " +
        s"'${TaskInput.TASK_IMPLEMENTATION_CLASS_PARAM}' key.")

    if (action.arguments(TaskInput.TASK_IMPLEMENTATION_CLASS_PARAM).size!=1)
      throw new Exception("Arguments with 'class' key must have a " +
      "single value.")

    val className =
      action.arguments(TaskInput.TASK_IMPLEMENTATION_CLASS_PARAM).head

    val task = replayer match {
      case None => {
        logger.debug(s"Instantiating class '$className' (${action.taskId})")
        Class.forName(className).newInstance.asInstanceOf[Task]
      }
      case Some(r) => {
        logger.debug(s"Replaying class '$className' (${action.taskId})")
        r.instantiateTask(className, action)
      }
    }

    task.setup(
      action.taskId,
      action.workspace,
      action.description,
      this,
      action.arguments,
      action.requiredOutputs,
      action.optionalOutputs)

    registerTask(task)

    task
  }

  /**
   * Map apply on messengers throws synchronously if the task's workspace has no messenger.
   */
  def respond(task: Task, actionName: String) : Future[Any] = {
    messengers(task.workspace).send(TaskReply(task.id, actionName))
  }

  def respond(taskId: String,
              workspace: String,
              actionName: String) : Future[Any] = {
    messengers(workspace).send(TaskReply(taskId, actionName))
  }

  /**
   * Replies with the name alone when there are no outputs. Otherwise each output becomes a Scala
   * set, and warnings are logged only for "success". Example: required {a,b}, optional {c}, output
   * {a,d} warns that d is unexpected and that b is missing, yet still sends a and d.
   */
  def respond(task: Task, response: ResponseAction): Future[Any] = {
    if (response.output.isEmpty) {
      messengers(task.workspace).send(TaskReply(task.id, response.name))
    } else {
      val outputs = new mutable.HashMap[String,Set[String]]()
      val success = response.name == "success"

      val required = new mutable.HashSet[String]
      required ++= task.requiredOutputs

      for (entry <- response.output.entrySet) {
        val key = entry.getKey
        required -= key

        if (success &&
            !task.requiredOutputs.contains(key) &&
            !task.optionalOutputs.contains(key)) {
          logger.warn(s"Task implementation for ${task.ref} returned an " +
            s"unexpected output parameter '$key'.")
        }

        outputs += key -> entry.getValue.toSet
      }

      if (success) {
        for (miss <- required) {
          logger.warn(s"Task implementation for ${task.ref} did not return " +
            s"required output parameter '$miss'.")
        }
      }

      messengers(task.workspace).send(TaskReply(task.id,
        response.name,
        Some(outputs.toMap)))
    }
  }

  def createNotificationSystem(config: Config): NotificationSystem = {
    // Filters are keyed by the part of the section name after ':'.
    val filters = config.getSectionsByPrefix("event-filter").map {
      sec =>
      val name = sec.getSectionPostfixName(':')
      name -> new EventFilter(name, sec)
    }.toMap

    val notifiers = new mutable.HashMap[EventFilter, ListBuffer[Notifier]]
    val notifiersByName = new mutable.HashMap[String, Notifier]
    // Each notifier must name an existing filter, or construction throws. Its class is
    // instantiated reflectively, named, initialised from its section, grouped under its filter and
    // indexed by name, where a later duplicate name replaces an earlier one in the index.
    for (sec <- config.getSectionsByPrefix("notifier")) {
      val filterName = sec.getStringError("event-filter")
      filters.get(filterName) match {
        case Some(filter) => {
          if (notifiers.get(filter).isEmpty) {
            notifiers(filter) = new ListBuffer[Notifier]
          }
          notifiers.get(filter) match {
            case Some(list) => {
              val notifier = Class.forName(sec.getStringError("classname"))
                .newInstance.asInstanceOf[Notifier]
              notifier.name = sec.getSectionPostfixName(':')
              notifier.init(sec)
              list += notifier
              notifiersByName(notifier.name) = notifier
            }
            case None =>
          }
        }
        case None =>
          throw new Exception("Filter does not exist in configuration file " +
            s"'${filterName}'")
      }
    }

    if (!notifiers.isEmpty)
      logger.info("Notification system created with: " +
        notifiers.map(e =>
          e._1.name+" => ["+e._2.map(_.name).mkString(",")+"]").mkString(", "))

    // Each filter's notifier list is wrapped in one NotifierBatcher.
    new NotificationSystem(
      notifiers.map(e => (e._1,
          new NotifierBatcher(e._2))).toMap,
        notifiersByName.toMap)
  }

  /**
   * Maps task events to notification names: "start", "start_error", the response name or
   * "success", "fail" and "cancel". Cleanup sends nothing.
   */
  object NotifierHandler extends TaskEventHandler {

    def apply(event: TaskEvent): Unit = {
      event match {
        case PreStart(task) => {
          notificationSystem.dispatch("start", createTaskMessage(task))
        }
        case PostStart(task, error) => {
          error match {
            case None =>
            case Some(err) =>
              notificationSystem.dispatch("start_error", err.getMessage,
                createTaskMessage(task))
          }
        }
        case PostExecute(task, response, error) => {
          error match {
            case None =>
              response match {
                case Some(r) =>
                  notificationSystem.dispatch(r.name, createTaskMessage(task))
                case None =>
                  notificationSystem.dispatch("success",
                    createTaskMessage(task))
              }
            case Some(err) =>
              notificationSystem.dispatch("fail",
                err.getMessage, createTaskMessage(task))
          }
        }
        case PostCleanUp(task) => // no notification
        case PostCancel(task) => {
          notificationSystem.dispatch("cancel", createTaskMessage(task))
        }
      }
    }

    /**
     * Returns the builder unbuilt, and it carries the task's id, workspace, class name and
     * description.
     */
    def createTaskMessage(t: Task) =
      TaskConfig.TaskEvent.newBuilder()
        .setTaskId(t.id)
        .setWorkspace(t.workspace)
        .setTaskType(t.className)
        .setDescription(t.description)
  }
}
