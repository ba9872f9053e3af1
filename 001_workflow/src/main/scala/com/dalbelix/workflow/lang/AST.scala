package com.dalbelix.workflow.lang

import java.net.URI

import scala.collection.mutable.ListBuffer
import org.parboiled.buffers.InputBuffer
import scala.util.{Success, Failure, Try}
import org.parboiled.support.Position

object AST {

  lazy val emptyCtx = Context(new Position(0,0), new Position(0,0))

  object VariableKind extends Enumeration {
    type VariableKind = Value
    val INPUT, OUTPUT, INSTANCE = Value
  }

  object VariableCardinality extends Enumeration {
    type VariableCardinality = Value

    /**
     * A scalar variable has cardinality one and holds an atomic value (e.g. a
     * string or a number).
     */
    val SCALAR = Value

    /**
     * A set contains multiple distinct (i.e. a variable can only  occur once in a set)
     * values.
     */
    val SET = Value

    /**
     * Any value is applicable for this variable or we don't know it's value at
     * at compile time.
     */
    val ANY = Value


    /**
     * ANY matches everything. Example: (ANY, SET) and (SCALAR, SCALAR) are compatible, (SCALAR,
     * SET) is not.
     */
    def isCompatible(a: VariableCardinality, b: VariableCardinality) = {
      a == ANY || b == ANY || a == b
    }
  }

  object TextLiteralKind extends Enumeration {
    type TextLiteralKind = Value
    val BOOLEAN, INTEGER, STRING = Value
  }

  sealed trait Node extends Product {
    var parent: Option[Node] = None
    /**
     * This is cached on first access, so parent must be set before anything reads it. A node
     * without a parent that is not a WorkflowSystem fails the cast with a ClassCastException.
     */
    lazy val system: WorkflowSystem =
      if (parent.isEmpty)
        this.asInstanceOf[WorkflowSystem]
      else
        parent.get.system

    /**
     * A direct child of the WorkflowSystem is taken to be its CompilationUnit, and deeper nodes
     * inherit that unit. The root itself has no unit.
     */
    lazy val unit: Option[CompilationUnit] =
      if (parent.isEmpty)
        None
      else
        parent.get match {
          case ws: WorkflowSystem => Some(this.asInstanceOf[CompilationUnit])
          case n => n.unit
        }

    /**
     * Performs a compile-time consistency check on the information represented
     * by this node. This method can be overwritten by concrete AST nodes to
     * specify node-specific checks. The default implementation does not check
     * anything.
     *
     * @return None if no consistency problem was detected or Some containing a
     *         sequence of errors.
     */
    def checkConsistency(): Option[Seq[CompilationError]] = None

    /**
     * Resolves a variable that was declared in the scope of the current node.
     *
     * @param name the identifier of the variable to resolve
     * @return either the corresponding variable declaration or an error
     */
    def resolveVariable(name: Identifier): Either[UnresolvedIdentifier,
      VariableDeclaration] =
      // Lookup walks up to the root. The root has no parent and returns the unresolved error.
      parent match {
        case Some(p) => p.resolveVariable(name)
        case None =>
          Left(UnresolvedIdentifier(name, "Could not resolve variable " +
            "identified by '" + name.text + "'"))
      }

    def resolveProcess(name: Identifier): Either[UnresolvedIdentifier,
      ProcessDeclaration] =
      // Processes are always resolved at the root, which forces the system lazy val.
      system.resolveProcess(name)
  }

  protected def detectDuplicateIdentifiers[T](list: Seq[T],
                                              extract: T => Identifier,
                                              messageTemplate: String): Option[Seq[CompilationError]] = {
    val errors = new ListBuffer[CompilationError]()
    // Grouping is by name text. Exactly one error is reported per duplicated name, at its first
    // occurrence in list order. Example: a, b, a, a yields one error for "a". Error order across
    // names is not defined.
    val grouped = list.map(extract).groupBy(_.text)
    grouped.foreach {
      case (text, group) if group.size > 1 =>
        errors += DuplicatedIdentifier(group(0),
          messageTemplate.format(text))
      case _ =>
    }
    if (!errors.isEmpty)
      Some(errors)
    else
      None
  }

  protected def lookupVariableInDeclarations[T <: VariableDeclaration](name: Identifier,
                                            declarations: List[T]): Option[T] = {
    // The first declaration with a matching name wins, so an earlier entry shadows later
    // duplicates.
    declarations.find(v => v.lookupVariable(name).isDefined)
  }

  /**
   * The root node of the abstract syntax tree that contains all compilation
   * units that comprise this system.
   */
  case class WorkflowSystem(units: List[CompilationUnit],
                            mainUnit: Option[CompilationUnit] = None,
                            mainWorkflow: Option[String] = Some("main")) extends Node {
    /**
     * With no main name, the error uses "main". If mainUnit is set, only that unit is searched.
     * Zero matches means missing, and two or more means duplicated.
     */
    def findMainWorkflow(): Either[CompilationError, WorkflowDeclaration] = {
      if (mainWorkflow.isEmpty)
        Left(MissingMainWorkflow("main", mainUnit))
      else {
        val main = mainWorkflow.get
        val searchSpace = if (mainUnit.isDefined)
          List(mainUnit.get)
        else
          units
        searchSpace.flatMap(unit =>
          unit.members.collect { case m: WorkflowDeclaration if m.name.text == main => m }) match {
          case List() => Left(MissingMainWorkflow(main, mainUnit))
          case List(m) => Right(m)
          case _ => Left(DuplicatedMainWorkflow(main, mainUnit))
        }
      }
    }

    override def resolveProcess(name: Identifier): Either[UnresolvedIdentifier, ProcessDeclaration] = {
      // The view stops at the first unit declaring the name, so the earliest unit in the list
      // wins.
      units.view.flatMap(unit => unit.lookupProcess(name)).headOption match {
        case Some(process) => Right(process)
        case None =>
          Left(UnresolvedIdentifier(name, "Could not resolve process " +
            "identified by '" + name.text + "'"))
      }
    }

    override def checkConsistency(): Option[Seq[CompilationError]] = {
      val allProcesses = for (
        unit <- units;
        p <- unit.members.collect { case pd: ProcessDeclaration => pd })
      yield p
      // Processes named "main" are exempt, so several units may each declare one. findMainWorkflow
      // reports duplicates only within its own search space.
      detectDuplicateIdentifiers[ProcessDeclaration](
        allProcesses.filter(p => p.name.text != "main"),
       _.name, "Duplicated process name '%s'.")
    }
  }

  /**
   * A compilation unit has a list of members, which can be processes,
   * imports, or comments. Each compilation unit can be associated with a path.
   */
  case class CompilationUnit(members: List[TopLevelNode]) extends Node {

    /**
     * Location of this compilation unit, if known.
     */
    var path: Option[URI] = None
    var buffer: Option[InputBuffer] = None

    def lookupProcess(name: Identifier): Option[ProcessDeclaration] = {
      // The first process declaration in member order that matches wins.
      members.iterator.collect { case p: ProcessDeclaration => p.lookupProcess(name)}.collectFirst { case Some(p) => p}
    }
  }

  /**
   * A node that is allowed as a top-level declaration in a compilation unit.
   */
  sealed trait TopLevelNode extends Node {

    /**
     * A comment associated with this top-level node.
     */
    var comment: Option[Comment] = None
  }

  case class Import(file: StringTemplate, context: Context)
    extends TopLevelNode {
    var path: Option[URI] = None
    var ref: Option[CompilationUnit] = None
  }

  /**
   * A process declaration can refer to a workflow, a task or a synchronizer
   * declaration. All can be parameterized and therefore this trait offers
   * common functionality to resolve these parameters.
   */
  sealed trait ProcessDeclaration extends NameDeclaration {
    val parameters: List[Parameter]

    def isOutputParameter(param: Parameter): Boolean

    val context: Context

    var references = new ListBuffer[ProcessReference]()

    // Implementations declare parameters as a lazy val because this trait body runs before the
    // case class body. A strict val would still be null here and the foreach would throw a
    // NullPointerException.
    parameters foreach { p => p.process = Some(this)}

    def lookupProcess(name: Identifier): Option[ProcessDeclaration] = {
      if (this.name.text == name.text)
        Some(this)
      else
        None
    }

    def lookupParameter(name: Identifier): Option[Parameter] = {
      lookupVariableInDeclarations[Parameter](name, parameters)
    }
  }

  case class Synchronizer(name: Identifier,
                          formals: List[Parameter],
                          context: Context)
    extends TopLevelNode with ProcessDeclaration with VariableHolder {
    lazy val parameters = formals
    lazy val variables = parameters

    override def isOutputParameter(param: Parameter): Boolean = false

    /**
     * Here super is VariableHolder's duplicate-name check. Its errors are merged with the formals
     * check, and None is returned only when both pass.
     */
    override def checkConsistency(): Option[Seq[CompilationError]] = {
      super.checkConsistency() match {
        case None => checkFormals()
        case Some(errors) => checkFormals() match {
          case None => Some(errors)
          case Some(errors2) => Some(errors ++ errors2)
        }
      }
    }

    def checkFormals(): Option[Seq[CompilationError]] = {
      val errors = new ListBuffer[CompilationError]()
      formals.foreach { param =>
        // This is an if/else chain, so a parameter that is both optional and a set reports only
        // the optional error.
        if (param.isOptional)
          errors += InvalidParameterDeclaration(param.context,
            "Optional parameters are not allowed in synchronizers: '" +
              param.name.text + "'")
        else if (param.isSet)
          errors += InvalidParameterDeclaration(param.context,
            "Set parameters are not allowed in synchronizers: '" +
              param.name.text + "'")
      }
      if (!errors.isEmpty)
        Some(errors)
      else
        None
    }

    def getVariableKind(variable: VariableDeclaration): Try[VariableKind.VariableKind] = {
      if (formals.contains(variable))
        Success(VariableKind.INPUT)
      else
        Failure(new Exception("Variable '" + variable.name.text +
          "'was not declared by synchronizer '" + name.text + "'."))
    }
  }

  case class WorkflowDeclaration(name: Identifier,
                                 input: Option[List[Parameter]],
                                 output: Option[List[Parameter]],
                                 instance: Option[List[Parameter]],
                                 expression: WorkflowExpression,
                                 context: Context)
    extends TopLevelNode with ProcessDeclaration with VariableHolder {
    lazy val variables = parameters ++ instance.getOrElse(List())

    lazy val parameters = input.getOrElse(List()) ++ output.getOrElse(List())

    /**
     * This is always Some, and empty when there are no inputs or none is marked as a start
     * parameter.
     */
    lazy val startParameters: Option[List[Parameter]] =
      Some(input.getOrElse(List()).filter(_.isStartParam))

    override def isOutputParameter(param: Parameter): Boolean =
      output.isDefined && output.get.contains(param)

    def getVariableKind(variable: VariableDeclaration): Try[VariableKind.VariableKind] = {
      // Input is checked before output, so a parameter found in both lists is reported as INPUT.
      // contains uses case-class equality, not identity.
      if (input.isDefined && input.get.contains(variable))
        Success(VariableKind.INPUT)
      else if (output.isDefined && output.get.contains(variable))
        Success(VariableKind.OUTPUT)
      else if (instance.isDefined && instance.get.contains(variable))
        Success(VariableKind.INSTANCE)
      else
        Failure(new Exception("Variable '" + variable.name.text +
          "'was not declared by workflow '" + name.text + "'."))
    }
  }

  /**
   * A task can have two types. It can either be elemental or composed. An
   * elemental task declaration has no extension and no subtask declarations.
   * Composed tasks consist of one ore more subtask declarations. They can be
   * initialized by the parent declaration, as well.
   */
  case class TaskDeclaration(name: Identifier,
                             input: Option[List[Parameter]],
                             output: Option[List[Parameter]],
                             extension: Option[ProcessReference],
                             statements: List[TaskStatement],
                             context: Context)
    extends TopLevelNode with ProcessDeclaration with VariableHolder {
    lazy val variables = parameters

    lazy val parameters = input.getOrElse(List()) ++ output.getOrElse(List())

    /**
     * Checks whether the provided parameter is an output parameter of this
     * task.
     */
    override def isOutputParameter(param: Parameter): Boolean =
      output.isDefined && output.get.contains(param)

    /**
     * A varargs declaration allows passing a variable number of arguments to an
     * external task executable.
     */
    lazy val getVarArgs: Option[Parameter] =
      // Only output parameters are searched, and the first one decorated with VarArgs is returned.
      output.flatMap(o => o.find(p => p.decoration.contains(VarArgs)))

    /**
     * A task may define a number of sub-tasks.
     */
    var subtasks: ListBuffer[TaskDeclaration] = new ListBuffer

    /**
     * Returns all transitions declarations that apply to this task declaration.
     * This list includes transitions that are inherited from parent
     * declarations.
     */
    lazy val transitions: List[Transition] = {
      val parentTransitions = extension match {
        // This requires the extension reference to be resolved already (decl.get) and to point to
        // a task. A workflow or synchronizer here fails the cast.
        case Some(ref) => ref.decl.get.asInstanceOf[TaskDeclaration].transitions
        case None => List()
      }
      val transitions = transitionStatements
      // The task's own transitions come first. An inherited transition is dropped when an own
      // transition has the same source state and action, whatever its target or type. Example:
      // parent (a, run) and (b, stop) plus own (a, run) gives own (a, run) then parent (b, stop).
      transitions ++ parentTransitions.filterNot(parentTransition => {
        transitions.exists(subTransition => {
          subTransition.sourceState.text == parentTransition.sourceState.text &&
            subTransition.action.text == parentTransition.action.text
        })
      })
    }

    lazy val transitionStatements: List[Transition] = {
      val transitions = new ListBuffer[Transition]()
      statements.foreach { s =>
        s match {
          case t: Transition => transitions += t
          case _ =>
        }
      }
      transitions.toList
    }

    def getVariableKind(variable: VariableDeclaration): Try[VariableKind.VariableKind] = {
      if (input.isDefined && input.get.contains(variable))
        Success(VariableKind.INPUT)
      else if (output.isDefined && output.get.contains(variable))
        Success(VariableKind.OUTPUT)
      else
        Failure(new Exception("Variable '" + variable.name.text +
          "'was not declared by task '" + name.text + "'."))
    }
  }

  /**
   * multiline sits in a second parameter list, so it takes no part in equals, hashCode or pattern
   * matching. The same holds for Text.kind and JSONObject.context.
   */
  case class Comment(text: String)(val multiline: Boolean) extends TaskStatement
    with TopLevelNode {
    var target: Option[TopLevelNode] = None
  }

  sealed trait TaskStatement extends Node

  case class Transition(sourceState: Identifier,
                        actionDirection: Option[Node],
                        actionType: Option[Identifier],
                        action: Identifier,
                        targetState: Identifier,
                        context: Context)
    extends TaskStatement {
    /**
     * Transitions without an explicit type are treated as "driver".
     */
    def getActionType = actionType.map(_.text).getOrElse("driver")

    override def checkConsistency(): Option[Seq[CompilationError]] = {
      actionType match {
        case Some(t)
          // Only these three action types pass, compared case-sensitively. An absent type is
          // accepted.
          if (t.text != "console" && t.text != "driver" && t.text != "internal") =>
          Some(List(InvalidTransitionType(t.context,
            "Transition type must be 'driver', 'console' or 'internal'.")))
        case _ => None
      }
    }
  }

  case object InputAction extends Node

  sealed trait ParameterDecoration extends Node {
    def value: String
  }

  case class ParameterMessageType(name: Identifier) extends ParameterDecoration {
    override def value = ": " + name.text
  }

  case object OptionalParameter extends ParameterDecoration {
    override def value = "?"
  }

  case object SetParameter extends ParameterDecoration {
    override def value = "*"
  }

  case object VarArgs extends ParameterDecoration {
    override def value = "..."
  }

  case class Parameter(name: Identifier,
                       decoration: List[ParameterDecoration],
                       default: Option[Expression],
                       context: Context) extends VariableDeclaration {
    var process: Option[ProcessDeclaration] = None
    lazy val isOptional = decoration.contains(OptionalParameter)
    lazy val isSet = decoration.contains(SetParameter)
    def cardinality: VariableCardinality.VariableCardinality = if (isSet)
      VariableCardinality.SET
    else
      VariableCardinality.SCALAR
    /**
     * Checks use this var, so a default replaced after construction is what gets validated.
     */
    var defaultValue = default

    /**
     * Returns the message type definition (if any) that is associated with this
     * parameter.
     */
    lazy val messageType: Option[String] =
      decoration.collectFirst({case p: ParameterMessageType => p}).map(_.name.text)

    /**
     * Signals whether that parameter is used to pass an initial value at start
     * time to a workflow.
     */
    var isStartParam = false

    /**
     * Check consistency of parameter decorations and the default value if it
     * exists. This method verifies that:
     * - there is only one message type definition
     * - optional parameters have no default value
     * - only constant variable bindings are allowed as default values
     *
     * @return a sequence of compilation errors or [[None]]
     */
    override def checkConsistency(): Option[Seq[CompilationError]] = {
      val errors = new ListBuffer[CompilationError]()
      // messageType below takes the first of several, so more than one is rejected here.
      if (decoration.count(_.isInstanceOf[ParameterMessageType]) > 1) {
        errors +=
          InvalidParameterDeclaration(context,
            "Parameter can only have one message type definition.")
      }
      if (defaultValue.isDefined) {
        // Checking continues after this error, so an optional parameter with a non-constant
        // default gets two errors.
        if (isOptional)
          errors += InvalidDefaultValue(context,
            "Default value cannot be used together with an optional parameter.")
        val msg = "Currently, only string constants, empty or constant sets " +
          "and predicate literals are allowed as default values."
        // Case order matters. The guarded non-constant cases must precede the unguarded SetLiteral
        // and StringTemplate cases, or non-constant defaults would be accepted. Predicate literals
        // are always accepted.
        defaultValue.get match {
          case PredicateLiteral(name) =>
          case s: SetLiteral if !s.isConstant =>
            errors += InvalidDefaultValue(context, msg)
          case t: StringTemplate if !t.isConstant =>
            errors += InvalidDefaultValue(context, msg)
          case s: SetLiteral =>
          case t: StringTemplate =>
          case _ =>
            errors += InvalidDefaultValue(context, msg)
        }
      }
      if (!errors.isEmpty)
        Some(errors)
      else
        None
    }
  }

  case class StringTemplate(segments: List[TemplateSegment],
                            context: Context) extends Expression {
    def cardinality = VariableCardinality.SCALAR
    lazy val isConstant =
      // A template is constant only when every segment is Text. An empty template is constant with
      // value "".
      !segments.exists(!_.isInstanceOf[Text])
    /**
     * Segments are joined in order, and a variable reference contributes its name, not its value.
     * Example: Text("a-") then reference x gives "a-x".
     */
    lazy val value = segments.foldLeft("")((t, current) => t + current.text)
  }

  sealed trait Expression extends Node {
    def cardinality: VariableCardinality.VariableCardinality
  }

  sealed trait SimpleWorkflowExpression extends WorkflowExpression

  sealed trait TemplateSegment extends Node {
    def text: String
  }

  case class SetLiteral(values: List[Expression]) extends Expression {
    def cardinality = VariableCardinality.SET
    lazy val isConstant =
      // An empty set counts as constant. Any predicate literal, variable reference or non-constant
      // template makes the set non-constant.
      !values.exists({ v =>
        !(v.isInstanceOf[Text] ||
          (v.isInstanceOf[StringTemplate] && v.asInstanceOf[StringTemplate].isConstant)
          )
      })
  }

  case class Text(text: String)(
    val kind: TextLiteralKind.TextLiteralKind = TextLiteralKind.STRING)
    extends TemplateSegment

  case class VariableReference(reference: Identifier) extends Expression
  with TemplateSegment {
    var decl: Option[VariableDeclaration] = None

    /**
     * This throws until name resolution has set decl.
     */
    def cardinality = decl.get.cardinality

    lazy val text = reference.text
  }

  /**
   * Node that encodes a JSON object that occurs on the right hand side of a
   * parameter binding for an external process.
   */
  case class JSONObject(text: String)(val context: Context) extends Expression {
    def cardinality = VariableCardinality.SCALAR
  }

  sealed trait VariableDeclaration extends NameDeclaration {
    def cardinality: VariableCardinality.VariableCardinality
    def lookupVariable(name: Identifier): Option[VariableDeclaration] = {
      if (this.name.text == name.text)
        Some(this)
      else
        None
    }

    /**
     * A declaration resolves to itself when the name matches, and otherwise defers to its parent
     * chain.
     */
    override def resolveVariable(name: Identifier):
    Either[UnresolvedIdentifier, VariableDeclaration] = {
      lookupVariable(name) match {
        case Some(x) => Right(x)
        case None => super.resolveVariable(name)
      }
    }

    /**
     * The parent must be a VariableHolder. Any other parent, or no parent, throws instead of
     * returning a Failure.
     */
    def getType(): Try[VariableKind.VariableKind] = {
      parent.get.asInstanceOf[VariableHolder].getVariableKind(this)
    }
  }

  case class ParamBinding(name: Identifier,
                          value: Expression,
                          context: Context) extends Node {
    var decl: Option[Parameter] = None
  }

  /**
   * An expression on the right side of a process declaration. These expressions
   * define how complex workflows are composed out of elemental tasks.
   */
  sealed trait WorkflowExpression extends Node

  case class ProcessReference(name: Identifier,
                              inputBindings: List[ParamBinding],
                              outputBindings: List[ParamBinding],
                              mixedBindings: List[ParamBinding] = List(),
                              context: Context) extends SimpleWorkflowExpression {
    /**
     * Bindings from all three lists are combined, so the duplicate check also catches the same
     * name bound in two lists.
     */
    lazy val bindings = inputBindings ++ outputBindings ++ mixedBindings

    var decl: Option[ProcessDeclaration] = None

    override def checkConsistency() = {
      detectDuplicateIdentifiers[ParamBinding](bindings,
        _.name,"Duplicated parameter binding '%s'.")
    }
  }

  case class ForAll(variable: Parameter,
                    binding: Expression,
                    expr: WorkflowExpression,
                    max: Option[Expression],
                    instance: Option[List[Parameter]],
                    context: Context)
    extends SimpleWorkflowExpression with VariableHolder {
    /**
     * The loop variable precedes the instance parameters, so it shadows an instance parameter of
     * the same name. Only instance parameters get a kind from getVariableKind, and the loop
     * variable yields a Failure.
     */
    lazy val variables = List(variable) ++ instance.getOrElse(List())

    def getVariableKind(variable: VariableDeclaration): Try[VariableKind.VariableKind] = {
      if (instance.isDefined && instance.get.contains(variable))
        Success(VariableKind.INSTANCE)
      else
        Failure(new Exception("Variable '" + variable.name.text +
          "'was not declared by forall."))
    }
  }

  case class Restartable(body: WorkflowExpression,
                         cleanup: Option[WorkflowExpression],
                         instance: Option[List[Parameter]],
                         context: Context)
    extends WorkflowExpression with VariableHolder {
    lazy val variables = instance.getOrElse(List())

    def getVariableKind(variable: VariableDeclaration): Try[VariableKind.VariableKind] = {
      if (instance.isDefined && instance.get.contains(variable))
        Success(VariableKind.INSTANCE)
      else
        Failure(new Exception("Variable '" + variable.name.text +
          "'was not declared restartable."))
    }
  }

  case class ParallelComposition(lhs: WorkflowExpression,
                                 rhs: List[WorkflowExpression],
                                 context: Context) extends WorkflowExpression

  case class SequentialComposition(lhs: WorkflowExpression,
                                   rhs: List[WorkflowExpression],
                                   context: Context) extends WorkflowExpression

  object ParameterByNameComparator extends Ordering[Parameter] {
    /**
     * This is String.compareTo order: case-sensitive and by UTF-16 code unit.
     */
    def compare(o1: Parameter, o2: Parameter): Int = o1.name.text.compare(o2.name.text)
  }

  /**
   * A predicate literal holds an _inline_ predicate definition.
   */
  case class PredicateLiteral(name: Identifier) extends Expression with TemplateSegment {
    lazy val text: String = name.text
    var assumedCardinality: Option[VariableCardinality.VariableCardinality] = None

    def cardinality: VariableCardinality.VariableCardinality = {
      // Without an assumed cardinality a predicate literal may stand for a
      // scalar as well as a set.
      assumedCardinality match {
        case None => VariableCardinality.ANY
        case Some(c) => c
      }

    }
  }

  final case class Context(from: Position, to: Position) extends Node {
    override def toString = from + " to " + to
  }

  case class Identifier(text: String, context: Context) extends Node

  /**
   * A declaration that introduces a name.
   */
  sealed trait NameDeclaration extends Node {
    def name: Identifier
  }

  /**
   * A node that can have variable declarations.
   */
  sealed trait VariableHolder extends Node {

    val variables: List[VariableDeclaration]

    /**
     * Own variables are searched first, in list order. If none matches, lookup continues up the
     * parent chain.
     */
    override def resolveVariable(name: Identifier):
    Either[UnresolvedIdentifier, VariableDeclaration] = {
      lookupVariableInDeclarations[VariableDeclaration](name, variables) match {
        case Some(x) => Right(x)
        case None => super.resolveVariable(name)
      }
    }

    /**
     * For workflows, variables include input, output and instance parameters, so one name reused
     * across these lists is flagged.
     */
    override def checkConsistency(): Option[Seq[CompilationError]] = {
      detectDuplicateIdentifiers[VariableDeclaration](variables, _.name,
        "Duplicated variable name '%s'.")
    }

    def getVariableKind(variable: VariableDeclaration): Try[VariableKind.VariableKind]

  }
}
