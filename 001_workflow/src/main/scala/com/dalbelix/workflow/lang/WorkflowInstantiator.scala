package com.dalbelix.workflow.lang

import scala.collection.immutable.TreeSet
import scala.collection.mutable.HashMap
import scala.collection.mutable.ListBuffer

import java.net.URI

import AST._
import Instance._

/**
 * Both maps persist across instance calls until cleanup, so ids keep counting up between
 * instantiations.
 */
class WorkflowInstantiator {

  // Cache for already created state machines
  protected [lang] val machines = HashMap[String,StateMachine]()

  // Simple counters for creating instance ids
  protected val ids = HashMap[String, Int]()

  /**
   * Clean up cached state (state machines and id counters).
   */
  def cleanup() {
    machines.clear
    ids.clear
  }

  /**
   * Instantiates the given main workflow declaration.
   * @param main the main workflow declaration.
   * @return the instantiated process.
   */
  def instance(main: AST.WorkflowDeclaration): Process = {

    // The main workflow gets only its parameter defaults. The synthetic root reference keeps the
    // call stack non-empty for source references.
    val created = instantiate(main, computeActuals(main, Map[String, Data](), Nil), List(createReferenceToMain(main)))

    // Throws if the main expression instantiates to None.
    created.get
  }

  def createReferenceToMain(main: AST.WorkflowDeclaration): ProcessReference = {
    val root = new ProcessReference(main.name, Nil, Nil, Nil, main.context)
    root.parent = main.parent
    root.decl = Some(main)
    root
  }

  /**
   * Workhorse of instantiation.
   * @param n a AST node (any type of processinstantiation).
   * @param actuals the values (by reference) for all actual parameters in the current environment.
   * @param callStack the call stack of composite proceses, i.e., the current context for generating instance IDs etc.
   * @return the instantiated process, or None for unsupported nodes
   */
  protected def instantiate(n: AST.Node, actuals: Map[String, Data], callStack: List[ProcessReference]): Option[Process] = {

    n match {

      case ParallelComposition(lhs, rhs, context) =>
        // A single statement gets no wrapper node and uses up no id.
        if (rhs.isEmpty) { // there is no composition at all
          instantiate(lhs, actuals, callStack)
        } else { // composition of (at least) two statements

          // re-ground the composite statements by inlining them into the parent
          val general = new ProcessInfo(generateId("par"), "par", createSourceReference(callStack, context))
          // Each child must instantiate to Some; a None child throws here.
          Some(new Parallel(general, (lhs :: rhs).map(e => instantiate(e, actuals, callStack).get)).inline())
        }

      case SequentialComposition(lhs, rhs, context) =>
        if (rhs.isEmpty) { // there is no composition at all
          instantiate(lhs, actuals, callStack)

        } else { // composition of (at least) two statements

          // re-ground the composite statements by inlining them into the parent
          val general = new ProcessInfo(generateId("seq"), "seq", createSourceReference(callStack, context))
          Some(new Seq(general, (lhs :: rhs).map(e => instantiate(e, actuals, callStack).get)).inline())

        }
      case forAll: AST.ForAll =>
        val id = generateId("forall")
        val param = VariableRef(VariableDecl(id, forAll.variable.name.text, instantiateExpression(forAll.binding, actuals), Cardinality.SET))
        val max = forAll.max match {
          case None       => None;
          case Some(expr) => Some(VariableRef(VariableDecl(id, generateId("max"), instantiateExpression(expr, actuals), Cardinality.SCALAR)))
        }

        val locals = createInstanceVariables(id, forAll.instance)
        // The loop variable is added last, so it overrides an actual or local with the same name.
        val newActuals = actuals ++ locals.values.map(decl => (decl.name -> VariableRef(decl))) + (forAll.variable.name.text -> param)

        // Wrapping puts the locals added below on the new seq, not on the Restartable itself.
        var body = instantiate(forAll.expr, newActuals, callStack).get match {
          case r: Instance.Restartable =>
            // A restartable body of a forall is wrapped in a sequence
            Seq(new ProcessInfo(generateId("wrapper"), "seq",
              createSourceReference(callStack, forAll.context)), List(r))
          case p => p
        }

        body.vardecls ++= locals.values

        Some(Instance.ForAll(new ProcessInfo(id, "forall", createSourceReference(callStack, forAll.context)), body, param, max))

      case restartable: AST.Restartable =>
        val id = generateId("restartable")
        val locals = createInstanceVariables(id, restartable.instance)
        val newActuals = actuals ++ locals.values.map(decl => (decl.name -> VariableRef(decl)))

        val body = instantiate(restartable.body, newActuals, callStack).get
        body.vardecls ++= locals.values

        val cleanup = restartable.cleanup match {
          case Some(p) => instantiate(p, newActuals, callStack)
          case None    => None
        }

        Some(Instance.Restartable(new ProcessInfo(id, "restartable", createSourceReference(callStack, restartable.context)), body, cleanup))

      case ref: ProcessReference =>
        // append=false: the callee sees only its own defaults plus its bindings, which are
        // resolved against the caller's actuals.
        instantiate(ref.decl.get, computeActuals(ref, actuals, false), ref :: callStack)

      case instance: WorkflowDeclaration =>
        val id = generateId("scope")
        val startParams = createInstanceVariables(id, instance.startParameters)
        // Outputs already bound by the caller get no fresh local, so the caller's reference is
        // used. On a name clash, later maps win.
        val locals = startParams ++ createInstanceVariables(id, instance.instance) ++ createInstanceVariables(id, instance.output, actuals)

        val newActuals = actuals ++ locals.values.map(decl => (decl.name -> VariableRef(decl)))

        instantiate(instance.expression, newActuals, callStack) match {
          case None    => None
          case Some(p) =>
            p.vardecls ++= locals.values
            p.startParameters ++= startParams.values
            Some(p)
        }

      case task: TaskDeclaration =>
        var currentTask = task

        // varargs resolution.
        var currentActuals = actuals
        var currentInputs = currentTask.input.toList.flatten
        var currentOutputs = currentTask.output.toList.flatten

        // resolve the varargs if present
        currentTask.getVarArgs match {
          case None =>
          // only resolve varargs for processes
          case Some(p) =>
            // get the varargs (variables that are passed in but are not used
            // by the task)
            val varargs = actuals.keys.filter((key) =>
              currentInputs.find(p => p.name.text == key) == None &&
                (currentOutputs.find(p => p.name.text == key) == None))

            if (!varargs.isEmpty) {

              // Add the actuals for these parameters
              val scalars = new ListBuffer[String]()
              val sets = new ListBuffer[String]()
              varargs.foreach((key) =>
                actuals.get(key) match {
                  case Some(VariableRef(decl)) =>
                    decl.cardinality match {
                      case Cardinality.SCALAR => scalars += key
                      case _                  => sets += key
                    }

                    currentOutputs = currentOutputs ++
                      List(AST.Parameter(Identifier(key, null), Nil, None, null))
                  case _ => // ignore
                })

              if (!scalars.isEmpty) {
                currentInputs = currentInputs ++
                  List(new AST.Parameter(
                    Identifier(Constants.SCALAR_VARARGS, null),
                    Nil, None, null))
                // Names, not values, are passed. Unused scalar x and set s give SCALAR_VARARGS =
                // {"x"} and SET_VARARGS = {"s"}, and both also become outputs.
                currentActuals += (Constants.SCALAR_VARARGS ->
                  Instance.SetLiteral(
                    scalars.map(s => new StringLiteral(s)(null)).toList))
              }
              if (!sets.isEmpty) {
                currentInputs = currentInputs ++
                  List(new AST.Parameter(Identifier(Constants.SET_VARARGS, null),
                    Nil, None, null))
                currentActuals += (Constants.SET_VARARGS ->
                  Instance.SetLiteral(sets.map(s => StringLiteral(s)(null)).toList))

              }

            }
        }

        // Resolve parameters over extension hierarchy
        while (currentTask.extension != None) {
          // The parent's actuals are built with append=true, so its defaults and bindings
          // overwrite same-named values already collected. The loop ends only if the extension
          // chain has no cycle, and each extended declaration must be a TaskDeclaration.
          currentActuals = currentActuals ++ computeActuals(currentTask.extension.get, currentActuals, true)
          currentTask = currentTask.extension.get.decl.get.asInstanceOf[TaskDeclaration]
          currentInputs ++= currentTask.input.toList.flatten
          currentOutputs ++= currentTask.output.toList.flatten
        }

        // Create task instance
        val set = TreeSet[AST.Parameter]()(ParameterByNameComparator)
        val id = generateId(task.name.text)
        // The source position is that of the reference on top of the stack, not the task
        // declaration.
        Some(new Task(new ProcessInfo(id, task.name.text, createSourceReference(callStack, callStack.head.context)),
          currentActuals,
          (set ++ currentInputs).toList.map(p => new Instance.Parameter(p.name.text, p.isOptional)(p.messageType)),
          currentOutputs.toList.map(p => new Instance.Parameter(p.name.text, p.isOptional)(p.messageType)),
          instantiateStateMachine(task))(
          callStack.head.context))

      case sync: AST.Synchronizer =>
        // Every formal must be bound to a StringLiteral, or the get or the cast throws. For a
        // synchronizer "lock" with formals bound to "a" and "b", the prefix is "lock:a:b" and the
        // first id is "lock:a:b_0".
        val formals = sync.formals.map(f => actuals.get(f.name.text).get.asInstanceOf[StringLiteral].value).mkString(":")
        Some(new Instance.Synchronizer(new ProcessInfo(generateId(sync.name.text + ":" + formals), sync.name.text,
          createSourceReference(callStack, sync.context))))

      case _ => None // ignore other types of nodes
    }
  }

  protected def createSourceReference(callStack: List[ProcessReference], context: Context): ProcessSourceReference = {
    callStack.head match {
      case ProcessReference(name, _, _, _, _) => {
        // For a task frame the caller's name is reported, so a task needs at least one frame
        // beneath it on the stack.
        var reportedName = if (callStack.head.decl.get.isInstanceOf[AST.TaskDeclaration]) {
          // for tasks, report the name of the calling process
          callStack.tail.head.name.text
        } else {
          name.text
        }

        // A missing unit or path yields an empty URI.
        val uri = context.unit match {
          case Some(unit) => unit.path match {
            case Some(path) => path
            case _          => new URI("")
          }
          case _ => new URI("")
        }
        // With the stack [task, flow, main] the trail is "main > flow > task".
        ProcessSourceReference(reportedName)(uri, context.from.line, context.from.column,
          callStack.map(r => r.name.text).reverse.mkString(" > "))
      }
    }
  }

  /**
   * Resolves and instantiates variable definitions.
   * @param id the ID of the container, used to decorate the generated instance IDs.
   * @param locals an option to the list of local variable definitions (AST nodes) to instantiate.
   * @param actuals the already computed assignments at the container level; variables bound there are skipped.
   */
  protected def createInstanceVariables(id: String, locals: Option[List[AST.Parameter]], actuals: Map[String, Data] = Map()): Map[String, VariableDecl] = {
    if (locals.isEmpty) {
      Map()
    } else {

      val map = HashMap[String, VariableDecl]()
      locals.get.foreach(local =>
        if (!actuals.contains(local.name.text)) {

          val value = local.default match {
            case None             => None
            // Defaults are evaluated with an empty environment, so a default that refers to a
            // variable fails on get.
            case Some(expression) => Some(instantiateExpression(expression, Map[String, Data]()).get)
          }

          map += ((local.name.text, new VariableDecl(id, local.name.text, value, Cardinality.fromVariableCardinality(local.cardinality))))
        })

      scala.collection.immutable.HashMap(map.toSeq: _*)
    }
  }

  protected def computeActuals(ref: ProcessReference, actuals: Map[String, Data], append: Boolean): Map[String, Data] = {
    computeActuals(ref.decl.get, actuals, ref.bindings, append)
  }

  /**
   * Computes the set of actual parameters (assignments) for an upcoming instantiation.
   * Here is where we use the default values for formal parameters.
   * @param decl A process declaration (of some kind)
   * @param actuals the actuals in the current container, will be used to resolve references in the bindings
   * @param bindings a list of explicit parameter bindings, as defined in the source
   * @param append flag whether to add also the entries from the current actuals in the resulting binding.
   */
  protected def computeActuals(decl: ProcessDeclaration, actuals: Map[String, Data], bindings: List[ParamBinding] = Nil, append: Boolean = false): Map[String, Data] = {

    val newActuals = HashMap[String, Data]()
    if (append) {
      newActuals ++= actuals
    }

    // initialize parameters which have default values
    decl.parameters.filter(p => p.defaultValue.isDefined).foreach(param =>
      param.defaultValue.get match {
        case template: AST.StringTemplate =>
          newActuals += param.name.text -> StringLiteral(template.value)(template.context)

        case value: AST.SetLiteral =>
          newActuals += param.name.text -> Instance.SetLiteral(value.values.map(
            value => instantiateExpression(value, Map()).get))

        case literal: AST.PredicateLiteral =>
          newActuals += param.name.text -> Instance.PredicateLiteral(literal.name.text, Cardinality.fromVariableCardinality(param.cardinality))

        case _ =>
      })

    // process bindings
    bindings.foreach(b =>
      instantiateExpression(b.value, actuals) match {
        case None       => // ignore unresolved bindings
        case Some(expr) => newActuals += (b.name.text -> expr)
      })

    scala.collection.immutable.HashMap(newActuals.toSeq: _*)
  }

  /**
   * Resolves an expression to a proper constant. This means replacing all VariableReferences with their actual value in the given environment.
   * @param expr expression to be resolved.
   * @param env current environment with assignments for variables.
   */
  protected def instantiateExpression(expr: AST.Expression, env: Map[String, Instance.Data]): Option[Instance.Data] = {
    // Expression kinds not listed here raise a MatchError.
    expr match {

      // is already grounded - just copy
      case literal: AST.PredicateLiteral =>
        Some(Instance.PredicateLiteral(literal.name.text,
          Instance.Cardinality.fromVariableCardinality(literal.cardinality)))

      // re-create set but resolve all contained identifiers
      case AST.SetLiteral(values) => Some(Instance.SetLiteral(values.flatMap(expr => instantiateExpression(expr, env))))

      // Replace the variable references with their actuals
      case template: AST.StringTemplate =>
        val segments = template.segments.map(segment =>
          segment match {
            case Text(value)                => Instance.StringLiteral(value)(template.context)
            case VariableReference(id)      =>
              if (!env.contains(id.text)) {
                // The message is only printed; the get below still throws for the missing name.
                println("Could not find " + id.text)
              }
              env.get(id.text).get
            case AST.PredicateLiteral(pred) => Instance.PredicateLiteral(pred.text, Cardinality.SCALAR)
          })

        Some(Instance.StringTemplate(segments)(template.context).evaluate)

      // Single variable - return actual
      case VariableReference(id) =>
        // Returns None for an unbound variable; callers decide whether that is fatal.
        env.get(id.text)

      case json: AST.JSONObject =>
        Some(Instance.StringLiteral(json.text)(json.context))
    }
  }

  /**
   * Creates a state machine for the given task, if such a type does not exist already.
   * @param task the node for which we need an instance. The name of the task is used as key for the cache.
   */
  protected def instantiateStateMachine(task: TaskDeclaration): StateMachine = machines.get(task.name.text) match {
    // The cache is keyed by task name only, so tasks with the same name share the first machine
    // built.
    case Some(machine) => machine
    case None =>
      val machine = createStateMachine(task)
      machines.put(task.name.text, machine)
      machine
  }

  protected def createStateMachine(task: TaskDeclaration): StateMachine = {
    def state(s: Identifier): State = s.text match {
      case "END"     => End
      case "ABORTED" => Aborted
      // Ordinary states are prefixed with the task name, e.g. "load_RUN"; END and ABORTED are
      // shared objects.
      case _         => new Choice(task.name.text + "_" + s.text, s.text)
    }

    def action(t: AST.Transition): Action = t.getActionType match {
      case "driver"  => Driver(t.action.text, t.actionDirection.isDefined)
      case "console" => Console(t.action.text, t.actionDirection.isDefined)
      case _         => InternalAction(t.action.text)
    }

    val transitions = task.transitions.map(t => new Instance.Transition(state(t.sourceState), action(t), state(t.targetState)))
    new StateMachine(task.name.text, new Choice(task.name.text + "_INIT", "INIT"), transitions)
  }

  /**
   * Create a new sequential identifier which can be used to name process and state instances
   */
  protected[lang] def generateId(prefix: String): String = {
    // Counters are per prefix and last until cleanup: "seq_0", then "seq_1".
    var id = ids.get(prefix) match {
      case Some(x) => x
      case None    => 0
    }
    ids.put(prefix, id + 1)

    prefix + "_" + id
  }

  /**
   * Get the next id value without incrementing the counter.
   */
  protected[lang] def peekId(prefix: String): String = {
    // Returns the id the next generateId call with this prefix would produce.
    var id = ids.get(prefix) match {
      case Some(x) => x
      case None    => 0
    }
    return prefix + "_" + id
  }

}
