/*
 * Connects a batch workflow driver to a ConnectBlox workspace: it polls for actions to run and
 * sends back task replies and workflow-level commands. A poll runs three blocking transactions in
 * a fixed order. The first initializes processes. The second initializes forall children and
 * returns starting prototypes. The third is the poll itself, extended with generated start rules
 * when prototypes came back. The poll response relations are decoded by name into Action values.
 * Replies go to a ReplyBatcher that is started at construction; it packs each batch into column
 * buffers and sends one offer_inputs transaction per batch. Every request goes through the
 * helper's shared retrying executor.
 */
package com.dalbelix.workflow

import java.util.UUID

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.concurrent._
import scala.concurrent.duration._

import com.google.common.util.concurrent.MoreExecutors
import com.google.protobuf.ByteString

import com.dalbelix.bloxweb.ConnectBloxExecutors._
import com.dalbelix.bloxweb.ConnectBloxUtils
import com.dalbelix.bloxweb.util.NopProfiler
import com.dalbelix.common.logging.SystemDLogger
import com.dalbelix.connect.BloxCommand._
import com.dalbelix.connect.ConnectBlox.Request
import com.dalbelix.connect.ConnectBlox.Transaction
import com.dalbelix.connect._
import com.dalbelix.generator.simple.DatalogBuilder._
import com.dalbelix.generator.simple.StringBuildable.StringBuildableHelper.defaultString
import com.dalbelix.generator.simple.ast.{Clause, Var}
import com.dalbelix.workflow.task.TaskContext

/**
 * Driver-facing contract: poll returns a complete PollResponse to the caller, while send hands
 * back a Future for the delivery of one input.
 */
trait DriverMessenger {
  def poll(): PollResponse
  def send(input: WorkflowInput): Future[Any]
  def collectActiveRoots: Set[Long]
  def shutdown()
}

/**
 * Because the trait is sealed, TaskReply, GlobalTaskAction and StateBasedTaskAction are its only
 * subtypes, and ReplyBatcher.execute matches exactly these three.
 */
sealed trait WorkflowInput
/**
 * pollAsap and paused are true only when their poll_response relation holds exactly one value
 * equal to "true".
 */
sealed case class PollResponse(actions: List[Action],
                               pollAsap: Boolean,
                               paused: Boolean)
/**
 * taskId holds the process id column of the poll_response action relation; arguments,
 * requiredOutputs and optionalOutputs are keyed by that relation's first column and default to
 * empty.
 */
sealed case class Action(taskId: String,
                         workspace: String,
                         description: String,
                         actionName: String,
                         arguments: Map[String, Set[String]],
                         requiredOutputs: Set[String],
                         optionalOutputs: Set[String])
{
  def taskGlobalId: String = TaskContext.computeGlobalId(workspace, taskId)

  /**
   * For example, description "load" and taskId "p1" give 'load' (p1).
   */
  def ref() = s"'$description' ($taskId)"
}

/**
 * With outputs None, only the process_input tuple is sent; with Some, each value of each key adds
 * one process_input_argument tuple under the same tuple id.
 */
sealed case class TaskReply(taskId: String,
                            actionName: String,
                            outputs: Option[Map[String, Set[String]]] = None)
  extends WorkflowInput

/**
 * Each optional field that is set adds one targeting tuple (root_by_workflow_name,
 * root_by_workflow_source_name or root_by_id) under the action's tuple id.
 */
sealed case class GlobalTaskAction(actionName: String,
                                   workflowName: Option[String] = None,
                                   workflowRootId: Option[String] = None,
                                   workflowSourceName: Option[String] = None)
  extends WorkflowInput

/**
 * Unlike GlobalTaskAction, workflowName is mandatory and always sent; each entry of states becomes
 * its own state_based_input tuple.
 */
sealed case class StateBasedTaskAction(actionName: String,
                                       workflowName: String,
                                       workflowRootId: Option[String],
                                       workflowSourceName: Option[String] = None,
                                       states : Set[String])
  extends WorkflowInput

/**
 * Holds the logger and request executor that a messenger uses; maxRetries is passed straight to
 * backoff, and the messenger builds a default instance when none is given.
 */
class ConnectBloxDriverMessengerHelper(maxRetries: Option[Integer] = None) {
  /*
   * Executor that retries failed requests with an incremental backoff,
   * logging and rethrowing failures.
   */
  val logger = SystemDLogger.getLogger("DriverMessenger");
  val connectbloxExecutor =
    throwExceptions(
        logExceptions(
          backoff(1, 32, maxRetries, Some(logger)), logger))
}

/**
 * ConnectBlox implementation.
 */
class ConnectBloxDriverMessenger(workspace: String,
                                 helper: ConnectBloxDriverMessengerHelper =
                                   new ConnectBloxDriverMessengerHelper(),
                                 commitMode: String = "softcommit",
                                 profiler: ProfilerLogger = new ProfilerLogger(new NopProfiler()))
  extends DriverMessenger
{

  /**
   * Started at construction, so send works as soon as the messenger exists; shutdown stops it
   * after the session is closed.
   */
  val batcher = new ReplyBatcher()

  batcher.start()

  /**
   * Kept as a builder, not a built transaction. computeDecoratedPollRequest clones it before
   * adding logic, so the shared prototype stays the same across polls. After fixpoint it returns
   * the six poll_response relations that createActions later looks up by name.
   */
  val pollTransactionPrototype = Transaction.newBuilder
    .setCommitMode(commitMode)
    .setWorkspace(workspace)
    .addCommand(BloxCommand.Command.newBuilder.setExecInactive(
        BloxCommand.ExecInactiveBlock.newBuilder.setBlockName("lb:workflow:io:poll_request")
        .addInput(createInput("agent", "BATCH_DRIVER"))))
    .addCommandAfterFixpoint(BloxCommand.Command.newBuilder.setExecInactive(
        BloxCommand.ExecInactiveBlock.newBuilder.setBlockName("lb:workflow:io:poll_response")
        .addReturnLocal("lb:workflow:io:poll_response:action")
        .addReturnLocal("lb:workflow:io:poll_response:action_required_output")
        .addReturnLocal("lb:workflow:io:poll_response:action_optional_output")
        .addReturnLocal("lb:workflow:io:poll_response:action_argument")
        .addReturnLocal("lb:workflow:io:poll_response:poll_asap")
        .addReturnLocal("lb:workflow:io:poll_response:paused")))

  /**
   * Built once per messenger, GUID included, and reused on every poll.
   */
  val initializeProcessesInactiveBlockMessage = Request.newBuilder
    .setGuid(UUID.randomUUID.toString)
    .setTransaction(Transaction.newBuilder
      .setCommitMode(commitMode)
      .setWorkspace(workspace)
      .addCommand(BloxCommand.Command.newBuilder.setExecInactive(
          BloxCommand.ExecInactiveBlock.newBuilder
              .setBlockName("lb:workflow:io:initialize_processes"))))

  /**
   * Besides initializing forall children, this returns the query_starting_prototypes relation
   * after fixpoint; getPrototypesColumn reads column 0 as a block name prefix and column 1 as a
   * prototype id.
   */
  val initializeForallProcessesInactiveBlockMessage = Request.newBuilder
    .setGuid(UUID.randomUUID.toString)
    .setTransaction(Transaction.newBuilder
      .setCommitMode(commitMode)
      .setWorkspace(workspace)
      .addCommand(BloxCommand.Command.newBuilder.setExecInactive(
          BloxCommand.ExecInactiveBlock.newBuilder.setBlockName("lb:workflow:io:initialize_foralls")))
      .addCommandAfterFixpoint(BloxCommand.Command.newBuilder.setExecInactive(
          BloxCommand.ExecInactiveBlock.newBuilder
              .setBlockName("lb:workflow:io:query_starting_prototypes")
              .addReturnLocal("lb:workflow:io:query_starting_prototypes:prototypes"))))

  /**
   * Read-only transaction whose single returned relation holds the active root ids as strings.
   */
  val collectActiveRootsMessage = Request.newBuilder
    .setGuid(UUID.randomUUID.toString)
    .setTransaction(Transaction.newBuilder
      .setCommitMode(commitMode)
      .setWorkspace(workspace)
      .setReadonly(true)
      .addCommandAfterFixpoint(BloxCommand.Command.newBuilder.setExecInactive(
          BloxCommand.ExecInactiveBlock.newBuilder
              .setBlockName("lb:workflow:io:active_roots")
              .addReturnLocal("lb:workflow:io:active_roots:active_roots"))))

  /**
   * The session is closed before the batcher is stopped.
   */
  override def shutdown() {
    ConnectBloxUtils.closeConnectBloxSession()
    batcher.shutdown()
  }

  /**
   * The order matters: processes are initialized first, then foralls, and only the forall response
   * can tell the poll which prototypes to start; each step blocks until it completes.
   */
  override def poll(): PollResponse = {
    initializeProcesses()
    val prototypes = initializeForalls()

    poll(prototypes)
  }

  /**
   * Blocks with no timeout; the executor's future is converted to a Scala future so the profiler
   * can time it.
   */
  def initializeProcesses(): ConnectBlox.Response = {

      Await.result(
              profiler.profile(
                guavaToScala(helper.connectbloxExecutor.execute(initializeProcessesInactiveBlockMessage)),
                "Initializing processes took"),
              Duration.Inf)
  }

  def initializeForalls(): ConnectBlox.Response = {

    Await.result(
        profiler.profile(
          guavaToScala(helper.connectbloxExecutor.execute(initializeForallProcessesInactiveBlockMessage)),
          "Initializing forall process children took"),
        Duration.Inf)
  }

  /**
   * The same-thread execution context runs createActions on whichever thread completes the
   * request, so no extra pool is needed for the mapping.
   */
  def poll(prototypes: ConnectBlox.Response): PollResponse = {

    implicit val context = ExecutionContext.fromExecutor(MoreExecutors.sameThreadExecutor())

    Await.result(
          profiler.profile(helper.connectbloxExecutor.execute(computeDecoratedPollRequest(prototypes)), "Polling took")
            .map(createActions),
          Duration.Inf)
  }

  /**
    * Adds logic to the poll request to kick off start requested processes.
    */
  protected def computeDecoratedPollRequest(prototypes: ConnectBlox.Response): ConnectBlox.Request.Builder = {

    // None means there is nothing to start, and the plain poll transaction is sent.
    val prototypesColumn = getPrototypesColumn(prototypes)

    // Builds one logic rule per prototype row. For block prefix "blk:" and id "a-b" the rule
    // refers to blk:start_requested_a_b (hyphens become underscores) and pairs it with an insert
    // into lb:workflow:process:enact using the "start" action and the instance's process_proto.
    val txn = prototypesColumn match {
      case Some(prototypes) => {

        val rules = ListBuffer[Clause]()

        val instance = new Var("instance")
        val action = new Var("action")
        val proto_var = new Var("proto")

        prototypes.getColumn(1).getStringColumn.getValuesList.zipWithIndex.foreach { protoIdAndIndex =>
          val protoId = protoIdAndIndex._1
          val blockname = prototypes.getColumn(0).getStringColumn.getValues(protoIdAndIndex._2)

          rules += rule(conList(insert(atom(blockname + "start_requested_" + protoId.replaceAll("-", "_"), instance))),
                        conList(insert(atom("lb:workflow:process:enact", instance, action)),
                                assign(fun("lb:workflow:instance:process_proto", instance), proto_var),
                                refmode("lb:workflow:schema:processId", literal("proto"), stringLiteral(protoId)),
                                refmode("lb:workflow:schema:actionId", action, stringLiteral("start"))))
        }

        // The collected rules are rendered to one logic string and added as an exec command after
        // the inactive poll_request command in the cloned transaction.
        val code = defaultString(list(bufferAsJavaList(rules)))

        pollTransactionPrototype.clone().addCommand(BloxCommand.Command.newBuilder.setExec(
          BloxCommand.ExecBlock.newBuilder.setLogic(ByteString.copyFromUtf8(code))))
      }
      // The unmodified prototype is safe to hand over here because only clones are ever mutated.
      case None => pollTransactionPrototype
    }

    val request = Request.newBuilder
      .setGuid(UUID.randomUUID.toString)
      .setTransaction(txn)

    return request
  }

  /**
   * Returns the whole prototypes relation, not just one column. It is None when the response has
   * no after-fixpoint command or when column 1 (the prototype ids) is empty.
   */
  def getPrototypesColumn(prototypes: ConnectBlox.Response): Option[Relation] = {

    if (prototypes.getTransaction.getCommandAfterFixpointCount == 0)
      None
    else {
      val prototypesRel = prototypes
        .getTransaction
        .getCommandAfterFixpoint(0)
        .getExecInactive
        .getReturnLocal(0)

      val prototypesColumn = prototypesRel.getColumn(1).getStringColumn

      if (prototypesColumn.getValuesCount == 0) None else Some(prototypesRel)
    }
  }

  /**
   * Only enqueues the input; the returned future completes when the batch containing it has been
   * sent, with that batch's response.
   */
  override def send(reply: WorkflowInput): Future[Any] = {

     return batcher.add(reply)
  }

  /**
   * Blocks with no timeout; takes column 0 of the first returned relation and parses each string
   * as a Long, so a non-numeric value throws NumberFormatException and duplicate ids collapse in
   * the Set.
   */
  override def collectActiveRoots(): Set[Long] = {

    implicit val context = ExecutionContext.fromExecutor(MoreExecutors.sameThreadExecutor())

    Await.result(
      profiler.profile(helper.connectbloxExecutor.execute(collectActiveRootsMessage), "Collecting active roots took")
        .map { response =>
            val relation =
              response
                .getTransaction
                .getCommandAfterFixpoint(0)
                .getExecInactive
                .getReturnLocalList.get(0)

            val list = toList(relation)
            list.map(x => x.toLong).toSet
        },
        Duration.Inf)
  }

  /**
   * Decodes the poll response. With no after-fixpoint command it yields no actions and both flags
   * false. Otherwise the action, argument and output relations must all be present, since each
   * lookup ends in .get and throws NoSuchElementException when absent.
   */
  private def createActions(response: ConnectBlox.Response): PollResponse = {

    if (response.getTransaction.getCommandAfterFixpointCount < 1) {
      return new PollResponse(List(), false, false)
    } else {

      val relations = response
        .getTransaction
        .getCommandAfterFixpoint(0)
        .getExecInactive
        .getReturnLocalList
        .toList

      val actions = ListBuffer[Action]()
      val arguments =
        collectIndexedMap(
            relations
              .find(_.getName == "lb:workflow:io:poll_response:action_argument")
              .get)

      val requiredOutputs =
        collectMap(
          relations
            .find(_.getName == "lb:workflow:io:poll_response:action_required_output")
            .get)

      val optionalOutputs =
        collectMap(
          relations
            .find(_.getName == "lb:workflow:io:poll_response:action_optional_output")
            .get)

      val actionRel =
        relations
          .find(_.getName == "lb:workflow:io:poll_response:action")
          .get

      // Each action row is (id, name, processId, description); id is used only to join arguments
      // and outputs, and the strings are interned so repeated names share one instance.
      toQuadruples(actionRel)
        .foreach{ case (id, name, processId, description) =>
          actions += Action(processId.intern(),
                            workspace,
                            description.intern(),
                            name.intern(),
                            arguments.getOrElse(id, Map[String, Set[String]]()),
                            requiredOutputs.getOrElse(id, Set[String]()),
                            optionalOutputs.getOrElse(id, Set[String]()))
        }

      // For example, ["true"] gives true, while ["true", "true"], ["false"] or a missing relation
      // give false.
      val pollAsap =
          relations
            .find(_.getName == "lb:workflow:io:poll_response:poll_asap")
            .exists{ relation =>
              val list = toList(relation)
              (list.size == 1 && list.head == "true")
            }

      val paused =
          relations
            .find(_.getName == "lb:workflow:io:poll_response:paused")
            .exists{ relation =>
              val list = toList(relation)
              (list.size == 1 && list.head == "true")
            }


      return new PollResponse(actions.toList, pollAsap, paused)
    }
  }

  /**
   * Groups column 1 values under column 0 keys. For example, rows (a,x), (a,y), (b,z), (a,x) give
   * a -> {x, y} and b -> {z}; duplicates collapse in the set.
   */
  private def collectMap(relation: Relation): Map[String, Set[String]] = {

    val map = new mutable.HashMap[String, Set[String]]()
    val keys = relation.getColumn(0).getStringColumn.getValuesList
    val values = relation.getColumn(1).getStringColumn.getValuesList

    for(i <- 0 until keys.size){
      val key = keys.get(i).intern()
      val value = values.get(i).intern()

      if (map.contains(key)) {
        map += (key -> (map(key) + value))
      }
      else {
        map += (key -> Set(value))
      }
    }
    return map.toMap
  }

  /**
   * Builds a two-level map from (id, key, value) rows: id -> key -> values. For example, rows
   * (1,f,x), (1,f,y), (1,g,z) give 1 -> {f -> {x, y}, g -> {z}}.
   */
  private def collectIndexedMap(relation: Relation): Map[String, Map[String, Set[String]]] = {

    val map = new mutable.HashMap[String, Map[String, Set[String]]]()
    val ids = relation.getColumn(0).getStringColumn.getValuesList
    val keys = relation.getColumn(1).getStringColumn.getValuesList
    val values = relation.getColumn(2).getStringColumn.getValuesList

    for(i <- 0 until ids.size){
      val id = ids.get(i).intern()
      val key = keys.get(i).intern()
      val value = values.get(i).intern()

      if (map.contains(id)) {
        // innerMap is an immutable Map held in a var, so += rebinds the local only; the write back
        // to map is what stores the update.
        var innerMap = map(id)

        if (innerMap.contains(key)) {
          innerMap += (key -> (innerMap(key) + value))
        }
        else {
          innerMap += (key -> Set(value))
        }

        map += (id -> innerMap)
      }
      else {
        map += (id -> Map(key -> Set(value)))
      }
    }
    return map.toMap
  }

  /**
   * Same grouping as collectIndexedMap, but limited to rows whose id equals the given id, which
   * yields a single key -> values map.
   */
  private def collectArguments(id: String, relation: Relation): Map[String, Set[String]] = {

    val map = new mutable.HashMap[String, Set[String]]()
    val ids = relation.getColumn(0).getStringColumn.getValuesList
    val keys = relation.getColumn(1).getStringColumn.getValuesList
    val values = relation.getColumn(2).getStringColumn.getValuesList

    for(i <- 0 until ids.size if ids.get(i) == id){
      val key = keys.get(i).intern()
      val value = values.get(i).intern()

      if (map.contains(key)) {
        map += (key -> (map(key) + value))
      }
      else {
        map += (key -> Set(value))
      }
    }
    return map.toMap
  }

  /**
   * Builds a one-column, one-row string input binding, used for the poll request's "agent" input.
   */
  private def createInput(name: String, value: String): InputBinding =
  {
     InputBinding.newBuilder()
       .setName(name)
       .setRelation(
          Relation.newBuilder()
            .addColumn(Column.newBuilder.setStringColumn(StringColumn.newBuilder.addValues(value))))
       .build()
  }

  /**
   * Builds a one-row binding whose columns are int64, string and string, taken from the tuple in
   * order.
   */
  private def createInput(name: String, tuple: (Int, String, String)): InputBinding =
  {
     InputBinding.newBuilder()
       .setName(name)
       .setRelation(
          Relation.newBuilder()
            .addColumn(Column.newBuilder.setInt64Column(Int64Column.newBuilder.addValues(tuple._1)))
            .addColumn(Column.newBuilder.setStringColumn(StringColumn.newBuilder.addValues(tuple._2)))
            .addColumn(Column.newBuilder.setStringColumn(StringColumn.newBuilder.addValues(tuple._3))))
       .build()
  }

  private def toList(relation: Relation): List[String] =
  {
    return relation.getColumn(0).getStringColumn().getValuesList().toList
  }

  /**
   * Column 0 fixes the row count, and the other three columns are read at the same index, so all
   * four must be the same length.
   */
  private def toQuadruples(relation: Relation): List[(String, String, String, String)] =
  {
    val list = ListBuffer[(String, String, String, String)]()
    relation.getColumn(0).getStringColumn().getValuesList().zipWithIndex.foreach { case (value, index) =>
      list += ((value,
                relation.getColumn(1).getStringColumn.getValues(index),
                relation.getColumn(2).getStringColumn.getValues(index),
                relation.getColumn(3).getStringColumn.getValues(index)))
    }
    return list.toList
  }

  /**
   * retries defaults to Some(0) and is passed through maxRetries to the Batcher base.
   */
  class ReplyBatcher(var retries: Option[Int] = Some(0)) extends Batcher[WorkflowInput, Any]
  {
     override def maxRetries: Option[Int] = retries

     override def window: Int = 50

     override def maxSize: Int = 10000

     /**
      * Turns a batch into one offer_inputs transaction. Each input's tuple id is its position in
      * the batch, so every row it contributes to any buffer carries that id, and the workspace can
      * join them. For example, the third input gets id 2 in every buffer.
      */
     override def execute(work: Seq[WorkflowInput]): Future[Seq[Any]] =
     {
        val globalInput = new RelationBuffer2[Long, String]("global_input")
        val stateBasedInput = new RelationBuffer3[Long, String, String]("state_based_input")
        val processInput = new RelationBuffer3[Long, String, String]("process_input")
        val processInputArguments = new RelationBuffer3[Long, String, String]("process_input_argument")
        val targetWorkflowRoot = new RelationBuffer2[Long, String]("root_by_id")
        val targetWorkflowName = new RelationBuffer2[Long, String]("root_by_workflow_name")
        val targetWorkflowSourceName = new RelationBuffer2[Long, String]("root_by_workflow_source_name")
        val inactiveBlocks = ListBuffer[String]()

        work.zipWithIndex.foreach(replyAndTupleId =>
        {
           val reply = replyAndTupleId._1
           val tupleId = replyAndTupleId._2

           reply match {
              case action: GlobalTaskAction => {
                 globalInput.add(tupleId, action.actionName);
                 action.workflowName.foreach(targetWorkflowName.add(tupleId,_))
                 action.workflowSourceName.foreach(targetWorkflowSourceName.add(tupleId,_))
                 action.workflowRootId.foreach(targetWorkflowRoot.add(tupleId,_))
              }
              case action: StateBasedTaskAction => {
                 action.states.foreach(state =>
                 {
                    stateBasedInput.add(tupleId, state, action.actionName)

                    // Each FailedRestartable state appends the failed_restartables_impl block, so
                    // a batch with two such states runs it twice, after offer_inputs.
                    if (state == "FailedRestartable")
                       inactiveBlocks += "lb:workflow:control:failed_restartables_impl"
                 })

                 targetWorkflowName.add(tupleId, action.workflowName)

                 action.workflowSourceName.foreach(targetWorkflowSourceName.add(tupleId,_))
                 action.workflowRootId.foreach(targetWorkflowRoot.add(tupleId,_))
              }
              case taskReply: TaskReply => {
                 processInput.add(tupleId, taskReply.taskId, taskReply.actionName)
                 taskReply.outputs.foreach{ outputs =>
                    outputs.foreach{ case (key: String, values: Set[String]) =>
                       values.foreach{ value =>
                          processInputArguments.add(tupleId, key, value)
                       }
                    }
                 }
              }
           }
        })

        // Only non-empty buffers are bound, because toProtobuf reads the head of each column and
        // would fail on an empty one.
        val inputs = ListBuffer[InputBinding]()

        if (!globalInput.isEmpty) inputs.add(globalInput.toProtobuf())
        if (!stateBasedInput.isEmpty) inputs.add(stateBasedInput.toProtobuf())
        if (!processInput.isEmpty) inputs.add(processInput.toProtobuf())
        if (!processInputArguments.isEmpty) inputs.add(processInputArguments.toProtobuf())
        if (!targetWorkflowRoot.isEmpty) inputs.add(targetWorkflowRoot.toProtobuf())
        if (!targetWorkflowName.isEmpty) inputs.add(targetWorkflowName.toProtobuf())
        if (!targetWorkflowSourceName.isEmpty) inputs.add(targetWorkflowSourceName.toProtobuf())

        val request = Request.newBuilder
           .setGuid(UUID.randomUUID.toString)
              .setTransaction(Transaction.newBuilder
           .setCommitMode(commitMode)
           .setWorkspace(workspace)
           .addCommand(BloxCommand.Command.newBuilder.setExecInactive(
                 BloxCommand.ExecInactiveBlock.newBuilder
                    .setBlockName("lb:workflow:io:offer_inputs")
                    .addAllInput(inputs)))
           .addAllCommand(
              inactiveBlocks.map(ConnectBloxUtils.buildExecInactiveBlock(_))))

        // The request is sent asynchronously through the retrying executor, and the profile label
        // includes the batch size.
        val response = profiler.profile(helper.connectbloxExecutor.execute(request), "Replying " + work.length + " task(s) took")

        implicit val context = ExecutionContext.fromExecutor(MoreExecutors.sameThreadExecutor())

        // Every input of the batch is answered with the same response
        response.map(r => Seq.fill(work.size)(r))
     }
  }
}

/**
 * Appends one value to each of the two columns, which keeps them the same length; an Int tuple id
 * is widened to Long by the parameter type.
 */
class RelationBuffer2[X,Y](name: String) extends RelationBuffer(name, 2)
{
   def add(x: X, y: Y) =
   {
      columns(0).add(x)
      columns(1).add(y)
   }
}

class RelationBuffer3[X,Y,Z](name: String) extends RelationBuffer(name, 3)
{
   def add(x: X, y: Y, z: Z) =
   {
      columns(0).add(x)
      columns(1).add(y)
      columns(2).add(z)
   }
}

/**
 * Column-oriented buffer of untyped values, named after the input binding it becomes; isEmpty
 * checks only column 0, so it relies on every add filling all columns.
 */
class RelationBuffer(name: String, size: Int)
{
   val columns = Array.fill(size)(new ListBuffer[Any]())

   def isEmpty(): Boolean = columns(0).isEmpty

   /**
    * Appends the values by position, so passing more values than the buffer has columns throws an
    * index error.
    */
   protected def addTuple(values: Any*)
   {
      values.zipWithIndex.foreach { valueAndIndex =>
         columns(valueAndIndex._2) += valueAndIndex._1
      }
   }

   /**
    * Each column's protobuf type is chosen from its first element: Long becomes int64, String
    * becomes string, and anything else throws UnsupportedOperationException; an empty column fails
    * at head.
    */
   def toProtobuf(): InputBinding =
   {
     val relation = Relation.newBuilder()
     columns.foreach(values => {
        values.head match {
           case x if x.isInstanceOf[Long] =>
              relation.addColumn(Column.newBuilder.setInt64Column(Int64Column.newBuilder.addAllValues(values.asInstanceOf[Seq[java.lang.Long]])))
           case x if x.isInstanceOf[String] =>
              relation.addColumn(Column.newBuilder.setStringColumn(StringColumn.newBuilder.addAllValues(values.asInstanceOf[Seq[String]])))
           case x =>
              throw new UnsupportedOperationException("Unsupported type for " + x)
        }
     })

     InputBinding.newBuilder()
        .setName(name)
        .setRelation(relation)
     .build()
   }
}
