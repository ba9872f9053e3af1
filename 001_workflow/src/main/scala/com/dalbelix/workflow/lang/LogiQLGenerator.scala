/*
 * Translates an instantiated workflow process tree into LogiQL. The execute-block generators fill
 * a TableFactory with schema rows describing processes, states, actions, transitions and static
 * variable bindings, and the active-block generators emit rules that initialise process data.
 * Callers must run initialize first: it builds the instance tree, resets the shared collections
 * and registers every process into tasks and processByScope. All generated facts and rules refer
 * to processes and states through the random ids kept in uuids, so ids stay consistent across
 * blocks until the next initialize. generateData fills localVariableBinding, and
 * generateActiveBlockDeclarations reads it, so generateActiveBlock runs them in that order.
 */
package com.dalbelix.workflow.lang

import com.google.common.collect.ImmutableList
import com.dalbelix.generator.simple.ast.Block.BlockType
import com.dalbelix.generator.simple.ast.{BinaryOp, Block, BlockSection, Clause, ClauseList, ConList, Expr, Var}
import scala.collection.JavaConversions._
import com.dalbelix.generator.simple._
import java.util.UUID
import java.nio.file.{Path, Paths, Files}

/**
 * The factory collects the tables and rows that the generate methods fill. Both execute-block
 * generators replace it before walking the tree, so rows from an earlier walk do not reach the new
 * block.
 */
class LogiQLGenerator(var factory:TableFactory = new CSVTableFactory(None,"")) {

  // namespaces
  val Ns = "lb:workflow:schema"
  /**
   * Ns prefixes schema predicates that describe the workflow's static structure. Ni prefixes
   * runtime instance predicates such as process_uid, process_proto and the variable bindings. Np
   * prefixes process pulse predicates such as initialized.
   */
  val Ni = "lb:workflow:instance"
  val Np = "lb:workflow:process"
  val Nt = "lb:workflow:task"

  import DatalogBuilder._

  /**
   * Builds the Instance tree from the AST and keeps the state machines that generateRoot emits.
   * Its generateId gives fresh variable names for string templates; initialize cleans it before
   * each new workflow.
   */
  val instantiator = new WorkflowInstantiator()
  /**
   * These fields stay null until initialize assigns them, so every generate or write method that
   * touches them needs initialize to have run first.
   */
  var mainProcess : Instance.Process = null
  var workflowName : String = null
  /**
   * Maps each generated object (process, state) to the random id that getUniqueId assigns to it
   * the first time it is asked for.
   */
  var uuids : scala.collection.mutable.Map[AnyRef,String] = null
  /**
   * Filled by register. generateActiveBlockDeclarations declares one start_requested pulse
   * predicate for each task here.
   */
  var tasks : scala.collection.mutable.Set[Instance.Task] = null
  /**
   * Maps a variable scope to the process that declares variables in it. For a ForAll parameter the
   * scope maps to the ForAll itself; lookupVariableHost redirects that to the ForAll body.
   */
  var processByScope : scala.collection.mutable.Map[String,Instance.Process] = null
  var actionIds : scala.collection.mutable.Set[String] = null
  /**
   * Processes that need a local_variable_binding predicate. generateDynamicDataBinding and
   * generateStringTemplateValues add to it while data rules are built, and the declarations read
   * it afterwards.
   */
  var localVariableBinding : scala.collection.mutable.Set[Instance.Process] = null
  /**
   * Set once the shared internal sync action row has been emitted, so only the first synchronizer
   * generated by this object emits that row.
   */
  var hasSynchronizer : Boolean = false

  /**
   * findMainWorkflow returns Left on error, and that error is thrown as is. Otherwise the main
   * workflow is instantiated, the collections are replaced with empty ones, and the tree is
   * registered. Ids from any earlier workflow are dropped with the old uuids map.
   */
  def initialize(system:AST.WorkflowSystem, name:String) = {
    instantiator.cleanup()
    mainProcess = system.findMainWorkflow() match {
      case Left(error) => throw error
      case Right(main) => instantiator.instance(main)
    }
    workflowName = name
    uuids = scala.collection.mutable.Map()
    tasks = scala.collection.mutable.HashSet()
    processByScope = scala.collection.mutable.Map()
    actionIds = scala.collection.mutable.HashSet()
    localVariableBinding = scala.collection.mutable.HashSet()
    register(mainProcess)

    mainProcess
  }

  /**
   * Walks the process tree depth first. Each process first records itself as host of the scopes of
   * its own variable declarations, and then its children are visited. A child that declares the
   * same scope overwrites its parent's entry. Any process subtype not listed here raises a
   * MatchError.
   */
  def register(process:Instance.Process) : Unit = {
    process.vardecls.map(decl => processByScope(decl.scope) = process)
    process match {
      case x : Instance.Task => tasks += x
      case x : Instance.Synchronizer =>
      case x : Instance.Seq => x.processes.map(register)
      case x : Instance.Parallel => x.processes.map(register)
      case x : Instance.ForAll => {
        // register the forall variable
        processByScope(x.param.decl.scope) = x
        register(x.process)
      }
      case x : Instance.Restartable => {
        register(x.body)
        x.cleanup.foreach(register)
      }
    }
  }

  /** Write the given block to the specified directory. If no directory is given,
      then write to standard out. */
  def write(block:Block, outdir:Option[Path]) : Unit = {

    // An empty block produces no output at all: nothing is printed and no file is created.
    if (block.isEmpty()) {
      return
    }

    write(StringBuildable.StringBuildableHelper.defaultString(block), block.name, outdir)
  }

  /**
   * With no directory the text goes to standard out. Otherwise it goes to
   * <outdir>/<blockname>.logic as UTF-8; for example, blockname "wf_active" gives wf_active.logic.
   * Files.write with no options creates the file or truncates an existing one.
   */
  def write(block:String, blockname:String, outdir:Option[Path]) : Unit = {
    if (outdir.isEmpty) {
      System.out.print(block)
    } else {
      val path = outdir.get.resolve(blockname + ".logic")
      Files.write(path, block.getBytes("UTF-8"))
    }
  }

  /**
   * Without a directory the CSV files go to the current working directory.
   */
  def writeCSVs(outdir:Option[Path]) : Unit = {
    val path = outdir.getOrElse(Paths.get("."))
    factory.writeCSVs(path)
  }

  /**
   * hybrid selects a CSV factory rooted at the module directory, where facts are bulk-loaded, and
   * otherwise a factory that renders every row as a rule. generateRoot then fills the factory, and
   * its clauses are followed by the block-prefix rule. For moduleName "m" and blockName "b" the
   * prefix stored is "m:b_data:". With inactive set the block is INACTIVE rather than EXECUTE.
   */
  def generateExecuteBlock(
    moduleName:String, blockName:String, inactive:Boolean=false, hybrid:Boolean) : Block = {
    factory = if (hybrid)
      new CSVTableFactory(Some(Paths.get(moduleName)), workflowName)
    else
      new RuleTableFactory()
    generateRoot(mainProcess)
    block(
      blockName,
      if (inactive)
        BlockType.INACTIVE
      else
        BlockType.EXECUTE,
      Array[String](),
      Array[String](),
      ImmutableList.of[BlockSection](clauses(factory.getClauses.append(
        generateWorkflowBlockPrefix(
          s"${moduleName}:${blockName}_data:")))))
  }

  /**
   * Builds a single rule whose body binds root to the process whose workflow_root entry is the
   * main process id. Its head sets workflow_block_prefix for that root to the given name.
   */
  def generateWorkflowBlockPrefix(name:String) = {
    val root = new Var("root")
    list(
      rule(
        conList(
          insert(assign(
            fun(s"${Ns}:workflow_block_prefix", root),
            stringLiteral(name)))),
        conList(
          insert(assign(
            fun(s"${Ns}:workflow_root", stringLiteral(getUniqueId(mainProcess))),
            root)))))
  }

  /**
   * Same walk as generateExecuteBlock, but the CSV factory has no directory, the prefix is empty
   * and the result is returned as text rather than as a Block.
   */
  def generateLegacyExecuteBlock(hybrid:Boolean) : String = {
    factory = if (hybrid)
      new CSVTableFactory(None, workflowName)
    else
      new RuleTableFactory()
    generateRoot(mainProcess)
    StringBuildable.StringBuildableHelper.defaultString(
      factory.getClauses.append(generateWorkflowBlockPrefix("")))
  }

  def generateActiveBlock(blockname:String) : Block = {
    val data = generateData(mainProcess)
    val decl = generateActiveBlockDeclarations()
    val sections = collection.mutable.ListBuffer[BlockSection](
      `sealed`(decl._1),
      clauses(decl._2))
    // do not add data clauses if empty
    if (!data.getClauses.isEmpty) {
      sections += clauses(data)
    }
    block(blockname,
      BlockType.ACTIVE,
      Array[String](),
      Array[String](),
      ImmutableList.copyOf[BlockSection](asJavaCollection(sections.toIterable)))
  }

  def generateLegacyActiveBlock() : String = {
    val data = generateData(mainProcess)
    val decl = generateActiveBlockDeclarations()
    StringBuildable.StringBuildableHelper.defaultString(
      decl._1.append(decl._2).append(data))
  }

  def generateActiveBlockDeclarations() : (ClauseList, ClauseList) = {

    val decl = new scala.collection.mutable.ListBuffer[Clause]()
    val clauses = new scala.collection.mutable.ListBuffer[Clause]()

    val instanceVar = new Var("instance")

    decl += comment("pulse predicates to flag when a task with a certain prototype is starting")
    tasks.map(p => {
      val predicate = getStartRequestedPredicate(p)
      decl += constraint(atom(predicate, instanceVar))
        .implies(atom(s"${Ni}:process", instanceVar))
      clauses += pulsePredicate(predicate)
    })

    // The comment and the binding declarations appear only when some data rule actually used a
    // local binding.
    if (localVariableBinding.size > 0) {
      decl += comment("local storage of variable bindings that are used in string templates")

      val varnameVar = new Var("varname")
      val valueVar = new Var("value")

      localVariableBinding.map(p => {
        val predicate = getLocalVariableBindingPredicate(p)
        decl += constraint(assign(fun(predicate, instanceVar, varnameVar), valueVar))
          .implies(atom(s"${Ni}:process", instanceVar),
            atom("string", varnameVar),
            atom("string", valueVar))
        clauses += pulsePredicate(predicate)
      })
    }

    // add pragmas
    clauses += pragma("lang:compiler:error:BULK_IMPORT",
                      "",
                      "false")
    clauses += pragma("lang:compiler:warning:BULK_IMPORT",
                      "",
                      "false")
    clauses += pragma("lang:compiler:error:NO_DECLARATION",
                      "",
                      "true")
    clauses += pragma("lang:compiler:error:VARIABLE_SOLITARY",
                      "",
                      "true")
    clauses += pragma("lang:compiler:error:DELTA_UNGUARDED",
                      "",
                      "true")
    clauses += pragma("lang:compiler:error:REFMODE_CONVERT",
                      "",
                      "true")

    (list(bufferAsJavaList(decl)),
     list(bufferAsJavaList(clauses)))
  }

  /**
   * The root row names the workflow and keys the root process by its id; it also carries an
   * anti-fact for workflow_root. The End and Aborted states and the restart, pause and resume
   * console actions are emitted next. After that come the process tree and every state machine the
   * instantiator holds.
   */
  protected def generateRoot(process:Instance.Process) : Unit = {
    val rootTable = factory.get("rootTable")
    val rootRow = rootTable.createRow()
    rootRow.insertScalarFact(
      s"${Ns}:workflow_name",
      stringLiteral(getUniqueId(process)),
      stringLiteral(workflowName))
    rootRow.insertAntiFact(
      s"${Ns}:workflow_root",
      stringLiteral(getUniqueId(process)))
    rootRow.insertKey(
      s"${Ns}:processId",
      stringLiteral(getUniqueId(process)),
      factory.get("rootTable").varname)
    rootTable.addRow(rootRow)

    // These two states are shared by every machine, so they are created once here. generateMachine
    // only creates Choice states.
    generateStateCreateRows(Instance.End)
    generateStateCreateRows(Instance.Aborted)

    // Emitting the console actions here records their ids in actionIds, so a machine action with
    // the same id produces no second row.
    generateActionRows(Instance.Console("restart", input=false))
    generateActionRows(Instance.Console("pause", input=false))
    generateActionRows(Instance.Console("resume", input=false))

    generate(process)

    for (m <- instantiator.machines.values) {
      generateMachine(m)
    }
  }

  /**
   * Each process writes its own rows before its children are visited, and Seq and Parallel
   * children are visited in list order. Every process, whatever its kind, then gets one
   * process_vardecl row per declared variable and one workflow_start_vardecl row per start
   * parameter.
   */
  protected def generate(process:Instance.Process) : Unit = {
    process match {
      case x : Instance.Task => generateTask(x)
      case x : Instance.Synchronizer => generateSynchronizer(x)
      case x : Instance.Seq => {
        generateSequential(x)
        for (p <- x.processes) {
          generate(p)
        }
      }
      case x : Instance.Parallel => {
        generateParallel(x)
        for (p <- x.processes) {
          generate(p)
        }
      }
      case x : Instance.ForAll => {
        generateForAll(x)
        generate(x.process)
      }
      case x : Instance.Restartable => {
        generateRestartable(x)
        generate(x.body)
        x.cleanup match {
          case Some(p) => generate(p)
          case None => noop()
        }
      }
    }

    // Each row finds the process by its id and relates it to the variable's qualified name.
    val table = factory.get("processVardecls")
    for (vardecl <- process.vardecls) {
      val row = table.createRow()
      generateProcessLookup(process, table.varname, row)
      row.insertFact(
        s"${Ns}:process_vardecl",
        null,
        keySpace=new KeySpace(List("var", "string"),
                          List(literal(table.varname),
                               stringLiteral(vardecl.qualifiedName))))
      table.addRow(row)
    }

    val varTable = factory.get("startParamVars")
    for (vardecl <- process.startParameters) {
      // A start parameter is marked with the boolean true only when its cardinality is SET; every
      // other cardinality gives false.
      val cardinality = literal(if (vardecl.cardinality == Instance.Cardinality.SET) "true" else "false")
      val row = varTable.createRow()
      row.insertFact(
        s"${Ns}:workflow_start_vardecl", null,
        keySpace=new KeySpace(List("string", "string", "string", "boolean"),
          List(stringLiteral(workflowName), stringLiteral(vardecl.name),
            stringLiteral(vardecl.qualifiedName), cardinality)))
      varTable.addRow(row)
    }
  }

  /**
   * Creates the task process entity, whose initial state is found by the id of its state machine's
   * init state. The task then gets one row per input parameter and one per output parameter, plus
   * bindings for outputs mapped to variables. Its input parameters get static binding rows last.
   */
  protected def generateTask(t:Instance.Task) : Unit = {
    val processTable = factory.get("processTable")
    val row = processTable.createRow()
    generateProcessCreate(t, "t", row)
    row.insertFact(
      s"${Ns}:task",
      value=null)
    row.insertFact(
      s"${Ns}:initialState",
      value=literal("initial"),
      variableVal=true)
    row.insertKey(
      s"${Ns}:stateId",
      stringLiteral(getUniqueId(t.sm.init)),
      "initial")
    processTable.addRow(row)

    val inputParamTable = factory.get("inputParamTable")
    for (param <- t.inputParams) {
      val row = inputParamTable.createRow()
      generateProcessLookup(t, inputParamTable.varname, row)
      row.insertFilter(
        s"${Ns}:task",
        inputParamTable.varname)
      row.insertFact(
        s"${Ns}:process_input",
        value=null,
        keySpace=new KeySpace(
          List("var", "string"),
          List(literal(inputParamTable.varname),
               stringLiteral(param.id))))
      inputParamTable.addRow(row)
    }

    val outputParamTable = factory.get("outputParamTable")
    val requiredOutputParamTable = factory.get("requiredOutputParamTable")
    for (param <- t.outputParams) {
      // An optional output goes to outputParamTable. A required one goes to
      // requiredOutputParamTable and also gets a process_output_required fact.
      val table = (if (param.optional) outputParamTable else requiredOutputParamTable)
      val row = table.createRow()
      generateProcessLookup(t, table.varname, row)
      row.insertFilter(
        s"${Ns}:task",
        table.varname)
      row.insertFact(
        s"${Ns}:process_output",
        value=null,
        keySpace=new KeySpace(
          List("var", "string"),
          List(literal(table.varname),
               stringLiteral(param.id))))
      if (!param.optional) {
        row.insertFact(
          s"${Ns}:process_output_required",
          value=null,
          keySpace=new KeySpace(
            List("var", "string"),
            List(literal(table.varname),
                 stringLiteral(param.id))))
      }
      table.addRow(row)
    }

    val outputBindings = factory.get("outputBindings")
    val optionalOutput = factory.get("optionalOutput")
    for (param <- t.outputParams) {
      // Only outputs whose data entry is a VariableRef produce binding rows. The row ties the
      // task, the output id and the variable's qualified name to the process that hosts that
      // variable's scope.
      if (t.data.contains(param.id) && t.data(param.id).isInstanceOf[Instance.VariableRef]) {
        val ref = t.data(param.id).asInstanceOf[Instance.VariableRef]
        val row = outputBindings.createRow()
        row.insertFact(
          s"${Ns}:process_variable_host",
          value=literal("host"),
          variableVal=true,
          keySpace=new KeySpace(
            List("var", "string"),
            List(literal(outputBindings.varname),
                 stringLiteral(ref.qualifiedName))))
        row.insertFact(
          s"${Ns}:process_bind_output",
          value=null,
          keySpace=new KeySpace(
            List("var", "string", "string"),
            List(literal(outputBindings.varname),
                 stringLiteral(param.id),
                 stringLiteral(ref.qualifiedName))))
        generateProcessLookup(t, "t", row)
        row.insertFilter(
          s"${Ns}:task",
          "t")
        generateProcessLookup(processByScope(ref.decl.scope), "host", row)
        outputBindings.addRow(row)

        // A bound optional output also records a static input named OPTIONAL_OUTPUT_BOUND_PREFIX
        // plus the parameter id, with the value "true".
        if (param.optional) {
          val row = optionalOutput.createRow()
          row.insertFact(
            s"${Ns}:process_bind_input_static",
            value=null,
            keySpace=new KeySpace(
              List("var", "string", "string"),
              List(literal(optionalOutput.varname),
                   stringLiteral(Constants.OPTIONAL_OUTPUT_BOUND_PREFIX + param.id),
                   stringLiteral("true"))))
          generateProcessLookup(t, optionalOutput.varname, row)
          optionalOutput.addRow(row)
        }
      }
    }

    for (param <- t.inputParams) {
      if (t.data.containsKey(param.id)) {
        generateStaticDataBindingRows(t, param.id, t.data(param.id))
      }
    }
  }

  /**
   * The forAllChildren row declares a ForAll's parameter on the ForAll's child process, so a
   * variable scoped to a ForAll is looked up on x.process instead. A scope that was never
   * registered throws.
   */
  protected def lookupVariableHost(varRef : Instance.VariableRef) : Instance.Process = {
    processByScope.get(varRef.decl.scope) match {
      case Some(x : Instance.ForAll) => x.process
      case Some(x) => x
      case None => throw new Exception(
        s"Could not find process with id '${varRef.decl.scope}', this is a bug.")
    }
  }

  /**
   * The sync action row is emitted only once per generator object, because hasSynchronizer is set
   * after the first one. Every synchronizer still gets its own process row, which offers that
   * action through an actionId lookup.
   */
  protected def generateSynchronizer(s:Instance.Synchronizer) : Unit = {
    // For each synchronizer we generate:
    // 1. A internal synchronization action (shared between all synchronizers)
    // 2. A synchronization process
    if (!hasSynchronizer) {
      val syncAction = factory.get("syncAction")
      val row = syncAction.createRow()
      row.insertEntity(
        s"${Ns}:action",
        stringLiteral("sync"),
        s"${Ns}:actionId")
      row.insertSubtype(
        s"${Ns}:internalAction")
      syncAction.addRow(row)
      hasSynchronizer = true
    }

    val syncProcess = factory.get("syncProcess");
    {
      val row = syncProcess.createRow()
      generateProcessCreate(s, syncProcess.varname, row)
      row.insertSubtype(
        s"${Ns}:synchronizer")
      row.insertFact(
        s"${Ns}:synchronizer_offersAction",
        literal("sync"),
        variableVal=true)
      row.insertKey(
        s"${Ns}:actionId",
        stringLiteral("sync"),
        "sync")
      row.insertFilter(
        s"${Ns}:internalAction", "sync")
      syncProcess.addRow(row)
    }
  }

  /**
   * With a max variable, the forall row also names the max variable and records both variables as
   * process inputs. The second input fact is labelled process_input_2, and its predicate is passed
   * explicitly as process_input. Without a max, only the parameter variable is recorded.
   */
  protected def generateForAll(p: Instance.ForAll) {
    if (p.max.isDefined) {
      val table = factory.get("createMaxForAll")
      val row = table.createRow()
      generateProcessCreate(p, table.varname, row)
      row.insertFact(
        s"${Ns}:forall",
        value = null)
      row.insertFact(
        s"${Ns}:forall_vardecl",
        stringLiteral(p.param.qualifiedName))
      row.insertFact(
        s"${Ns}:forall_max_vardecl",
        stringLiteral(p.max.get.qualifiedName))
      row.insertFact(
        s"${Ns}:process_input",
        value = null,
        keySpace = new KeySpace(
          List("var", "string"),
          List(literal(table.varname),
            stringLiteral(p.max.get.qualifiedName))))
      row.insertFact(
        s"${Ns}:process_input_2",
        value=null,
        keySpace=new KeySpace(
          List("var", "string"),
          List(literal(table.varname),
            stringLiteral(p.param.qualifiedName))),
        predicate=s"${Ns}:process_input")
      table.addRow(row)
    } else {
      val table = factory.get("createForAll")
      val row = table.createRow()
      generateProcessCreate(p, table.varname, row)
      row.insertFact(
        s"${Ns}:forall",
        value=null)
      row.insertFact(
        s"${Ns}:forall_vardecl",
        stringLiteral(p.param.qualifiedName))
      row.insertFact(
        s"${Ns}:process_input",
        value=null,
        keySpace=new KeySpace(
          List("var", "string"),
          List(literal(table.varname),
               stringLiteral(p.param.qualifiedName))))
      table.addRow(row)
    }
    {
      // Links the forall to its child and declares the forall parameter on that child. This is why
      // lookupVariableHost treats the child as the host of the parameter.
      val table = factory.get("forAllChildren")
      val row = table.createRow()
      row.insertFact(
        s"${Ns}:forall_child",
        literal("child"),
        variableVal=true)
      row.insertFact(
        s"${Ns}:process_vardecl",
        null,
        keySpace=new KeySpace(
          List("var", "string"),
          List(literal("child"),
               stringLiteral(p.param.qualifiedName))))
      generateProcessLookup(p.process, "child", row)
      generateProcessLookup(p, table.varname, row)
      row.insertFilter(
        s"${Ns}:forall",
        table.varname)
      table.addRow(row)
    }
    
    // The static rows for the iterated expression are keyed by the parameter's qualified name.
    generateStaticDataBindingRows(p, p.param.qualifiedName, p.binding)
  }

  /**
   * Emits a restartable process row, a row linking it to its body, and a cleanup link only when a
   * cleanup process is present.
   */
  protected def generateRestartable(p: Instance.Restartable) = {
    {
      val table = factory.get("createRestartable")
      val row = table.createRow()
      generateProcessCreate(p, table.varname, row)
      row.insertSubtype(
        s"${Ns}:restartable")
      table.addRow(row)
    }
    {
      val table = factory.get("restartableBody")
      val row = table.createRow()
      row.insertFact(
        s"${Ns}:restartable_body",
        literal("body"),
        variableVal=true)
      generateProcessLookup(p.body, "body", row)
      generateProcessLookup(p, table.varname, row)
      row.insertFilter(
        s"${Ns}:restartable",
        row.varname)
      table.addRow(row)
    }
    p.cleanup match {
      case None => noop()
      case Some(cleanup) =>
        val table = factory.get("cleanupRestartable")
        val row = table.createRow()
        row.insertFact(
          s"${Ns}:restartable_cleanup",
          literal("cleanup"),
          variableVal=true)
        generateProcessLookup(cleanup, "cleanup", row)
        generateProcessLookup(p, table.varname, row)
        row.insertFilter(
          s"${Ns}:restartable",
          table.varname)
        table.addRow(row)
    }
  }

  /**
   * One parallel_component row is emitted per child, each found by id together with the parallel
   * itself. The parallel entity's own create row follows these rows.
   */
  protected def generateParallel(p: Instance.Parallel) : Unit = {
    val table = factory.get("parallelComps")
    for (process <- p.processes) {
      val row = table.createRow()
      row.insertFact(
        s"${Ns}:parallel_component",
        value=null,
        keySpace=new KeySpace(
          List("var", "var"),
          List(literal("par"),
               literal("component"))))
      generateProcessLookup(process, "component", row)
      generateProcessLookup(p, "par", row)
      row.insertFilter(
        s"${Ns}:parallel",
        "par")
      table.addRow(row)
    }
    val ctable = factory.get("parallelCreate");
    {
      val row = ctable.createRow()
      generateProcessCreate(p, ctable.varname, row)
      row.insertSubtype(s"${Ns}:parallel")
      ctable.addRow(row)
    }
  }

  /**
   * Each child's zero-based position is its key in enabling_component[index, seq]. For example,
   * three children give indices 0, 1 and 2 in list order.
   */
  protected def generateSequential(s: Instance.Seq) = {
    val enablingTable = factory.get("enabling")
    for ((process, index) <- s.processes.zipWithIndex)  {
      val row = enablingTable.createRow()
      row.insertFact(
        s"${Ns}:enabling_component",
        literal("component"),
        variableVal=true,
        keySpace=new KeySpace(
          List("int", "var"),
          List(literal(index.toString),
               literal("seq"))))
      generateProcessLookup(process, "component", row)
      generateProcessLookup(s, "seq", row)
      row.insertFilter(
        s"${Ns}:enabling",
        "seq")
      enablingTable.addRow(row)
    }
    val table = factory.get("seq")
    val row = table.createRow()
    generateProcessCreate(s, table.varname, row)
    row.insertSubtype(
      s"${Ns}:enabling")
    table.addRow(row)
  }

  /**
   * Ids are random UUIDs drawn on first request and then reused, so the same process or state gets
   * one id throughout both blocks. The map looks objects up by equality, so a singleton such as
   * Instance.End always resolves to one id.
   */
  private def getUniqueId(o:AnyRef) : String = {
    if (uuids contains o) {
      uuids(o)
    } else {
      val v = UUID.randomUUID().toString()
      uuids(o) = v
      v
    }
  }

  /**
   * Adds a key to the row that binds varname to the process with this id. The Expr overload below
   * yields the same lookup as a refmode expression for use in rule bodies.
   */
  protected def generateProcessLookup(p:Instance.Process, varname:String, 
                                      row:FactRow) : Unit = {
    row.insertKey(
      s"${Ns}:processId",
      stringLiteral(getUniqueId(p)),
      varname)
  }

  protected def generateProcessLookup(p:Instance.Process, varname:String) : Expr = {
    refmode(
      s"${Ns}:processId",
      literal(varname),
      stringLiteral(getUniqueId(p)))
  }

  /**
   * The process entity is keyed by its id, and its process_name is the instance id. The source
   * location facts follow.
   */
  protected def generateProcessCreate(p:Instance.Process, varname:String, row:FactRow) : Unit = {
    row.insertEntity(
      s"${Ns}:process",
      stringLiteral(getUniqueId(p)),
      s"$Ns:processId")
    row.insertFact(
      s"${Ns}:process_name",
      stringLiteral(p.id))
    generateSourceReference(p.info.sourceRef, varname, row)
  }

  /**
   * Line and column are written as int-typed facts; the path, ancestors, workflow name and
   * description are written as strings.
   */
  protected def generateSourceReference(ref:Instance.ProcessSourceReference, varname:String, row:FactRow) : Unit = {
    row.insertFact(
      s"${Ns}:source_path",
      stringLiteral(ref.path.toString()))
    row.insertFact(
      s"${Ns}:source_line",
      literal(ref.line.toString()),
      logiQLType="int")
    row.insertFact(
      s"${Ns}:source_column",
      literal(ref.column.toString()),
      logiQLType="int")
    row.insertFact(
      s"${Ns}:source_ancestors",
      stringLiteral(ref.ancestors))
    row.insertFact(
      s"${Ns}:source_workflow",
      stringLiteral(ref.workflow))
    row.insertFact(
      s"${Ns}:source_description",
      stringLiteral(ref.description))
  }

  /**
   * End gets the state_end subtype; every other state, Aborted and Choice included, gets
   * state_choice. The returned rule asserts the same facts as the row, with the state bound to the
   * variable s.
   */
  protected def generateStateCreateRows(s:Instance.State) : Clause = {
    val table = factory.get("stateTable")
    val entity = s match {
      case Instance.End => "state_end"
      case _ => "state_choice"
    }
    val varname = "s"
    val row = table.createRow()
    row.insertEntity(
      s"${Ns}:state",
      stringLiteral(getUniqueId(s)),
      s"${Ns}:stateId")
    row.insertFact(
      s"${Ns}:state_name",
      stringLiteral(s.id))
    row.insertSubtype(
      s"${Ns}:${entity}")
    row.insertFact(
      s"${Ns}:state_local_name",
      stringLiteral(s.localName))
    table.addRow(row)

    // the same state as a rule
    rule(conList(insert(atom(s"${Ns}:state", varname)),
                     insert(refmode(
                       s"${Ns}:stateId",
                       literal(varname),
                       stringLiteral(getUniqueId(s)))),
                     insert(atom(s"${Ns}:${entity}", "s")),
                     insert(assign(
                       fun(s"${Ns}:state_name", varname),
                       stringLiteral(s.id))),
                     insert(assign(
                       fun(s"${Ns}:state_local_name", varname),
                       stringLiteral(s.localName)))))
  }

  protected def generateStateLookup(s:Instance.State, varname:String) : Expr = {
    refmode(
      s"${Ns}:stateId",
      literal(varname),
      stringLiteral(getUniqueId(s)))
  }

  protected def generateStateLookup(s:Instance.State, varname:String, row:FactRow) : Unit = {
    row.insertKey(
      s"${Ns}:stateId",
      stringLiteral(getUniqueId(s)),
      varname)
  }

  /**
   * Actions are emitted at most once per id, and a repeated id does nothing. Input actions also
   * receive the isOutput and externalAction subtypes. Every action gets its own marker predicate
   * as a subtype.
   */
  protected def generateActionRows(action:Instance.Action) = {
    if (!(actionIds contains action.id)) {
      val table = factory.get("actionTable")
      actionIds += action.id
      val row = table.createRow()
      row.insertEntity(
        s"${Ns}:action",
        stringLiteral(action.id),
        s"${Ns}:actionId")
      if (action.input) {
        row.insertSubtype(
          s"${Ns}:isOutput",
          s"${Ns}:externalAction")
      }
      row.insertSubtype(
        action.markerPredicate)
      table.addRow(row)
    } else {
      noop()
    }
  }

  /**
   * One row is emitted per transition: derives[source, action] = target. The source must be a
   * state_choice, and source, action and target are each found by their ids.
   */
  protected def generateMachine(m: Instance.StateMachine) = {
    // end and aborted states are handled in generateRoot(...)
    for (state <- m.states.filter(_.isInstanceOf[Instance.Choice])) {
      generateStateCreateRows(state)
    }
    for (a <- m.actions) {
      generateActionRows(a)
    }
    for (t <- m.transitions) {
      val table = factory.get("transitions")
      val row = table.createRow()
      row.insertFact(
        s"${Ns}:derives",
        literal("target"),
        variableVal=true,
        keySpace=new KeySpace(
          List("var", "var"),
          List(literal("source"),
          literal("action"))))
      row.insertFilter(
        s"${Ns}:state_choice",
        "source")
      row.insertKey(
        s"${Ns}:actionId",
        stringLiteral(t.action.id),
        "action")
      generateStateLookup(t.source, "source", row)
      generateStateLookup(t.target, "target", row)
      table.addRow(row)
    }
  }

  /** Generate rows for storing variable bindings that will exist before
      the process starts executing (e.g. outputs bound to static values,
    inputs/outputs bound to variables). */
  protected def generateStaticDataBindingRows(process:Instance.Process,
                                              param:String,
                                              expr:Instance.Data) : Unit = {
    // A string literal stores the value under param. A variable reference records the variable,
    // the param and the host process found through lookupVariableHost. A predicate literal adds
    // nothing here, because generateData emits rules for it. Each element of a set literal is
    // handled in turn under the same param.
    expr match {
      case literal : Instance.StringLiteral => {
        val table = factory.get("stringLiteralStatic")
        val row = table.createRow()
        row.insertFact(
          s"${Ns}:process_bind_input_static",
          value = null,
          keySpace = new KeySpace(
            List("var", "string", "string"),
            List(DatalogBuilder.literal(table.varname),
              stringLiteral(param),
              stringLiteral(literal.value))))
        generateProcessLookup(process, table.varname, row)
        table.addRow(row)
      }
      case ref : Instance.VariableRef => {
        val table = factory.get("bindVariableRef")
        val row = table.createRow()
        row.insertFact(
          s"${Ns}:process_bind_input",
          value = null,
          keySpace = new KeySpace(
            List("var", "string", "string"),
            List(literal(table.varname),
              stringLiteral(ref.qualifiedName),
              stringLiteral(param))))
        row.insertFact(
          s"${Ns}:process_variable_host",
          literal("host"),
          variableVal = true,
          keySpace = new KeySpace(
            List("var", "string"),
            List(literal(table.varname),
              stringLiteral(ref.qualifiedName))))
        generateProcessLookup(process, table.varname, row)
        generateProcessLookup(lookupVariableHost(ref), "host", row)
        table.addRow(row)
      }
      case template : Instance.StringTemplate => {
        // only segments that are variable references
        for (subseg <- template.segments) {
          subseg match {
            case ref : Instance.VariableRef => {
              val table = factory.get("stringTemplateStatic")
              val row = table.createRow()
              row.insertFact(
                s"${Ns}:process_variable_host",
                new Var("host"),
                variableVal = true,
                keySpace = new KeySpace(
                  List("var", "string"),
                  List(literal(table.varname),
                    stringLiteral(ref.qualifiedName))))
              generateProcessLookup(process, table.varname, row)
              generateProcessLookup(lookupVariableHost(ref), "host", row)
              table.addRow(row)
            }
            case _ =>
          }
        }
      }
      case x : Instance.PredicateLiteral => noop()
      case x : Instance.SetLiteral => {
        for (elem <- x.elements) {
          generateStaticDataBindingRows(process, param, elem)
        }
      }

    }
  }

  /** Generate rules for initializing the data for each process. */
  protected def generateData(process:Instance.Process) : ClauseList = {
    // Data rules are gathered bottom up: ForAll adds its body's rules and then its own,
    // Restartable takes its body's and cleanup's, and Seq and Parallel join their children's in
    // order. Each process then adds initialisation rules into variable_binding_edb for every
    // declared variable that has a value. A process with no such values contributes a noop clause.
    val code = process match {
      case x : Instance.Task => generateTaskData(x)
      case x : Instance.ForAll => generateData(x.process).append(generateForAllData(x))
      case x : Instance.Synchronizer =>
        list(comment(s"nothing to generate for synchronizer ${x.id}"))
      case x : Instance.Restartable =>
        generateData(x.body) union generateData(x.cleanup)
      case x : Instance.Seq => {
        x.processes.foldLeft[ClauseList](new ClauseList())((current, p) => {
          current.append(generateData(p))
        })
      }
      case x : Instance.Parallel => {
        x.processes.foldLeft[ClauseList](new ClauseList())((current, p) => {
          current.append(generateData(p))
        })
      }
    }

    val bindings = process.vardecls.filter(_.value.isDefined).flatMap(vardecl => {
      generateDynamicDataBinding(process, vardecl.qualifiedName,
        vardecl.value.get, s"${Ni}:variable_binding_edb",
        atInitialization=true)
    })

    code.append(bindings match {
      case Nil => list(noop())
      case assignments => {
        list(
          comment(s"  initialize process ${process.id} local variables"),
          seqAsJavaList(assignments))
      }
    }).unique()
  }

  /**
   * An absent process, such as a Restartable without cleanup, contributes an empty list.
   */
  protected def generateData(process:Option[Instance.Process]) : ClauseList = {
    process match {
      case None => new ClauseList()
      case Some(p) => generateData(p)
    }
  }

  /**
   * The parameter binding is built with forallVariable set, so a string literal yields no rule
   * here, since its value is already stored by a static row. The max binding comes from the max
   * variable's declared value, if there is one. When neither produces clauses the result is empty
   * and no header comments are emitted.
   */
  protected def generateForAllData(p: Instance.ForAll) : ClauseList = {
    val paramBinding = generateDynamicDataBinding(p, p.param.qualifiedName,
      p.binding, atInitialization=true, forallVariable=true)

    val maxBinding = p.max match {
      case None => Nil
      case Some(max) => max.decl.value match {
        case None => Nil
        case Some(value) => generateDynamicDataBinding(p, max.qualifiedName,
          value, atInitialization=true)
      }
    }

    if (paramBinding.isEmpty && maxBinding.isEmpty) {
      new ClauseList()
    } else {
      var code = collection.mutable.ListBuffer[Clause]()
      code += comment(s"forall ${p.id}")

      if (!paramBinding.isEmpty) {
        code += comment(s"  declare rules for determining forall ${p.id} param value")
        code ++= paramBinding
      }

      if (!maxBinding.isEmpty) {
        code += comment(s"  declare rules for determining forall ${p.id} max value")
        code ++= maxBinding
      }

      list(seqAsJavaList(code.toList))
    }
  }

  /** Generate variable bindings that initialize the input variables of
    the given task. */
  protected def generateTaskData(t:Instance.Task) : ClauseList = {
    // Only input parameters that have a data entry produce rules. A task with none of them yields
    // an empty list, with no comments.
    val code = t.inputParams
      .flatMap(param =>
        if (t.data contains param.id)
          generateDynamicDataBinding(t, param.id, t.data(param.id))
        else
          Nil)

    if (code.size > 0) {
      list(
        comment(s"task ${t.id}"),
        comment(s"  declare rules for determining task ${t.id} process data"))
        .append(seqAsJavaList(code))
    } else {
      new ClauseList()
    }
  }

  /** Generate rules for initializing the given var to the given expression. */
  protected def generateDynamicDataBinding(
    processInstance:Instance.Process,
    variableName:String,
    expr:Instance.Data, predicateName:String=s"${Ni}:process_input_edb",
    atInitialization:Boolean=false,
    forallVariable:Boolean=false) : List[Clause] = {

    // A string literal gets a rule only at initialisation outside a forall. A set literal binds
    // each element to the same variable. Variable references produce nothing. A predicate literal
    // binds the predicate's value, and a template builds a concatenated string from its segments.
    expr match {
      case literal : Instance.StringLiteral => {
        if (atInitialization && !forallVariable) {
          // p[var] = string_literal <-
          //   p = pid. [initialized on first pulse only]
          List(rule(conList(
            insert(atom(
              predicateName,
              new Var("pid"),
              stringLiteral(variableName),
              stringLiteral(literal.value)))),
            generateDataBindingBody(processInstance,
              atInitialization)))
        } else {
          Nil
        }
      }
      case literal : Instance.SetLiteral => {
        literal.elements.flatMap(elem =>
          generateDynamicDataBinding(processInstance, variableName,
            elem, predicateName = predicateName,
            atInitialization = atInitialization,
            forallVariable = forallVariable))
      }
      case literal : Instance.PredicateLiteral => {

        // +p[var] = predicate_value <- predicate()
        val head = conList(
          insert(atom(
            predicateName,
            new Var("pid"),
            stringLiteral(variableName),
            new Var("value"))),
          if (atInitialization &&
            literal.cardinality == Instance.Cardinality.SCALAR) {
            // When a scalar predicate is bound at initialisation, its value is also copied into
            // this process's local binding predicate. Registering the process here is what makes
            // generateActiveBlockDeclarations declare that predicate.
            localVariableBinding += processInstance
            insert(assign(fun(getLocalVariableBindingPredicate(processInstance),
                new Var("p"),
                stringLiteral(variableName)),
              new Var("value")))
          } else {
            noop()
          })

        // initialization/start condition
        List(rule(head,
          generateDataBindingBody(processInstance,
            atInitialization).union(
            // get the value from the literal
            if (literal.cardinality == Instance.Cardinality.SCALAR) {
              // A scalar literal reads the single value of name[]. Any other cardinality matches
              // name(value), which gives one binding per stored value.
              assign(new Var("value"),
                fun(literal.name))
            } else {
              atom(literal.name, new Var("value"))
            })))
      }
      case ref : Instance.VariableRef => 
        // ignore variable references
        Nil
      // The segments become parts joined with ADD; a single segment is used as is. For example,
      // "Hello " followed by a reference to x gives value = "Hello " + value_N, where value_N is
      // bound in body. The rules gathered in extra come before the binding rule.
      case template : Instance.StringTemplate => {

        val body = new collection.mutable.ListBuffer[Expr]()
        val extra = new collection.mutable.ListBuffer[Clause]()
        val varRefs = new collection.mutable.HashMap[Instance.VariableDecl,Expr]()

        val value = generateStringTemplateValues(processInstance, template,
          body, extra, atInitialization, varRefs)

        // "value" literal is just part of the DatalogBuilder
        // it has no special meaning in datalog
        val assignment = assign(literal("value"),
          if (value.size == 1)
            value(0)
          else
            op(BinaryOp.Operator.ADD, seqAsJavaList(value)))

        // p[var] = value <- ...
          (extra ++ List(rule(
            conList(insert(atom(
              predicateName,
              new Var("pid"),
              stringLiteral(variableName),
              new Var("value")))),
            generateDataBindingBody(processInstance, atInitialization).union(
              conList(bufferAsJavaList(body), assignment))))).toList
      }
    }
  }

  /**
   * The predicate name embeds the process id with hyphens changed to underscores; an id a-b-c
   * gives start_requested_a_b_c.
   */
  protected def getStartRequestedPredicate(process:Instance.Process) : String = {
    s"start_requested_${getUniqueId(process).replaceAll("-", "_")}"
  }

  protected def getLocalVariableBindingPredicate(process:Instance.Process) : String = {
    s"local_variable_binding_${getUniqueId(process).replaceAll("-", "_")}"
  }

  /**
   * At initialisation the rule fires for each instance p whose prototype is this process and whose
   * uid is pid, and only in the step where initialized(p) is inserted. Otherwise it fires when
   * this process's start_requested pulse holds for p.
   */
  protected def generateDataBindingBody(process:Instance.Process,
    atInitialization:Boolean) : ConList = {

    val pVar = new Var("p")

    if (atInitialization) {
      // p = pid, process_proto[] = proto, +initialized(p),
      conList(
        atom(s"${Ni}:process_proto@prev", pVar, new Var("proto")),
        generateProcessLookup(process, "proto"),
        assign(
          fun(s"${Ni}:process_uid@prev", pVar),
          new Var("pid")),
        insert(atom(s"${Np}:initialized", pVar)))
    } else {
      // p = pid, +start_requested(p)
      conList(
        assign(
          fun(s"${Ni}:process_uid@prev", pVar),
          new Var("pid")),
        insert(
          atom(
            getStartRequestedPredicate(process),
            pVar)))
    }
  }
  
  /**
   * Returns the expressions that are joined with ADD to form the template's value. Lookup atoms go
   * into body, and helper rules go into extra. varRefs makes repeated references to one
   * declaration in the same template share a single variable.
   */
  protected def generateStringTemplateValues(instance:Instance.Process,
                                             expr:Instance.Data,
                                             body:collection.mutable.ListBuffer[Expr],
                                             extra:collection.mutable.ListBuffer[Clause],
                                             atInitialization:Boolean,
                                             varRefs:collection.mutable.HashMap[Instance.VariableDecl,Expr]) : List[Expr] = {
    expr match {
      case literal : Instance.StringLiteral =>
        List(stringLiteral(literal.value))
      case literal : Instance.PredicateLiteral =>
        List(fun(literal.name))
      case literal : Instance.SetLiteral =>
        // A set has no single string value to place in the template, so it is rejected with an
        // exception.
        throw new RuntimeException("set literal not supported as string template segment")
      case ref : Instance.VariableRef => {
           varRefs.get(ref.decl) match {
              case Some(x) => List(x)
              case None => {
                // Each new reference gets a fresh variable name from the instantiator, so that two
                // different variables in one template do not clash.
                val value = new Var(instantiator.generateId("value"))
                val p = new Var("p")
                val `var` = new Var("var")
                val localValue = new Var("value")
                val parentProto = new Var("parentProto")
                val parent = new Var("parent")
                val proto = new Var("proto")
                val varName = stringLiteral(ref.qualifiedName)

                // get the data from the predicate
                localVariableBinding += instance
                // The helper rule fills this process's local binding for the variable. It starts
                // from the instance prototype, goes through the variable's host prototype to the
                // parent instance, and takes that parent's variable binding from the previous
                // stage.
                val localVariableBindingPredicate = getLocalVariableBindingPredicate(instance)
                // value = , local_variable_binding_val(_p, _var)
                body += insert(assign(fun(localVariableBindingPredicate, p, varName), value))
                    
                // local_variable_binding_val(p, _var) = value <-
                extra += rule(
                  // local_variable_binding_val(p, _var) = value
                  conList(
                    insert(assign(fun(localVariableBindingPredicate,
                                      p, varName),
                                  localValue))),
                  conList(
                    // initialized[_p] = _ | start_requested(_p) = _,
                    (if (atInitialization) 
                       insert(atom(s"${Np}:initialized", p))
                     else
                       insert(atom(getStartRequestedPredicate(instance), p))),
                      
                    // process_proto@previous[_p] = proto,
                    generateProcessLookup(instance, "proto"),
                    atom(s"${Ni}:process_proto@prev", p, proto),
            
                    // process_variable_host@previous[proto, _var] = parentProto,
                    assign(fun(s"${Ns}:process_variable_host@prev", proto, varName), parentProto),
                    
                    // parent = parent_lookup[_p, parentProto],
                    assign(fun(s"${Ni}:parent_lookup", p, parentProto), parent),
                    
                    // _var = cons_variable@previous[parent, _var],
                    assign(fun(s"${Ni}:cons_variable@prev", parent, varName), `var`),
                            
                    // value = variable_binding@previous[_var],
                    atom(s"${Ni}:variable_binding@prev", `var`, localValue)))
                // The binding refers to the fresh variable by name, and the same expression is
                // cached so that later segments naming this declaration reuse it.
                val expr = literal(value.getName())
                varRefs.put(ref.decl, expr)
                List(expr)
              }
           }
      }
      // Nested templates are flattened, and they share the same body, extra and varRefs
      // collections.
      case template : Instance.StringTemplate =>
        template.segments.flatMap(subseg => generateStringTemplateValues(instance,
                                                                         subseg,
                                                                         body,
                                                                         extra,
                                                                         atInitialization,
                                                                         varRefs))
    }
  }

}
