/*
 * Runs whole-system passes in sequence: each Processor turns a WorkflowSystem into either
 * compilation errors or a new system, and each pass receives the previous pass's output until one
 * fails.
 */
package com.dalbelix.workflow.lang

import com.dalbelix.workflow.lang.AST.WorkflowSystem

trait Processor extends ((WorkflowSystem) => Either[List[CompilationErrorContext], WorkflowSystem])

object Processor {
  def process(system: WorkflowSystem, processors: List[Processor]): Either[List[CompilationErrorContext], WorkflowSystem] = {
    var current = system

    processors.foreach(processor => processor(current) match {
      case Right(s) => current = s
      // The return leaves the enclosing method from inside the foreach closure, so no later pass
      // runs once one reports errors.
      case Left(e) => return Left(e)
    })

    Right(current)
  }

  def processGeneric[VALUE, ERROR](system: VALUE, processors: List[VALUE => Either[List[ERROR], VALUE]]): Either[List[ERROR], VALUE] = {
    var current = system

    processors.foreach(processor => processor(current) match {
      case Right(s) => current = s
      case Left(e) => return Left(e)
    })

    Right(current)
  }
}
