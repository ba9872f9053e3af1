/*
 * Prints one line to standard output for each of the five matched task event kinds, showing the
 * task id and any error or response that the event carries.
 */
package com.dalbelix.workflow

object PrintingHandler extends TaskEventHandler
{
  def apply(event: TaskEvent): Unit = event match {
    case PreStart(t) =>
      println(s"PreStart '${t.id}'")

    case PostStart(t, error) =>
      println(s"PostStart '${t.id}' with error '${error}'")

    case PostExecute(t, response, error) =>
      println(s"PostExecute '${t.id}' with response '${response}' and " +
        s"error '${error}'")

    case PostCleanUp(t) =>
      println(s"PostCleanUp '${t.id}'")

    case PostCancel(t) =>
      println(s"PostCancel '${t.id}'")
  }
}
