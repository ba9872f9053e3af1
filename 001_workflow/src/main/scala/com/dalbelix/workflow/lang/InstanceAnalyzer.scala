package com.dalbelix.workflow.lang

import java.io.ByteArrayInputStream

import com.dalbelix.workflow.lang.AST.Context
import scala.collection.mutable.ListBuffer
import scala.collection.JavaConversions.asScalaSet

import com.google.protobuf.DynamicMessage
import com.googlecode.protobuf.format.JsonFormat
import com.dalbelix.bloxweb.JsonFormatFactory
import com.dalbelix.workflow.processWithWarnings
import com.dalbelix.workflow.lang.Instance.Data
import com.dalbelix.workflow.task.{TaskConfig, TaskInput}

/**
 * A collection of static analysis checks that can be performed on a Workifest
 * instance after it is parsed and type checked. Individual checks might throw
 * warnings or errors and can transform the instance by annotation it with
 * additional information.
 *
 * To add a custom check, create a new function that takes a following form:
 *
 *  def myCustomCheck(instance:Instance.Process) =
 *    Either[Seq[CompilationError],(Instance.Process,Seq[CompilationWarning])]
 *
 * The check can analyze the process instance and return either a sequence of
 * errors encountered during analysis or a pair of the (potentially
 * transformed) instance and a sequence of warnings.
 *
 * The function must be added to the list of checks in `analyze` to ensure
 * its execution during instance analysis.
 */
object InstanceAnalyzer {

  val MessageTypeCheck: Instance.Process =>
    Either[Seq[CompilationError], (Instance.Process, Seq[CompilationWarning])] =
    (instance:Instance.Process) => {

    val errors = new ListBuffer[CompilationError]
    val warnings = new ListBuffer[CompilationWarning]

    def isValueOfType(desc:String, value:String, context:Context) =
    {
      val messageDescriptor =
        TaskConfig.getDescriptor().findMessageTypeByName(desc)

      if (messageDescriptor == null)
      {
        val enumDescriptor =
          TaskConfig.getDescriptor().findEnumTypeByName(desc)
        // No message type by this name was found, so the name is taken as an enum type and the
        // value must be one of its value names.
        if (enumDescriptor.findValueByName(value) == null)
          errors += new IllegalBinding(context, "Input is not a valid value" +
            s" for enum type '$desc'")
      }
      else
      {
        val options = messageDescriptor.getOptions
        val typeClassOption: com.google.protobuf.ExtensionLite[com.google.protobuf.DescriptorProtos.MessageOptions, String] = TaskConfig.workflowTypeClass

        try
        {
          // Types carrying the workflowTypeClass option are parsed by the class it names instead
          // of as JSON. That class's parse warnings become compilation warnings.
          if (options.hasExtension(typeClassOption))
          {
            val workflowTypeClass =
              options.getExtension(typeClassOption)
            val typedValue = TaskInput.createTypedValue(value,
              Class.forName(workflowTypeClass).asInstanceOf[Class[com.dalbelix.workflow.typesystem.TypedValue]])
            warnings ++= typedValue.getWarnings.map(w =>
              new CompilationWarning(context, w))
          }
          else
          {
            // The value must be strict JSON for the message type. The merge only validates it, and
            // the built message is discarded.
            JsonFormatFactory.create(JsonFormat.Strictness.STRICT).
              merge(new ByteArrayInputStream(value.getBytes("UTF-8")),
              DynamicMessage.newBuilder(messageDescriptor))
          }
        }
        catch
          {
            // Any parse failure, including an unknown workflowTypeClass, becomes a binding error.
            // Checking goes on, so every bad input is reported in one pass.
            case e:Exception =>
              e.printStackTrace()
              errors += new IllegalBinding(context,
                s"Input cannot be parsed as message '$desc': " +
                  s"${e.getMessage}")
          }
      }
    }

    def check(desc:String, data:Data):Unit =
      data match
      {
        case literal:Instance.StringLiteral =>
          isValueOfType(desc, literal.value, literal.context)
        case template:Instance.StringTemplate =>
          // A template is checked in its simplified string form, not as a resolved value.
          isValueOfType(desc, template.toSimplifiedString(), template.context)
        case Instance.SetLiteral(elements) =>
          // Each element of a set is checked by recursion, so nested sets are covered too.
          elements.map(element => check(desc, element))
        case _ => // ignore all other values
      }

    Instance.accept({
      case task:Instance.Task =>
        // Only inputs that declare a message type and have a bound value are checked. Unbound
        // inputs are skipped.
        task.inputParams.filter(param => param.messageType.isDefined).
          filter(param => task.data.get(param.id).isDefined).
          map(param => {
          check(param.messageType.get, task.data.get(param.id).get)
        })
      case _ => // Ignore all other nodes
    })(instance)

    // The instance is returned unchanged. If there is any error, the collected warnings are
    // dropped.
    if (errors.isEmpty)
      Right((instance, warnings))
    else
      Left(errors)
  }

  val DuplicateVariableCheck: Instance.Process =>
    Either[Seq[CompilationError], (Instance.Process, Seq[CompilationWarning])] =
    (instance:Instance.Process) => {

    val errors = new ListBuffer[CompilationError]

    Instance.accept({
      case task:Instance.Task =>
        task.inputParams.map(input =>
        {
          // One error is reported per input whose id is also an output id, all at the task's
          // context.
          if (task.outputParams.exists(output => output.id == input.id))
            errors += new IllegalBinding(task.context,
              s"Identifier '${input.id}' cannot be used both as input and" +
              " output variables.")
        })
      case _ => // ignore all other nodes
    })(instance)

    if (errors.isEmpty)
      Right((instance, Seq.empty))
    else
      Left(errors)
  }

  /**
   * Performs static analysis of a process instance by executing all checks
   * in order. The potentially transformed instance that is
   * returned by this function (in case of a Right value) should be used for
   * subsequent compilation steps.
   *
   * @param instance The process instance to be analyzed.
   * @return Either a sequence of errors or a pair of a potentially transformed
   *         process instance and a sequence of warnings.
   */
  def analyze(instance:Instance.Process):
    Either[Seq[CompilationErrorContext],
           (Instance.Process, Seq[CompilationErrorContext])] =
  {
    processWithWarnings(instance,
      List(MessageTypeCheck, DuplicateVariableCheck)) match {
      case Right((instance:Instance.Process, warnings)) =>
        Right((instance, CompilationError.wrapInContext(warnings)))
      case Left(errors:Seq[CompilationError]) =>
        Left(CompilationError.wrapInContext(errors))
    }
  }

}
