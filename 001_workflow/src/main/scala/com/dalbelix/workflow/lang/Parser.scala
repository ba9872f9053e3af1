/*
 * Turns workflow-language source text into AST nodes using a parboiled grammar: a compilation unit
 * made of imports, main, workflow, synchronizer and task declarations, and comments. Top-level
 * rules descend through workflow expressions (parallel over sequential over simple), parameter
 * lists, bindings, literals and string templates, down to identifiers, whitespace and comment
 * rules. Each node-building action calls createContext, so every node gets the source span of the
 * rule that built it. Comments inside declarations are consumed without producing nodes, while
 * top-level comments become Comment nodes.
 */
package com.dalbelix.workflow.lang

import com.dalbelix.workflow.lang.AST._
import org.apache.commons.lang.StringEscapeUtils
import org.parboiled.scala._
import org.parboiled.{MatcherContext, Context}
import org.parboiled.matchers.CustomMatcher

/**
 * Rules refer to each other recursively, for example ParallelComposition reaches itself again
 * through parenthesised groups in SimpleWorkflowExpression; parboiled's rule wrapper builds each
 * rule once, which makes this recursion possible.
 */
class Parser extends org.parboiled.scala.Parser {

  // we use the built-in parse tree building ...
  override val buildParseTree = true

  /**
   * oneOrMore means empty or whitespace-only input fails, and EOI makes the parse fail if anything
   * is left unconsumed at the end.
   */
  def CompilationUnit: Rule1[CompilationUnit] = rule {
    OptWS ~ oneOrMore(TopLevelNode, separator = OptWS) ~ OptWS  ~ EOI ~~> AST.CompilationUnit
  }

  /**
   * A top-level // or # comment must end with a line break because SingleLineComment requires NL,
   * so such a comment on the last line without a trailing newline does not match.
   */
  def TopLevelNode: Rule1[TopLevelNode] = rule { Import | MainWorkflowDeclaration | WorkflowDeclaration | Synchronizer | TaskDeclaration | Comment }

  /**
   * The file is a StringTemplate, so it may contain $(name) or $(`pred) references as well as
   * plain text.
   */
  def Import:Rule1[Import] = rule {
    "import" ~ WS ~ StringTemplate ~~> withContext((file:StringTemplate, context:Context[Any]) => AST.Import(file, createContext(context)))
  }

  /**
   * oneOrMore means a synchronizer needs at least one parameter; empty parentheses do not match.
   */
  def Synchronizer: Rule1[Synchronizer] = rule {
     "synchronizer" ~ WS ~ ProcessName ~ OptWS ~ "(" ~ oneOrMore(OptComment ~ Parameter, separator=",") ~ ")" ~~>
       withContext((name:IdentifierSegments, formals:List[Parameter], context:Context[Any]) =>
         AST.Synchronizer(name.id, formals, createContext(context)))
  }

  /**
   * The lambda's arguments follow the value-stack order of the optional parts. For input, "()"
   * yields Some(List()) while leaving out the parentheses yields None, so callers can tell the two
   * apart. The body is either braced or a bare ParallelComposition.
   */
  def WorkflowDeclaration: Rule1[WorkflowDeclaration] = rule {
    "workflow" ~ WS ~ ProcessName ~ OptWS ~ optional("(" ~ zeroOrMore(OptComment ~ Parameter, separator=",") ~ ")") ~ OptWS ~
    optional(":" ~ OptWS ~ "(" ~ zeroOrMore(OptComment ~ Parameter, separator=",") ~ ")" ) ~ OptComment ~
    optional(InstanceVariablesBlock) ~ (OptComment ~ "{" ~ ParallelComposition ~ OptComment ~"}"| ParallelComposition) ~~>
      withContext((name: IdentifierSegments,
                   input:Option[List[Parameter]],
                   output:Option[List[Parameter]],
                   instance: Option[List[Parameter]],
                   expression:WorkflowExpression,
                   context:Context[Any]) =>
        AST.WorkflowDeclaration(name.id, input, output, instance, expression, createContext(context)))
  }

  /**
   * The brackets may be empty, which yields an empty list.
   */
  def InstanceVariablesBlock: Rule1[List[Parameter]] = rule {"[" ~ zeroOrMore(OptComment ~ Parameter, separator=",") ~ "]"}

  /**
   * The name is fixed to "main" and the output list is always None. The name identifier and the
   * declaration are built from the same context, so both carry the whole declaration's span.
   */
  def MainWorkflowDeclaration: Rule1[WorkflowDeclaration] = rule {
    "main" ~ OptWS ~
    optional("(" ~ zeroOrMore(OptComment ~ Parameter, separator=",") ~ ")") ~ OptComment ~
    optional(InstanceVariablesBlock) ~ (OptComment ~ "{" ~ ParallelComposition ~ OptComment ~"}"| ParallelComposition) ~~>
      withContext((input:Option[List[Parameter]],
                   instance: Option[List[Parameter]],
                   expression:WorkflowExpression,
                   context:Context[Any]) =>
        AST.WorkflowDeclaration(AST.Identifier("main", createContext(context)),
                             input,
                             Option.empty,
                             instance,
                             expression,
                             createContext(context)))
  }

  /**
   * Output parameters may include "..." through TaskOutputParameter. A parent given with extends
   * must be written with parentheses, as ProcessReference requires them. Because members may be
   * zero, a task with no body and no braces still matches.
   */
  def TaskDeclaration: Rule1[TaskDeclaration] = rule {
    "task" ~ WS ~ ProcessName ~ OptWS ~ optional("(" ~ zeroOrMore(OptComment ~ Parameter, separator=",") ~ ")") ~ OptComment ~
    optional(":" ~ OptWS ~ "(" ~ zeroOrMore(OptComment ~ TaskOutputParameter, separator=",") ~ ")" ) ~ OptComment ~
    optional("extends" ~ WS ~ ProcessReference) ~ (OptComment ~ "{" ~ zeroOrMore(TaskMember) ~ OptComment ~ "}"
                                                     | zeroOrMore(TaskMember)) ~~>
      withContext((name:IdentifierSegments,
                   input:Option[List[Parameter]],
                   output:Option[List[Parameter]],
                   parent:Option[ProcessReference],
                   members: List[TaskStatement],
                   context:Context[Any]) =>
        AST.TaskDeclaration(name.id, input, output, parent, members, createContext(context)))
  }

  /**
   * Always builds a ParallelComposition, even for one branch, in which case rhs is empty. "||"
   * binds more loosely than ";", so a();b()||c() gives Parallel(Seq(a,[b]), [Seq(c,[])]).
   */
  def ParallelComposition: Rule1[ParallelComposition] = rule {
    SequentialComposition ~ zeroOrMore(OptComment ~ "||" ~ SequentialComposition) ~~>
      withContext((lhs:WorkflowExpression, rhs:List[WorkflowExpression], context:Context[Any]) =>
        AST.ParallelComposition(lhs, rhs, createContext(context)))
  }

  /**
   * Like the parallel rule, this always builds a node: a single expression becomes a
   * SequentialComposition with an empty rhs.
   */
  def SequentialComposition: Rule1[WorkflowExpression] = rule {
    SimpleWorkflowExpression ~ zeroOrMore(OptComment ~ ";" ~ SimpleWorkflowExpression) ~~>
      withContext((lhs:WorkflowExpression, rhs:List[WorkflowExpression], context:Context[Any]) =>
        AST.SequentialComposition(lhs, rhs, createContext(context)))
  }

  /**
   * The parenthesised group is tried first. For "($x) <~ p()" the group fails at "$", so parboiled
   * backtracks and tries the output-binding form. A trailing // or # comment after the expression
   * is consumed here.
   */
  def SimpleWorkflowExpression: Rule1[WorkflowExpression] = rule {
    OptComment ~ ("(" ~ OptComment ~ ParallelComposition ~ OptComment ~")" | AlternativeProcessReference
                   | ProcessReference | ForAll | Restartable) ~ OptEatSingleLineComment
  }

  /**
   * For example, ($r = out) <~ proc($x) fills the input and output slots of ProcessReference and
   * leaves the fourth binding list empty. The plain form below does the reverse.
   */
  def AlternativeProcessReference: Rule1[ProcessReference] = rule {
    OptWS ~ "(" ~ oneOrMore(OutputParamBinding, separator=",") ~ ")" ~ OptWS ~ "<~" ~ OptWS ~ ProcessName ~ OptWS ~
      "(" ~ zeroOrMore(ParamBinding, separator=",") ~ ")" ~~>
      withContext((outputBindings:List[ParamBinding],
                   name: IdentifierSegments,
                   inputBindings:List[ParamBinding],
                   context:Context[Any]) =>
        AST.ProcessReference(name.id, inputBindings, outputBindings, List(), createContext(context)))
  }

  /**
   * Parentheses are required even when there are no bindings, which is what tells a call apart
   * from a bare identifier.
   */
  def ProcessReference: Rule1[ProcessReference] = rule {
     ProcessName ~ OptWS ~ "(" ~ zeroOrMore(ParamBinding, separator=",") ~ ")" ~~>
       withContext((name: IdentifierSegments, bindings:List[ParamBinding], context:Context[Any]) => AST.ProcessReference(name.id, List(), List(), bindings, createContext(context)))
  }

  /**
   * For example, forall <max = 3> ($item in $items) { ... }. Only the max clause and the instance
   * block are optional, and an unbraced body is a single simple expression.
   */
  def ForAll: Rule1[ForAll] = rule {
     "forall" ~ OptWS ~ optional(ForAllMax) ~ "(" ~ OptWS ~ Identifier ~ OptWS ~ "in" ~ OptWS ~ Expression ~ OptWS ~ ")" ~ OptComment ~
     optional(InstanceVariablesBlock) ~ OptComment ~
     Body ~~> withContext((max: Option[Expression],
                           name: Identifier,
                           binding: Expression,
                           instance: Option[List[Parameter]],
                           expr: WorkflowExpression,
                           context:Context[Any]) => {
        // One span is shared by the loop variable's Parameter and the ForAll node itself. The loop
        // variable has no decorations and no default.
        val ctx = createContext(context)
        AST.ForAll(AST.Parameter(name, List.empty, None, ctx),
                   binding,
                   expr,
                   max,
                   instance,
                   ctx)
      }
    )
  }

  /**
   * The trailing OptWS lets whitespace appear between ">" and the opening "(" of the loop header.
   */
  def ForAllMax: Rule1[Expression] = rule {
    "<" ~ OptWS ~ "max" ~ OptWS ~ "=" ~ OptWS ~ Expression ~ OptWS ~ ">" ~ OptWS
  }

  /**
   * "with" must be followed by at least one whitespace character. "cleanup" may run straight into
   * its Body, because Body begins with OptComment.
   */
  def Restartable: Rule1[Restartable] = rule {
    "restartable" ~ OptComment ~ optional(InstanceVariablesBlock) ~ OptComment ~ Body ~
      optional(OptWS ~ "with" ~ WS ~ "cleanup" ~ Body) ~~>
        withContext((instance: Option[List[Parameter]],
                     body: WorkflowExpression,
                     cleanup: Option[WorkflowExpression],
                     context: Context[Any]) =>
          AST.Restartable(body, cleanup, instance, createContext(context)))
  }

  /**
   * Without braces only one SimpleWorkflowExpression is taken, so an unbraced "a(); b()" body
   * covers only a().
   */
  def Body = rule {
    (OptComment ~ "{") ~ ParallelComposition ~ OptComment ~ "}" | SimpleWorkflowExpression
  }

  def TaskMember: Rule1[TaskStatement] = rule {
    OptComment ~ Transition ~ OptWS
  }

  def Transition: Rule1[Transition] = rule {
    // Parses source.[!][type:]action -> target. For "s1.send -> s2", optional(Identifier ~ ":")
    // reads "send", fails on the missing ":" and backtracks, so the type is None and the action is
    // send. A "!" yields Some(InputAction).
    OptWS ~ Identifier ~ "." ~ optional("!" ~> createInputAction) ~ optional(Identifier ~ ":") ~ Identifier ~ OptWS ~ "->" ~ OptWS ~ Identifier ~~>
      withContext((source: Identifier,
                   actionDirection: Option[Node],
                   actionType: Option[Identifier],
                   action:Identifier,
                   target:Identifier,
                   context:Context[Any]) =>
       AST.Transition(source, actionDirection, actionType, action, target, createContext(context)))
  }

  /**
   * The matched "!" text is ignored; only the InputAction marker is pushed.
   */
  def createInputAction(s: String) = AST.InputAction

  /**
   * VarArgs is tried first because "..." can never start an Identifier.
   */
  def TaskOutputParameter = rule {
    VarArgs | Parameter
  }

  def VarArgs: Rule1[Parameter] = rule {
    "..." ~> withContext((text:String, context:Context[Any]) => {
      val ctx = createContext(context)
      // The parameter is named "...", is marked as both VarArgs and OptionalParameter, and has no
      // default.
      AST.Parameter(AST.Identifier(text, ctx), List(AST.VarArgs, AST.OptionalParameter), None, ctx)
    })
  }

  def Parameter: Rule1[Parameter] = rule {
      // For example, "count:int? = 3" gives the name count, a message-type decoration built from
      // int, then OptionalParameter, and a default of 3. Decorations may be separated by
      // whitespace or comments.
      Identifier ~ zeroOrMore(ParameterDecoration, separator = OptComment) ~ OptComment ~ optional("=" ~ OptComment ~ Expression)  ~ OptComment ~~>
        withContext((name: Identifier,
                     decoration: List[ParameterDecoration],
                     default: Option[Expression],
                     context:Context[Any]) =>
          AST.Parameter(name, decoration, default, createContext(context)))
  }

  def ParameterDecoration: Rule1[ParameterDecoration] = rule {
     // ":" adds a message type, "?" marks the parameter optional and "*" marks it as a set; any
     // number of these may be combined.
     OptWS ~ ":" ~ OptWS ~ Identifier ~~> ParameterMessageType |
     OptWS ~ "?" ~> createOptionalParameter |
     OptWS ~ "*" ~> createSetParameter
  }

  def createOptionalParameter(s: String) = AST.OptionalParameter

  def createSetParameter(s: String) = AST.SetParameter

  /**
   * The explicit form is tried first because it starts with a key followed by "=". The implicit
   * form accepts only a $variable.
   */
  def ParamBinding(): Rule1[ParamBinding] = rule { ExplicitParamBinding | ImplicitParamBinding }

  def ExplicitParamBinding(): Rule1[ParamBinding] = rule {
    // The key may be an identifier or a quoted string (VarArgsBinding), so "..." = $rest binds the
    // var-args slot.
    OptComment ~ ParameterBindingKey ~ OptWS ~ "=" ~ OptWS ~ Expression ~~>
      withContext((name:Identifier, value:Expression, context:Context[Any]) =>
        AST.ParamBinding(name, value, createContext(context))) ~ OptComment
  }

  def ImplicitParamBinding(): Rule1[ParamBinding] = rule {
    OptComment ~ VariableReference ~ OptWS ~~>
      withContext((ref:VariableReference, context:Context[Any]) => {
        val ctx = createContext(context)
        // For $x, the binding's name is x and its value is the reference itself; the name
        // identifier reuses the binding's span.
        AST.ParamBinding(AST.Identifier(ref.text, ctx), ref, ctx)
      }) ~ OptComment
  }

  def OutputParamBinding(): Rule1[ParamBinding] = rule {
    ExplicitOutputParamBinding | ImplicitParamBinding }

  def ExplicitOutputParamBinding(): Rule1[ParamBinding] = rule {
    // This is the reverse of the input form: "$var = key" stores the output key as the name and
    // the variable as the value. The lambda takes them in value-stack order, so value comes before
    // name.
    OptComment ~ VariableReference ~ OptWS ~ "=" ~ OptWS ~ ParameterBindingKey ~~>
      withContext((value: Expression, name:Identifier, context:Context[Any]) =>
        AST.ParamBinding(name, value, createContext(context))) ~ OptComment
  }

  def ParameterBindingKey = rule {  Identifier | VarArgsBinding }

  /**
   * The quoted key is a single Text, so escape sequences are unescaped but $(...) references are
   * not allowed.
   */
  def VarArgsBinding: Rule1[Identifier] = rule {
     "\"" ~ Text ~ "\"" ~~>  withContext((text:Text, context:Context[Any]) =>
       AST.Identifier(text.text, createContext(context)))
  }

  def Expression:Rule1[Expression] = rule {
    // Bare identifiers are not expressions; values must be literals, $variables, predicates, sets
    // or quoted templates.
    BooleanOrIntegerLiteral | SetLiteral | PredicateLiteral | VariableReference | StringTemplate
  }

  def ShallowExpression:Rule1[Expression] = rule {
    // Sets are left out here, so set literals cannot nest.
    BooleanOrIntegerLiteral | PredicateLiteral | VariableReference | StringTemplate
  }

  /**
   * Booleans and integers become StringTemplates with a single Text segment tagged with its kind,
   * so "-12" is Text("-12") of kind INTEGER.
   */
  def BooleanOrIntegerLiteral:Rule1[StringTemplate] = rule { BooleanLiteral | IntegerLiteral }

  def BooleanLiteral = rule {
    ("true" | "false") ~> withContext((x:String, context:Context[Any]) => createStringTemplate(x, TextLiteralKind.BOOLEAN, createContext(context)))
  }

  def IntegerLiteral = rule {
    Integer ~> withContext((x: String, context: Context[Any]) => createStringTemplate(x, TextLiteralKind.INTEGER, createContext(context)))
  }

  def createStringTemplate(x: String, kind: TextLiteralKind.TextLiteralKind, context: AST.Context) = {
    AST.StringTemplate(List(AST.Text(x)(kind)), context)
  }

  /**
   * For example, {1, "a", $x}. The result carries no source context.
   */
  def SetLiteral: Rule1[SetLiteral] = rule {
    "{" ~ zeroOrMore(OptComment ~ ShallowExpression, separator=",") ~ OptComment ~ "}" ~~> AST.SetLiteral
  }

  /**
   * There is no closing backtick. `a:b yields an identifier named "a:b" whose span comes from
   * IdentifierSegments, and the action's context argument is unused.
   */
  def PredicateLiteral:Rule1[PredicateLiteral] = rule {
    "`" ~ oneOrMore(Identifier, separator=":") ~~>
      withContext((segments:List[Identifier], context:Context[Any]) =>
        AST.PredicateLiteral(IdentifierSegments(segments, ":").id))
  }

  def VariableReference:Rule1[VariableReference] = rule {
    "$" ~ Identifier ~~> AST.VariableReference
  }

  /**
   * Zero segments are allowed, so "" yields a template with an empty segment list.
   */
  def StringTemplate:Rule1[StringTemplate] = rule {
    "\"" ~ zeroOrMore(TemplateSegment) ~ "\"" ~~>
            withContext((segments:List[TemplateSegment], context:Context[Any]) =>
              AST.StringTemplate(segments, createContext(context)))
  }

  def TemplateSegment:Rule1[TemplateSegment] = rule {
    // For "$(`p)", TemplateVariableReference fails at the backtick, so the predicate form is tried
    // next.
    TemplateVariableReference | TemplatePredicateLiteralReference | Text
  }

  def TemplateVariableReference:Rule1[VariableReference] = rule {
    OpenVariable ~ Identifier ~ ")" ~~> AST.VariableReference
  }

  def TemplatePredicateLiteralReference:Rule1[PredicateLiteral] = rule {
    OpenVariable ~ PredicateLiteral ~ ")"
  }

  def Text:Rule1[Text] = rule {
    // Text stops at a quote, a "$" or "$(". The sequences \", \$ and \\ are kept whole, so a bare
    // $ not followed by "(" makes the enclosing template fail. A backslash followed by any other
    // character is kept as two characters for unEscapeText.
    oneOrMore(!OpenVariable ~ ("\\\"" | "\\$" | "\\\\" | noneOf("\"$"))) ~> unEscapeText _ }

  def OpenVariable:Rule0 = rule { "$(" }

  def unEscapeText(x:String):AST.Text = {
    // Java unescaping turns \" into a quote and \n into a newline, and removes the backslash from
    // \$.
    val unescaped = StringEscapeUtils.unescapeJava(x)
    AST.Text(unescaped)()
  }

  /**
   * The segment list must be non-empty, since segments(0) is read; every caller builds it with
   * oneOrMore. For a.b.c, name is "a.b.c" and the span runs from a's start to c's end.
   */
  case class IdentifierSegments(segments:List[Identifier], separator:String = ".") {
    val context = AST.Context(segments(0).context.from, segments.last.context.to)
    val name = segments.map(segment => segment.text).mkString(separator)
    val id = AST.Identifier(name, context)
  }

  def ProcessName:Rule1[IdentifierSegments] = rule {
    // Segments must follow each other directly around the dots, with no whitespace.
    oneOrMore(Identifier, ".") ~~> createIdentifierSegments(".") _
  }

  def Identifier:Rule1[Identifier] = rule {
     // A listed word is rejected only when followed by whitespace, so "taskA" or "main(" still
     // parse as identifiers.
     !Keyword ~ oneOrMore(AlphanumChar) ~>
      withContext((text:String, context:Context[Any]) => AST.Identifier(text, createContext(context)))
  }

  def Keyword = rule {
     ("import" | "synchronizer" | "task" | "workflow" | "forall" | "main") ~ WS
  }

  /**
   * Only ASCII letters, digits and underscore are accepted.
   */
  def AlphanumChar = rule { "0" - "9" | "a" - "z" | "A" - "Z" | anyOf("_") }

  /**
   * A leading minus is allowed; a plus sign is not.
   */
  def Integer = rule { optional("-") ~ oneOrMore("0" - "9") }

  def WS:Rule0 = rule { oneOrMore(WhiteSpaceRule) }

  def OptWS:Rule0 = rule { zeroOrMore(WhiteSpaceRule) }

  def OptComment:Rule0 = rule {
    // Recursively consumes any mix of whitespace and comments, and matches empty input. The
    // comment alternatives are tried before the whitespace-only fallback.
    EatComment ~ OptComment | OptWS ~ EatComment ~ OptComment | OptWS
  }

  object WhiteSpaceRule extends Rule0(WhiteSpaceMatcher)

  // matches exactly one whitespace character
  object WhiteSpaceMatcher extends CustomMatcher("") {
    /**
     * These tell parboiled that the matcher consumes exactly one character and never matches
     * empty; ' ' stands for the characters it can start with.
     */
    def isSingleCharMatcher() = true
    def canMatchEmpty() = false
    def isStarterChar(c: Char) = Character.isWhitespace(c)
    def getStarterChar() = ' '
    override def `match`[V](context: MatcherContext[V]): Boolean = {
      if (Character.isWhitespace(context.getCurrentChar)) {
        context.advanceIndex(1)
        // Because buildParseTree is on, each whitespace character gets its own parse-tree node.
        context.createNode()
        true
      } else false
    }
  }

  /**
   * Matches one character, so in \r\n the \n is left for whatever rule comes next.
   */
  def NL:Rule0 = rule { anyOf("\n\r") }

  def Comment = rule {
    SingleLineComment | MultiLineComment
  }

  /**
   * Same shape as EatSingleLineComment, but the text is captured into a Comment node.
   */
  def SingleLineComment = rule {
    zeroOrMore(anyOf(" \t\f")) ~ ("//" | "#") ~ zeroOrMore(noneOf("\n\r")) ~> createComment(multiline = false) ~ NL
  }

  def MultiLineComment = rule {
    zeroOrMore(anyOf(" \t\f")) ~ "/*" ~ zeroOrMore(!CloseMultiLine ~ ANY) ~> createComment(multiline = true) ~ CloseMultiLine
  }

  /**
   * Curried so that each rule fixes multiline when it is built and passes the remaining String =>
   * Comment function to ~>.
   */
  def createComment(multiline: Boolean)(s: String) = {
    AST.Comment(s)(multiline)
  }

  def CloseMultiLine:Rule0 = rule { "*/" }

  /**
   * These mirror the Comment rules but push no value, so they can sit inside declarations without
   * changing the value stack.
   */
  def EatComment = rule { EatSingleLineComment | EatMultiLineComment }

  def OptEatSingleLineComment = rule { OptWS ~ optional(EatSingleLineComment) ~ OptWS }

  def EatSingleLineComment = rule {
    zeroOrMore(anyOf(" \t\f")) ~ ("//" | "#") ~ zeroOrMore(noneOf("\n\r")) ~ NL
  }

  def EatMultiLineComment = rule {
    zeroOrMore(anyOf(" \t\f")) ~ "/*" ~ zeroOrMore(!CloseMultiLine ~ ANY) ~ CloseMultiLine
  }

  // spans from where the enclosing rule started to the current position
  def createContext(context:Context[_]) = {
    AST.Context(context.getParent.getPosition, context.getPosition)
  }

  /**
   * Curried so that ProcessName can fix "." and hand the rest to ~~> by eta-expansion.
   */
  def createIdentifierSegments(separator: String)(segments:List[Identifier]) = {
    IdentifierSegments(segments, separator = separator)
  }
}
