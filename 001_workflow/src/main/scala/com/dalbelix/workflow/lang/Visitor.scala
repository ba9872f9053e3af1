package com.dalbelix.workflow.lang

/**
 * An implementation of the visitor pattern for traversing a WorkflowAST.
 * 
 * Usage: Visitor.accept({ n => n match { ... } })(node)
 *
 * Note that the visitor pattern implemented by this function is curried,
 * allowing the user to conveniently specify the visitor function inline, as a
 * parameter.
 * 
 * @param node the entry point of the visitor
 * @param visitor the visitor function to apply to each node.
 */
object Visitor {
  import AST._
  
  def accept(visitor: Node => Unit)(node: Node) : Unit =
    accept(visitor, EmptyVisitor)(node)
  
  /**
   * Runs visitor on a node before its children and post after them, so one pass supports both
   * pre-order and post-order work.
   */
  def accept(visitor: Node => Unit, post: Node => Unit)(node: Node) : Unit = {
    // concrete visitor function that is called below.
    val v : Node => Unit = accept(visitor, post)
    
    // first apply transformation to expression.
    visitor(node)
    
    // then transform sub-nodes of expression.
    node match {
      // Only the units are traversed here; mainUnit and mainWorkflow are not passed to the
      // visitor.
      case WorkflowSystem(units, mainUnit, mainWorkflow) => 
        iterate(v, units)
        
      case CompilationUnit(members) => 
        iterate(v, members)
      
      case WorkflowDeclaration(name, input, output, instance, expr, context) =>
        v(name); iterate(v, input); iterate(v, output); iterate(v, instance);
        v(expr); v(context)
      
      case TaskDeclaration(name, input, output, extension, statements, context) => 
        v(name); iterate(v, input); iterate(v, output); 
        if(!extension.isEmpty) v(extension.get);
        iterate(v, statements); v(context)
        
      case Synchronizer(name, formals, context) => 
        v(name); iterate(v, formals); v(context)
        
      case Import(file, context) =>
        v(file); v(context)
        
      case Parameter(name, decoration, default, context) =>
        v(name);  
        iterate(v, decoration);
        if(!default.isEmpty) v(default.get)
        v(context)
        
      case ParamBinding(name, value, context) => 
        v(name); v(value); v(context)
        
      case ParallelComposition(lhs, rhs, context) => 
        v(lhs); iterate(v, rhs); v(context)
        
      case SequentialComposition(lhs, rhs, context) =>
        v(lhs); iterate(v, rhs); v(context)
        
      // Only variable, binding, expr and context are traversed; max and instance are not.
      case ForAll(variable, binding, expr, max, instance, context) => 
        v(variable); v(binding); v(expr); v(context)

      case Restartable(body, cleanup, instance, context) =>
        v(body);
        if(!cleanup.isEmpty) v(cleanup.get);
        v(context)

      // reference.bindings is traversed, not the three binding lists one by one.
      case reference @ ProcessReference(name, inputBindings, outputBindings, mixedBindings, context) =>
        v(name); iterate(v, reference.bindings); v(context)
        
      case AST.Transition(sourceState, actionDirection, actionType, action, 
                          targetState, context) =>
        v(sourceState)
        if (actionDirection.isDefined) v(actionDirection.get)
        if (actionType.isDefined) v(actionType.get)
        v(action)
        v(targetState)
        v(context)
                
      case InputAction => 
        Unit

      case OptionalParameter =>
        Unit

      case SetParameter =>
        Unit

      case VarArgs =>
        Unit

      case ParameterMessageType(name) => 
        v(name)
      
      case StringTemplate(segments, context) =>
        iterate(v, segments)
      
      case SetLiteral(values) => 
        iterate(v, values)

      case PredicateLiteral(name) =>
        v(name)
        
      case VariableReference(reference) => 
        v(reference)
      
      case JSONObject(value) => 
        Unit
        
      case Text(value) =>
        Unit
      
      case Identifier(name, context) => 
        Unit
      
      case Comment(text) =>
        Unit

      case Context(from, to) =>
        Unit
    }
    
    post(node)
  }
  
  /**
   * The Option overload treats None like an empty list, so nothing is visited.
   */
  def iterate(accept: Node => Unit, nodes: List[Node]) : Unit = 
    for(n <- nodes) accept(n)
  
  def iterate(accept: Node => Unit, nodes: Option[List[Node]]) : Unit = 
    if(!nodes.isEmpty)
      for(n <- nodes.get) accept(n)

  /**
   * Traverses the ProcessDeclarations reachable from the given node by
   * following process references (the post visitor is called on a
   * declaration before every process that references it).  Throws
   * a CircularProcessDeclaration exception if a circular set of 
   * references are found.
   */
  def acceptDeclarationVisitor(visitor: Node => Unit, post: Node => Unit)
  (node: Node) : Unit =    
    // A fresh stack per call holds the chain of declarations currently being entered, outermost at
    // the bottom.
    acceptDeclarationVisitor(new scala.collection.mutable.Stack[ProcessDeclaration](), 
                             visitor, post)(node)
  
  def acceptDeclarationVisitor(
      visited: scala.collection.mutable.Stack[ProcessDeclaration],
      visitor: Node => Unit, 
      post: Node => Unit)
     (node: Node) : Unit =  { 
    node match {
      case p : ProcessDeclaration =>
        // Only declarations on the current chain count as a cycle, so one reached by two separate
        // paths is visited twice. If A references B and B references A, the message reads "A -> B
        // -> A." because the stack is reversed to put the outermost first.
        if(visited.contains(p))
          throw new CircularProcessDeclaration(p, 
              "Circular declaration of processes detected: "+
            (visited.reverse.map(p => p.name.text).mkString(" -> "))+
            " -> "+p.name.text+".")
        // Pushed before any children are visited so that nested references can see it; popped
        // again after post.
        visited.push(p) 
      case _ => 
    }
      
    // local visitor function that is called below.
    val v : Node => Unit = 
      acceptDeclarationVisitor(visited, visitor, post)
    
    // first apply transformation to expression.
    visitor(node)
    
    // then transform sub-nodes of expression.
    node match {
      case WorkflowDeclaration(name, input, output, instance, expr, context) =>
        v(expr)
      
      // Tasks and synchronizers have no process children, so the descent stops at them.
      case TaskDeclaration(name, input, output, extension, statements, context) =>
        
      case Synchronizer(name, formals, context) =>

      case ParallelComposition(lhs, rhs, context) => 
        v(lhs); iterate(v, rhs); 
        
      case SequentialComposition(lhs, rhs, context) =>
        v(lhs); iterate(v, rhs); 
        
      case ForAll(variable, binding, expr, max, instance, context) => 
        v(expr); 

      case Restartable(body, cleanup, instance, context) => 
        v(body); if(!cleanup.isEmpty) v(cleanup.get)

      case ProcessReference(name, inputBindings, outputBindings, mixedBindings, context) => 
        // Follows the resolved declaration. decl.get throws if a reference was never resolved, so
        // references must be resolved before this runs.
        v(node.asInstanceOf[ProcessReference].decl.get)
                
      // Only declarations and composition nodes may be reached here; any other node type is an
      // error.
      case _ => 
        throw new RuntimeException("Should not visit type of "+node)
    }
    
    // finally call post transformation visitor.
    post(node)
    
    node match {
      case p : ProcessDeclaration =>
        visited.pop
      case _ => ; 
    }
  }  
}

trait Visitor extends ((AST.Node) => Unit) {}
