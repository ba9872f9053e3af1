/*
 * Parses workflow source with SystemParser and then runs a fixed, ordered list of semantic passes
 * over the resulting WorkflowSystem. Each pass is a function from the system to either its errors
 * or the same system. FrontEndInput carries the source location, the environment and any
 * command-line parameter values. The passes mutate the AST in place by setting parents, import
 * targets, declarations, default values and assumed cardinalities, so later passes read fields
 * that earlier ones filled in. Warnings are produced by a separate pair of checks through
 * collectWarnings.
 */
package com.dalbelix.workflow.lang

import java.net.URI

import com.dalbelix.workflow.task.TaskConfig

import scala.Left
import scala.Right
import scala.collection.JavaConversions
import scala.collection.mutable.ListBuffer
import scala.collection.mutable.Stack
import scala.io.Source

/**
 * Contains the whole input for the Workflow language front end.
 */
case class FrontEndInput(filepath: Option[URI] = None,
                         source: Option[Source] = None,
                         mainWorkflow: Option[String] = Some("main"),
                         loadStdLib: Boolean = true,
                         env: Map[String, String] = JavaConversions.mapAsScalaMap(System.getenv()).toMap,
                         parameters: Map[String, Set[String]] = Map(),
                         extensions: Seq[String] = Seq()) {

  /**
   * A filepath takes precedence over an explicit source: when a path is given it is normalized and
   * opened as a UTF-8 URL, and `source` is ignored. None results only when both are absent.
   */
  def getSource(): Option[Source] = {
    filepath match {
      case None => source
      case Some(path) => Some(Source.fromURL(path.normalize().toURL, "UTF-8"))
    }
  }
}

/**
 * Front end that takes care of the compilation of the workflow language. This
 * front end does all the steps of a conventional compiler front end, which
 * includes lexical analysis (or scanning), syntactical analysis (or parse) and
 * semantic analysis.
 */
object FrontEnd {

  import com.dalbelix.workflow.lang.AST._
  import com.dalbelix.workflow.lang.Visitor._
  import com.dalbelix.workflow._
  import com.dalbelix.workflow.lang.ASTSupport._

  /**
   * Performs the syntactical analysis of the main source file (which also
   * loads all dependencies). After the syntactical analysis the semantic
   * analysis is performed, which ensures the correct static semantics of the
   * input program.
   *
   */
  def analyze(input: FrontEndInput): Either[Seq[CompilationErrorContext], WorkflowSystem] = {

    // The parser receives the environment map, and parse errors are returned as they are, without
    // any semantic analysis.
    val parser = new SystemParser(input.env)
    parser.parse(input) match {
      case Right(system) => performSemanticAnalysis(system, input)
      case Left(errors) => return Left(errors)
    }
  }

  /**
   * Collect all warnings after the compilation of a system.
   */
  def collectWarnings(system: WorkflowSystem): Seq[CompilationErrorContext] = {
    // Each warning producer is applied to the system, and its warnings are wrapped into contexts
    // and appended in list order: the main-output warning first, then the optional-flag warnings.
    List[WorkflowSystem => Seq[CompilationError]](MainWorkflowHasNoOutputParameter,
      ParametersThatCannotBeOptional).foldLeft(new ListBuffer[CompilationErrorContext]())((current, processor) => current ++= CompilationError.wrapInContext(processor(system)))
  }

  protected[lang] def performSemanticAnalysis(system: WorkflowSystem, input: FrontEndInput): Either[Seq[CompilationErrorContext], WorkflowSystem] = {
    // The list order encodes dependencies. SetParentProcessor must run first because later passes
    // read `node.parent`. NameResolution must precede DeterminePredicateLiteralCardinality,
    // ParameterResolution and RequiredParameterCheck, which call `decl.get` on process and
    // variable references.
    process(system, List(
      SetParentProcessor,
      SetParameters(input),
      ConsistencyCheck,
      BasicNodeResolution,
      NameResolution,
      DeterminePredicateLiteralCardinality,
      DefaultValueCardinalityCheck,
      ParameterResolution,
      RequiredParameterCheck,
      ProcessCircularityCheck,
      TaskInheritanceCircularityCheck,
      TaskTransitionConsistencyCheck,
      StringTemplateSegmentsCheck,
      ForAllBindingCheck,
      MessageTypeCheck)) match {
      case Right(s) => Right(s)
      // Pass errors are wrapped into contexts the same way as warnings, so callers receive one
      // error type from both parsing and analysis.
      case Left(errors) => Left(CompilationError.wrapInContext(errors))
    }
  }

  /**
   * Fills in the parent links of every node through the SetParent visitor; this pass never reports
   * errors.
   */
  val SetParentProcessor: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    accept(ASTSupport.SetParent, EmptyVisitor)(system)
    Right(system)
  }

  /**
   * Curried so the pipeline list can fix the FrontEndInput up front while still holding a plain
   * system-to-result function.
   */
  val SetParameters = { input: FrontEndInput => { system: WorkflowSystem => setParameters(input)(system) } }

  /**
   * Binds command-line values to the main workflow's parameters by overwriting their default
   * values. Without a main workflow the system passes through unchanged. Unknown names, output
   * parameters and instance variables are rejected.
   */
  def setParameters(input: FrontEndInput)(system: WorkflowSystem): Either[Seq[CompilationError], WorkflowSystem] = {
    system.findMainWorkflow match {
      case Right(main) => {
        val errors = new ListBuffer[CompilationError]()
        input.parameters.map(p => {
          val (key, values) = p
          val param = (main.lookupParameter(Identifier(key, emptyCtx)))
          param match {
            case None => {
              errors += new InvalidParameter(main.context,
                s"Cannot not find parameter named '${key}' in main workflow.")
            }
            case Some(param) => {
              // `getType.get` expects every parameter looked up on the main workflow to have a
              // kind.
              param.getType.get match {
                case VariableKind.OUTPUT => {
                  errors += new InvalidParameter(main.context,
                    s"Cannot bind to output parameter '${key}' in main workflow.")
                }
                case VariableKind.INSTANCE => {
                  errors += new InvalidParameter(main.context,
                    s"Cannot bind to instance variable '${key}' in main workflow.")
                }
                case VariableKind.INPUT => param.cardinality match {
                  // For example, key "files" with values {"a", "b"} bound to a set parameter
                  // becomes a SetLiteral of two single-text templates.
                  case VariableCardinality.SET | VariableCardinality.ANY =>
                    param.defaultValue = Some(
                      SetLiteral(values.toList.map(value => StringTemplate(List(Text(value)()), emptyCtx)))
                    )
                  // A scalar accepts a single value, so {"a", "b"} for a scalar parameter is an
                  // error, while {"a"} becomes the template "a".
                  case VariableCardinality.SCALAR => {
                    if (values.size > 1) {
                      errors += new InvalidParameter(main.context,
                        s"Cannot bind multiple values to scalar parameter '${key}' in main workflow.")
                    } else {
                      val value = values.head // gets the first element of the set
                      param.defaultValue = Some(StringTemplate(List(Text(value)()), emptyCtx))
                    }
                  }
                }
              }
            }
          }
        })

        // Make parameters not bound explicitly on the command line into start params
        val missing = main.parameters.filter(p => !p.defaultValue.isDefined)
        // This runs even when binding errors were recorded. Any main parameter that still lacks a
        // default, whether or not it was named on the command line, is marked as a start
        // parameter.
        missing.foreach(m => m.isStartParam = true)

        if (errors.isEmpty) Right(system) else Left(errors)
      }
      case Left(_) => Right(system)

    }
  }

  val ConsistencyCheck: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    {
      val errors = new ListBuffer[CompilationError]()

      // `checkConsistency` returns an optional batch of errors. Errors from the whole tree are
      // gathered before the pass decides its result.
      accept(node => node.checkConsistency() match {
        case Some(e) => errors ++= e
        case None =>
      })(system)

      if (errors.isEmpty) Right(system) else Left(errors)
    }
  }

  val BasicNodeResolution: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    {
      system.units.foreach(unit => {
        // Setting up the comments
        unit.members.sliding(2).foreach(x => x.head match {
          // `sliding(2)` pairs each member with its successor. Only a multiline comment directly
          // followed by a non-comment is linked, in both directions. Single-line comments, and
          // multiline comments followed by another comment, stay unattached. The size guard covers
          // a unit with a single member, whose only window has one element.
          case comment: Comment => if (comment.multiline && x.size > 1) {
            x(1) match {
              case c: Comment => Unit
              case node => {
                node.comment = Some(comment)
                comment.target = Some(node)
              }
            }
          }
          case _ => Unit
        })
      })

      // Setting up references to imports
      val unitByPath = system.units.filter(_.path.isDefined).map(x => x.path.get -> x).toMap

      accept(node => node match {
        // The map lookup assumes the parser loaded a unit for every import path.
        case imp: Import => imp.ref = Some(unitByPath(imp.path.get))
        case _ =>
      })(system)
      Right(system)
    }
  }

  val NameResolution: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    val errors = new ListBuffer[CompilationError]()

    accept(node =>
      node match {
        case ref: ProcessReference => {
          val target = ref.resolveProcess(ref.name)
          target match {
            case Left(error) => errors += error
            case Right(target) => {
              // A process reference whose parent is a task declaration is the task's `extends`
              // clause, so it must resolve to another task.
              if (ref.parent.get.isInstanceOf[TaskDeclaration] && !target.isInstanceOf[TaskDeclaration]) {
                errors += UnresolvedIdentifier(ref.name,
                  s"'${ref.name.text}' is not a Task. Tasks can only extend other tasks.")
              } else {
                ref.decl = Some(target)
                // Let the target process to keep track of all its references
                target.references += ref
              }
            }
          }
        }
        case varRef: VariableReference => {
          varRef.parent.get.parent match {
            // Variable references are found in string templates, so their grandparent is an Import
            // when the template is an import path.
            case Some(imp: Import) => // variables inside import paths are not resolved
            case _ => {
              val target = varRef.resolveVariable(varRef.reference)
              target match {
                case Left(error) => errors += error
                case Right(target) => varRef.decl = Some(target)
              }
            }
          }
        }
        case _ =>
      })(system)

    if (errors.isEmpty) Right(system) else Left(errors)
  }

  val DeterminePredicateLiteralCardinality: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    {
      // Predicate literals have no cardinality of their own. They take the cardinality of the
      // parameter they are bound to, of the parameter whose default they are, or SET when iterated
      // by forall.
      accept(node => node match {
        case binding: ParamBinding => {
          binding.value match {
            case literal: PredicateLiteral => {
              val process =
                binding.parent.get.asInstanceOf[ProcessReference].decl.get
              val parameter = process.lookupParameter(binding.name)
              parameter match {
                case Some(parameter) => {
                  literal.assumedCardinality = Some(parameter.cardinality)
                }
                // An unknown parameter name is left for ParameterResolution to report.
                case None => Unit
              }
            }
            case _ => Unit
          }
        }
        case param: Parameter => {
          param.defaultValue match {
            case Some(literal: PredicateLiteral) =>
              literal.assumedCardinality = Some(param.cardinality)
            case _ => Unit
          }
        }
        case forAll: ForAll => {
          forAll.binding match {
            case literal: PredicateLiteral => {
              // binding to predicate literals assumes that the cardinality is sets
              literal.assumedCardinality = Some(VariableCardinality.SET)
            }
            case _ => Unit
          }
        }
        case _ => Unit
      })(system)
      Right(system)
    }
  }

  /**
   * A set literal cannot default a SCALAR parameter, and a string template cannot default a SET
   * parameter. Any other cardinality, such as ANY, accepts both forms.
   */
  val DefaultValueCardinalityCheck: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    {
      val errors = new ListBuffer[CompilationError]()

      accept(node => node match {
        case param: Parameter => {
          param.defaultValue match {
            case Some(default) => {
              default match {
                case set: SetLiteral => param.cardinality match {
                  case VariableCardinality.SCALAR => {
                    errors += new IllegalBinding(param.context, s"Cannot bind set literal to '${param.name.text}' as it is declared as scalar.")
                  }
                  case _ =>
                }
                case template: StringTemplate => param.cardinality match {
                  case VariableCardinality.SET => {
                    errors += new IllegalBinding(param.context,
                      s"Cannot bind string template to '${param.name.text}' as it is declared as set.")
                  }
                  case _ =>
                }
                case _ =>
              }
            }
            case None => Unit
          }
        }
        case _ =>
      })(system)

      if (errors.isEmpty) Right(system) else Left(errors)
    }
  }

  val ParameterResolution: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    {
      val errors = new ListBuffer[CompilationError]()

      // Distinguishes a name that exists as a local variable of the process from a name the
      // process does not know at all, so the message can say which.
      def createError(process: ProcessDeclaration, binding: ParamBinding) = {
        process.resolveVariable(binding.name) match {
          case Right(variable) => errors += new IllegalBinding(binding.name.context,
            s"Cannot bind to '${variable.name.text}' because it is local to workflow '${process.name.text}'.")
          case Left(_) => errors += new UnresolvedIdentifier(binding.name,
            s"Process '${process.name.text}' does not declare a parameter named '${binding.name.text}'.")
        }
      }

      accept(node => node match {
        case binding: ParamBinding => {
          val processRef =
            binding.parent.get.asInstanceOf[ProcessReference]
          val process = processRef.decl.get

          process.lookupParameter(binding.name) match {
            case Some(parameter) => {
              // Check for sets and scalars
              if (!VariableCardinality.isCompatible(parameter.cardinality, binding.value.cardinality)) {
                errors += new IllegalBinding(binding.name.context, s"Cannot bind to '${parameter.name.text}' as it has different cardinality (scalar vs set).")
              } else {
                // Check direction of the bindings (input or output)
                parameter.getType().get match {
                  // An output parameter must be bound to a variable reference whose declaration is
                  // not an input. It must also be listed among the reference's output bindings,
                  // and both errors can be reported for one binding.
                  case VariableKind.OUTPUT => {
                    binding.value match {
                      case varRef: VariableReference => {
                        varRef.decl.get.getType.get match {
                          case VariableKind.INPUT => errors += new IllegalBinding(binding.name.context, s"Cannot bind output parameter '${parameter.name.text}' to input parameter '${varRef.decl.get.name.text}'.")
                          case _ => binding.decl = Some(parameter)
                        }
                      }
                      case _ => errors += new IllegalBinding(binding.name.context,
                        s"Output parameter '${parameter.name.text}' can only be bound to an instance variable.")
                    }
                    // Make sure this output binding is in the output list
                    if (processRef.inputBindings.contains(binding)) {
                      errors += new IllegalBinding(binding.name.context,
                        s"Output parameter '${parameter.name.text}' must be added to the output bindings.")
                    }
                  }
                  case _ => {
                    binding.value match {
                      case varRef: VariableReference => {
                        // A required parameter with no default cannot receive an optional
                        // parameter's value, because that value might be absent at run time.
                        // `decl` is only set when this check passes.
                        if (!parameter.isOptional && !parameter.defaultValue.isDefined &&
                          varRef.decl.get.isInstanceOf[Parameter] && varRef.decl.get.asInstanceOf[Parameter].isOptional) {
                          errors += new IllegalBinding(binding.name.context,
                            s"Cannot bind optional variable '${varRef.decl.get.name.text}' to required parameter '${parameter.name.text}'.")
                        } else {
                          binding.decl = Some(parameter)
                        }
                      }
                      case _ => binding.decl = Some(parameter)
                    }

                    // Make sure this input binding is in the input list
                    if (processRef.outputBindings.contains(binding)) {
                      errors += new IllegalBinding(binding.name.context,
                        s"Input parameter '${binding.name.text}' must be added to the input bindings.")
                    }
                  }
                }
              }
            }
            case None => {
              process match {
                // A task's varargs parameter absorbs names it does not declare, and these bindings
                // are treated as outputs.
                case task: TaskDeclaration => task.getVarArgs match {
                  // Varargs are outputs, so make sure this output binding is in the output list
                  case Some(parameter) => if (processRef.inputBindings.contains(binding)) {
                    errors += new IllegalBinding(binding.name.context,
                      s"Output parameter '${binding.name.text}' must be added to the output bindings.")
                  } else {
                    binding.decl = Some(parameter)
                  }
                  case None => createError(process, binding)
                }
                case _ => createError(process, binding)
              }
            }
          }
        }
        case _ => Unit
      })(system)

      if (errors.isEmpty) Right(system) else Left(errors)
    }
  }

  val RequiredParameterCheck: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    {
      val errors = new ListBuffer[CompilationError]()

      accept(node => node match {
        case ref: ProcessReference => {
          // Relies on ParameterResolution having set `decl` on every binding.
          val bound = ref.bindings.map(_.decl.get)
          val process = ref.decl.get

          // A parameter is required when it has no default, is not optional and is not an output.
          // For example, for p(a, b optional, c = "x"), a reference that binds only b reports a as
          // missing.
          val missing =
            process.parameters.filter(p =>
              !p.defaultValue.isDefined && !p.isOptional &&
                !process.isOutputParameter(p)).filterNot(bound.toSet)

          missing.foreach(m => errors += new IllegalBinding(ref.name.context,
            s"Required parameter '${m.name.text}' must be bound by process reference."))
        }
        case _ =>
      })(system)

      if (errors.isEmpty) Right(system) else Left(errors)
    }
  }

  val ProcessCircularityCheck: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    system.findMainWorkflow match {
      case Right(main) =>
        try {
          // Cycle detection is delegated to the declaration visitor started at main, which signals
          // a cycle by throwing a CompilationError. Only one such error is returned, and only
          // processes reachable from main are examined.
          acceptDeclarationVisitor(EmptyVisitor, EmptyVisitor)(main)
          Right(system)
        } catch {
          case c: CompilationError => Left(List(c))
        }
      case Left(_) => Right(system)
    }
  }

  val TaskInheritanceCircularityCheck: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    {
      val errors = new ListBuffer[CompilationError]()

      collectTasks(system).foreach(task => {
        val cycle = new Stack[TaskDeclaration]()

        var current = task
        // Follows the `extends` chain, pushing each task, until a task repeats or a task without
        // an extension is reached.
        while (!cycle.contains(current) && current.extension.isDefined) {
          cycle.push(current)
          current = current.extension.get.decl.get.asInstanceOf[TaskDeclaration]
        }

        // The loop stops on a task that still has an extension only when that task repeated. For
        // example, with A extends B and B extends A, starting at A pushes A and B, returns to A,
        // and reports "A -> B -> A".
        if (current.extension.isDefined) {
          errors += new CircularTaskInheritanceDeclaration(task.context,
            s"Circular declaration of task inheritance detected: ${(cycle.reverse.map(_.name.text)).mkString(" -> ")} -> ${task.name.text}.")
        }
      })

      if (errors.isEmpty) Right(system) else Left(errors)
    }
  }

  val TaskTransitionConsistencyCheck: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    {
      val errors = new ListBuffer[CompilationError]()

      collectTasks(system).foreach(task => {
        // Only base tasks are checked. A task that extends another is exempt from needing its own
        // INIT source and END target transitions.
        if (!task.extension.isDefined) {
          if (!task.transitionStatements.exists(t => t.sourceState.text == "INIT")) {
            errors += new InvalidStateMachine(task.context, s"Task '${task.name.text}' does not define a INIT state.")
          }
          if (!task.transitionStatements.exists(t => t.targetState.text == "END")) {
            errors += new InvalidStateMachine(task.context, s"Task '${task.name.text}' does not define a END state.")
          }
        }
      })

      if (errors.isEmpty) Right(system) else Left(errors)
    }
  }

  val StringTemplateSegmentsCheck: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    {
      val errors = new ListBuffer[CompilationError]()

      accept(node => node match {
        case template: StringTemplate =>
          // Templates that are import paths are skipped, matching NameResolution, which leaves
          // their variables without a declaration.
          if (!template.parent.get.isInstanceOf[Import]) {
            template.segments.foreach(s => s match {
              // A set-valued variable has no single string form, so it cannot be spliced into a
              // template.
              case varRef: VariableReference => varRef.decl.get.cardinality match {
                case VariableCardinality.SET => errors += new IllegalBinding(varRef.reference.context,
                  s"Cannot use set variable '${varRef.reference.text}' in string template.")
                case _ => Unit
              }
              case _ =>
            })
          }
        case _ =>
      })(system)

      if (errors.isEmpty) Right(system) else Left(errors)
    }
  }

  val ForAllBindingCheck: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    {
      val errors = new ListBuffer[CompilationError]()

      accept(node => node match {
        case forall: ForAll => {
          // Forall needs a SET or ANY binding. A variable reference binding is additionally
          // rejected when it refers to an optional parameter, which could have no value to
          // iterate.
          forall.binding.cardinality match {
            case VariableCardinality.SCALAR => errors += new IllegalBinding(forall.context,
              s"Forall must bind '${forall.variable.name.text}' to a set variable, set literal or predicate literal.")
            case _ => forall.binding match {
              case varRef: VariableReference => {
                if (varRef.decl.get.isInstanceOf[Parameter] && varRef.decl.get.asInstanceOf[Parameter].isOptional) {
                  errors += new IllegalBinding(forall.context,
                    s"Cannot bind forall variable '${forall.variable.name.text}' to an optional parameter.")
                }
              }
              case _ =>
            }
          }
        }
        case _ => Unit
      })(system)

      if (errors.isEmpty) Right(system) else Left(errors)
    }
  }

  val MessageTypeCheck: WorkflowSystem => Either[Seq[CompilationError], WorkflowSystem] = { system: WorkflowSystem =>
    {
      val errors = new ListBuffer[CompilationError]()

      accept(node => node match {
        case t: ParameterMessageType => {
          // The type name must exist in the TaskConfig descriptor as either a message or an enum
          // type; a null from both lookups means it is unknown.
          if (TaskConfig.getDescriptor.findMessageTypeByName(t.name.text) == null &&
            TaskConfig.getDescriptor.findEnumTypeByName(t.name.text) == null) {
            errors += new InvalidParameterDeclaration(t.name.context, s"Cannot find message or enum type '${t.name.text}' in task config protocol.")
          }
        }
        case _ => Unit
      })(system)

      if (errors.isEmpty) Right(system) else Left(errors)
    }
  }

  /**
   * Warns when the main workflow has outputs, since the message says they will be ignored. Without
   * a main workflow no warning is given.
   */
  val MainWorkflowHasNoOutputParameter: WorkflowSystem => List[CompilationWarning] = { system: WorkflowSystem =>
    system.findMainWorkflow match {
      case Right(main) => {
        if (!main.output.isEmpty) {
          List(new CompilationWarning(main.name.context,
            s"Main workflow '${main.name.text}' shoud not have output parameters. They will be ignored."))
        } else {
          Nil
        }
      }
      case Left(_) => Nil
    }
  }

  /**
   * Output parameters and instance variables of workflows, and instance variables of forall and
   * restartable blocks, are flagged when they carry an optional flag. Their lists are optional and
   * are checked only when present.
   */
  val ParametersThatCannotBeOptional: WorkflowSystem => ListBuffer[CompilationWarning] = { system: WorkflowSystem =>
    val warnings = new ListBuffer[CompilationWarning]()

    def checkNotOptional(list: List[Parameter], msg: String) = {
      list.map(p => if (p.isOptional)
        warnings += new CompilationWarning(p.context,
          s"${msg} '${p.name.text}' does not need an optional flag.")
        else
          ()
      )
    }

    accept(node => node match {
      case w: WorkflowDeclaration => {
        w.output.map(checkNotOptional(_, "Output parameter"))
        w.instance.map(checkNotOptional(_, "Instance variable"))
      }
      case f: ForAll => f.instance.map(checkNotOptional(_, "Instance variable"))
      case r: Restartable => r.instance.map(checkNotOptional(_, "Instance variable"))
      case _ => Unit
    })(system)

    warnings
  }
}
