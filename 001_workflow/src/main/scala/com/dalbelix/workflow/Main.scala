/*
 * Implements the "lb workflow" command line. JCommander parses the arguments into one command
 * object, whose fields are filled through @Parameter annotations declared on the command and its
 * mixin traits; execute then sets up logging, calls that command's invoke and turns the resulting
 * Try into an exit status. Check, generate and doc run the workflow front end and LogiQL generator
 * locally, while create, install and run send ConnectBlox transactions to build and fill
 * workspaces. Start, action and purge post protobuf requests to the control service, status and
 * info hand their command object to Status, and driver and run finish in a Driver scheduler that
 * blocks until it stops. Lazy vals in the mixins read parsed fields, so they must first be touched
 * after parsing, and the commands registered as singleton objects keep their parsed state for the
 * life of the JVM.
 */
package com.dalbelix.workflow

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.concurrent._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.{Try, Success, Failure}

import java.io.{File, FileInputStream, FileReader}
import java.net.URI
import java.nio.file.{Files, Paths}
import java.util.UUID

import org.apache.commons.io.FileUtils.deleteDirectory

import com.beust.jcommander.{
  IParameterValidator, IValueValidator, JCommander, Parameter, ParameterException, Parameters}
import com.google.protobuf.{ByteString, TextFormat}
import com.googlecode.protobuf.format.JsonFormat

import com.dalbelix.bloxweb.{ConnectBloxExecutor, ConnectBloxExecutors, LogUtils,
  ProtoBufExchange, URIUtils, UsageException, Workspace}
import com.dalbelix.bloxweb.batch.Batch
import com.dalbelix.bloxweb.client.{AdminClient, ClientConfigUtils,
  ProtobufServiceClient, ServiceConnector}
import com.dalbelix.bloxweb.util.{NopProfiler, TimingProfiler}
import com.dalbelix.common.logging.SystemDLogger
import com.dalbelix.connect.BloxCommand.{Command => BloxProtoCommand,
  AddBlock, ExecBlock, InstallProject}
import com.dalbelix.connect.ConnectBlox.{Request => BloxProtoRequest,
  Response => BloxProtoResponse, CreateNamedBranch, CreateWorkSpace, Transaction}
import com.dalbelix.workflow.lang.{AST, CompilationError, FrontEnd,
  FrontEndInput, InstanceAnalyzer, LogiQLGenerator, MissingMainWorkflow}
import com.dalbelix.workflow.status.StatusService.{
  Response => StatusResponse}
import com.dalbelix.workflow.control.Control
import com.dalbelix.workflow.control.Control.{Request => ControlRequest,
  Response => ControlResponse, Argument, ProcessInstanceSelector,
  WorkflowInstanceSelector}
import com.dalbelix.workflow.util.{FilesUtils, LbWebUtils}

/**
 * Holds every command, option mixin and helper. The environment-derived vals below are read once,
 * when the object is first initialized, so changing the environment later in the same JVM has no
 * effect on them.
 */
object Main {

  /**
   * Used as the program name in create and printOptions, as the prefix of the top-level usage
   * line, and interpolated into the examples of Action's long description.
   */
  val COMMAND_NAME = "lb workflow"
  /**
   * Null when the variable is unset. prepareBranch reports a UsageException when it needs a
   * missing one.
   */
  val LB_WORKFLOW_PREFIX: String = System.getenv("LB_WORKFLOW_HOME")
  /**
   * Null when unset. prepareBranch throws a UsageException for it only when the caller passes no
   * fallbackLbWebHome, because a fallback directory stands in for the variable.
   */
  val LB_WEB_PREFIX: String = System.getenv("LB_WEBSERVER_HOME")

  /**
   * containsKey separates an unset variable from one set to an empty string. A set-but-empty value
   * is returned as is, not replaced by the default.
   */
  def getEnv(key: String, default: String): String = {
    if (System.getenv().containsKey(key)) {
      System.getenv(key)
    } else {
      default
    }
  }

  /**
   * Default for -w in WorkspaceNameOption and the single entry of the driver's default workspace
   * list. With the variable unset, both use "/workflow", which is also the one name that Run's
   * --quick rewrites.
   */
  val LB_WORKFLOW_DEFAULT_WORKSPACE: String =
    getEnv("LB_WORKFLOW_DEFAULT_WORKSPACE", "/workflow");

  /**
   * Base of both service URIs. If the variable is set to an empty string, getEnv returns that
   * empty string, and the defaults become "/status" and "/control" with no host part.
   */
  val LB_WORKFLOW_SERVICES: String =
    getEnv("LB_WORKFLOW_SERVICES", "http://localhost:55183");

  /***************************************************************************
   * Command line commands
   **************************************************************************/

  sealed trait Command {

    /**
     * help = true makes JCommander skip required-parameter checks when -h is given, so "run -h"
     * works without -f.
     */
    @Parameter(names = Array("-h", "--help"),
               description = "Print usage information.",
               help = true)
    var help: Boolean = false

    /**
     * Default result for commands that do not override it. execute never calls it for MainCommand,
     * because getParsedCommand returns null when no subcommand is given and the usage text is
     * printed instead.
     */
    def invoke(): Try[Any] = Success(Unit)
    /**
     * Action is the only command shown that overrides this. execute prints the text under a
     * "Description:" heading after the per-command usage when -h is given.
     */
    def longDescription(): Option[String] = None

  }

  /**
   * Top-level object that carries only the inherited -h flag. create and printOptions both pass it
   * to JCommanderFactory as the main parameter object, so only -h appears among the global
   * options.
   */
  object MainCommand extends Command

  /**
   * Mixed into Action and Status. Action turns the selection into the state list of a
   * ProcessInstanceSelector via collectStates, and extractProcessInstanceSelector uses
   * hasStateSelection to decide whether any state criterion was given.
   */
  trait StateOptions {
    @Parameter(names = Array("-s", "--state", "--states"),
        variableArity = true,
        description = "Select only task instances that are in one of these " +
            "task states.")
    /**
     * variableArity lets one flag take several following values, so "--state Failed ABORTED" fills
     * the list with both names before any shorthand flag is merged in.
     */
    var state: java.util.List[String] = new java.util.ArrayList[String]()

    @Parameter(names = Array("--executing"),
        description = "Select tasks that are in the task state 'Executing'; " +
            "alias to '--state Executing'.")
    var executing: Boolean = false

    @Parameter(names = Array("--failed"),
        description = "Select tasks that are in the task state 'Failed'; " +
            "alias to '--state Failed'.")
    var failed: Boolean = false

    @Parameter(names = Array("--failed-restartables"),
        description = "Select restartables that have children tasks that are " +
            "in the task state 'Failed'.")
    var failedRestartables: Boolean = false

    @Parameter(names = Array("--aborted"),
        description = "Select tasks that are in the state 'ABORTED'; " +
            "alias to '--state ABORTED'.")
    var aborted: Boolean = false

    @Parameter(names = Array("--end"),
        description = "Select tasks that are in the state 'END'; " +
            "alias to '--state END'.")
    /**
     * The field is named successful but is bound to --end, and collectStates adds the literal
     * state name "END" for it.
     */
    var successful: Boolean = false

    /**
     * Union of --state values and the shorthand flags. Duplicates collapse, so "--failed --state
     * Failed" yields one "Failed".
     */
    def collectStates() : mutable.HashSet[String] = {
      val set = new mutable.HashSet[String]
      set ++= state
      if (executing) {
        set += "Executing"
      }
      if (failed) {
        set += "Failed"
      }
      if (failedRestartables) {
        // This shorthand is spelled differently from its flag: --failed-restartables adds the name
        // "FailedRestartable", not "Failed".
        set += "FailedRestartable"
      }
      if (aborted) {
        set += "ABORTED"
      }
      if (successful) {
        set += "END"
      }
      set
    }

    /**
     * True exactly when collectStates would return a non-empty set.
     */
    def hasStateSelection: Boolean = {
      !state.isEmpty || aborted || executing || failed || successful ||
          failedRestartables
    }
  }

  /**
   * Supplies the driver configuration. ExtensionsOption reads extension_dirs from it, and driver
   * passes it to the Driver runner as options.config.
   */
  trait CustomConfigOption {
    @Parameter(
        names = Array("--config"),
        required = false,
        description = "Custom lb-workflow-driver.config to refine the default" +
            " configuration file.",
        validateValueWith = classOf[FileValidator])
    /**
     * Stays null unless --config is given. FileValidator has already checked at parse time that
     * the path exists, is a regular file and is readable.
     */
    var customConfig: String = null

    /**
     * Lazy because JCommander fills customConfig only after the command object is built. A strict
     * val would load the config with customConfig still null, and --config would be ignored.
     */
    lazy val config = LbWebUtils.loadDriverConfig(
      SystemDLogger.getLogger("Main"), customConfig)
  }

  /**
   * Adds extension directories to any command that compiles workflow sources. Generate, Check,
   * Install, Run and Doc pass the merged list to FrontEnd.analyze.
   */
  trait ExtensionsOption extends CustomConfigOption {
    @Parameter(
        names = Array("--extension"),
        required = false,
        description = "A directory that contains an lb workflow extension.",
        validateWith = classOf[ExtensionValidator])
    /**
     * Each repeated --extension appends one entry. ExtensionValidator checks every value at parse
     * time for existence and for being a directory.
     */
    var cmdLineExtensions: java.util.List[String] =
        new java.util.ArrayList[String]()

    /**
     * Command-line extension directories come first, followed by the config's extension_dirs.
     */
    lazy val extensions : mutable.Buffer[String] =
      cmdLineExtensions ++ config.getList("extension_dirs")
  }

  /**
   * Reuses the whole GenerateOrCheck flow with check set to true. Block name, output directory,
   * module and workflow name keep their null defaults, and workflowName reaches gen.initialize as
   * null.
   */
  @Parameters(commandDescription = "Check a workflow specification.")
  object Check extends Command
      with GenerateOrCheck {

    /**
     * Passing true selects the check branch of delegatedInvoke: sources are analyzed and instance
     * warnings printed, but nothing is written. A source without a main workflow still succeeds
     * here.
     */
    override def invoke() = delegatedInvoke(true)

  }

  @Parameters(commandDescription =
                  "Generate LogiQL from a workflow specification.")
  /**
   * Adds output choices to GenerateOrCheck. Its invoke forwards every option to delegatedInvoke
   * with check taken from --check, so "generate --check" behaves like the check command.
   */
  object Generate extends Command
                     with GenerateOrCheck
                     with WorkflowNameOption {

    @Parameter(names = Array("-o", "--out-dir"),
               required = false,
               description = "The directory in which to place the generated " +
                             "logic.",
               validateValueWith = classOf[DirectoryValidator])
    /**
     * The "<stdout>" default is a sentinel. DirectoryValidator lets it pass untouched, and
     * delegatedInvoke maps it to None so the generator writes to standard output.
     */
    var outdir: String = "<stdout>"

    @Parameter(names = Array("-b", "--block-name"),
               required = false,
               description = "The name of the block that will contain the " +
                             "generated code.")
    /**
     * In legacy mode the blocks are written as blockName+"_data" and blockName, so the default
     * gives "flow_data" and "flow". In module mode the active block gets blockName+"_data".
     */
    var blockName: String = "flow"

    @Parameter(names = Array("--module-name"),
        required = false,
        description = "The name of the module that will contain the generated " +
                      "code. By default, use --out-dir.")
    /**
     * Null means the module name is derived in delegatedInvoke from --out-dir, or is empty when
     * writing to standard output.
     */
    var moduleName: String = null

    @Parameter(names = Array("--inactive"),
               description = "Whether the generated block should be " +
                             "'inactive' instead of the default 'execute'.",
               required = false)
    var inactive: Boolean = false

    @Parameter(names = Array("--check"),
        description = "Do not generate the logic, just check the sources for " +
                      "errors.",
        required = false)
    var check: Boolean = false

    @Parameter(names = Array("--logic-only"),
        description = "Generate pure logic instead of  CSV files and logic " +
                      "to import them.",
        required = false)
    /**
     * Inverted before use: invoke passes !logic_only as hybrid. By default hybrid is true, so
     * generation also writes CSV files through writeCSVs; --logic-only turns that off.
     */
    var logic_only: Boolean = false

    override def invoke() = {
      // Positional order matches delegatedInvoke's parameters: check, blockName, outDir,
      // moduleName, workflowName, inactive, hybrid.
      delegatedInvoke(check, blockName, outdir, moduleName, workflowName,
                      inactive, !logic_only)
    }

  }

  @Parameters(commandDescription =
                  "Generate documentation from a workflow specification.")
  /**
   * Builds documentation for one workflow source, for a generated bundle of a directory, or for
   * the stdlib alone when neither -f nor --input-dir is given.
   */
  class Doc extends Command
               with ExtensionsOption {

    @Parameter(names = Array("-f", "--file"),
               required = false,
               description = "The file containing the main workflow " +
                             "specification source. By default, generate " +
                             "stdlib documentation.",
               validateValueWith = classOf[FileValidator])
    /**
     * Null selects stdlib-only documentation unless --input-dir is used, in which case invoke
     * replaces it with the path of a generated main file.
     */
    var filename: String = null

    @Parameter(names = Array("--input-dir"),
        description = "Input directory",
        validateValueWith = classOf[DirectoryValidator],
        required = false)
    var inputDirName: String = null

    @Parameter(names = Array("-o", "--out-dir"),
               required = true,
               description = "The directory in which to place the generated " +
                             "documentation.",
               validateValueWith = classOf[DirectoryValidator])
    /**
     * Required. DirectoryValidator checks the directory or creates it during parsing, so it exists
     * before invoke runs, even if --clean later removes and recreates it.
     */
    var outdir: String = null

    @Parameter(names = Array("--clean"),
               required = false,
               description = "Cleanup the target directory before generation.")
    var clean: Boolean = false

    @Parameter(names = Array("--api"),
               required = false,
               description = "Generate interface documentation only (no " +
                             "workflow code).")
    var api: Boolean = false

    @Parameter(names = Array("--no-stdlib"),
               required = false,
               hidden = true,
               description = "Do not load the stdlib. This should only be " +
                             "used when generating documentation for stdlib " +
                             "itself.")
    /**
     * Hidden from usage output. It becomes loadStdLib = !noStdLib in FrontEndInput, so with it set
     * the stdlib-only path cannot find a main unit ending in stdlib.wf.
     */
    var noStdLib: Boolean = false

    @Parameter(names = Array("--title"),
               required = false,
               description = "Set the title of the documentation.")
    /**
     * Like the other presentation flags, it is never read in invoke itself. It travels with the
     * command object that invoke passes to DocGen.generate.
     */
    var title: String = "DalbeLix Workflow Documentation"

    @Parameter(names = Array("--no-page-title"),
               required = false,
               description = "Do not write a page title using the file name.")
    var noPageTitle: Boolean = false

    @Parameter(names = Array("--no-comment-title"),
               required = false,
               description = "Do not write a title on the top of comment " +
                             "blocks.")
    var noCommentTitle: Boolean = false

    override def invoke(): Try[Any] = {
      // Same pattern as delegatedInvoke. The generated main file replaces filename, and the
      // finally block below deletes it whatever the outcome.
      val deleteMainFile = {
        var generatedMainFile: java.io.File = null
        // This runs before the try block, so the clash raises a UsageException and no generated
        // file exists that would need deleting.
        if (filename != null && inputDirName != null) {
          throw new UsageException(
            "Options --file and --input-dir cannot be used together.")
        } else if (inputDirName != null) {
          // FilesUtils builds one main file from the directory's workflow files, with the given
          // comment text as its header. Its canonical path then replaces filename so the URI below
          // points at that file.
          generatedMainFile = FilesUtils.generateMainFile(
            inputDirName,
            "/*\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n# lb workflow doc generation bundle\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\tThis index page was automatically generated from all workflow files in a given directory\t\n \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\tBelow are all the workflows found in the provided directory\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n*/\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n")
          filename = generatedMainFile.getCanonicalPath()
        }
        generatedMainFile
      }

      try {
        // With neither option, input is None and the front end documents only the stdlib. The main
        // unit is then the one whose path ends in stdlib.wf.
        val input = (if (filename == null && inputDirName == null) {
          None
        } else {
          Some(new URI("file://" + new java.io.File(filename)
                       .getAbsolutePath()))
        })

        // mainWorkflow is None, so documentation does not require a main declaration, unlike
        // generate and install.
        FrontEnd.analyze(FrontEndInput(filepath = input,
                                       mainWorkflow = None,
                                       loadStdLib = !noStdLib,
                                       extensions = extensions)) match {
          case Right(system) => {
            val main = system.units.find { unit =>
              if (filename == null && unit.path.get.toString.endsWith("stdlib.wf")) {
                true
              } else
                unit.path == input.map(_.normalize)
            }

            if (!main.isEmpty) {
              // --clean removes the whole output directory and recreates it. This happens only
              // after analysis succeeded and a main unit was found.
              if (clean) {
                val dir = new java.io.File(outdir)
                deleteDirectory(dir)
                dir.mkdirs()
              }

              // The command object itself is passed, so every presentation option and outdir reach
              // the generator with one argument.
              DocGen.generate(system, main.get, this)
              System.err.println("Documentation generated into '%s'."
                                     .format(new java.io.File(outdir)))
              Success(Unit)
            } else {
              // Reached, for example, when --no-stdlib is given without a file: no unit path ends
              // in stdlib.wf and none equals the None input.
              Failure(new Exception("Could not find main unit"))
            }
          }
          case Left(errors) => {
            // All front-end errors are printed to stderr first. The Failure then carries only
            // their count, which execute prints as the final message.
            CompilationError.printErrors(errors, System.err)
            Failure(new Exception("%d compilation errors found."
                                      .format(errors.size)))
          }
        }
      } finally {
        if (deleteMainFile != null) {
          deleteMainFile.delete()
        }
      }
    }

  }

  /**
   * The 'driver' command.
   */
  @Parameters(commandDescription = "Execute the batch driver.")
  object Driver extends Command
                   with DriverOptions
                   with WorkspaceNameListOption {

    /**
     * The profiler is a TimingProfiler only with --profile. driver blocks until its scheduler
     * thread ends, so the logged time covers the whole polling session.
     */
    override def invoke() = {
      val p = profiler.start
      // JavaConversions converts the Java list of -w values to a Scala list. Without -w it holds
      // just LB_WORKFLOW_DEFAULT_WORKSPACE.
      val ret = driver(wsnames.toList, this)
      p.stop("Driver finished after")
      ret
    }

  }

  @Parameters(commandDescription = "Start executing a workflow.")
  class Start extends Command
                 with WorkflowNameOption
                 with WorkflowParametersOption
                 with ControlServiceInfo {

    @Parameter(names = Array("-w", "--workspace"),
               required = false,
               description =
                   "Deprecated. This parameter is ignored because the start " +
                       "command now uses the control service.")
    /**
     * Read only to print the deprecation warning in invoke. The workflow is started through the
     * control service, whatever value is given here.
     */
    var wsname: String = null

    @Parameter(names = Array("--commit-mode"),
               required = false,
               description =
                   "Deprecated. This parameter is ignored because the start " +
                       "command now uses the control service.")
    var commitMode = "diskcommit"

    @Parameter(names = Array("--max-retries"),
               required = false,
               description =
                   "Deprecated. This parameter is ignored because the start " +
                       "command now uses the control service.")
    var maxRetries = -1

    override def invoke(): Try[Any] = {
      // Of the deprecated flags, only -w gets a warning. --commit-mode and --max-retries are
      // ignored silently.
      if (wsname != null) {
        System.err.println("Warning: workspace parameter (-w, --workspace) " +
            "is deprecated and was ignored.")
      }
      try {
        // No client-side wait limit. The control client's TCP timeout bounds the call.
        val id = Await.result(startWorkflow(this, workflowName,
                                            getParametersMap()), Duration.Inf)
        // The id is the root process uid that startWorkflow extracted from the control response.
        // It is printed and also returned inside Success.
        println("Started new instance of workflow '%s' rooted by process with id '%s'."
                    .format(workflowName, id))
        Success(id)
      } catch {
        // Both service-reported errors and transport errors reach here as the RuntimeException
        // built in startWorkflow. execute prints its message and exits with status 1.
        case (t: Throwable) => Failure(t)
      }
    }
  }

  @Parameters(commandDescription = "Execute an action towards selected processes.")
  object Action extends Command
                   with WorkflowNameOption
                   with ProfilingOption
                   with StateOptions
                   with ControlServiceInfo {

    @Parameter(names = Array("-w", "--workspace"),
               required = false,
               description =
                   "Deprecated. This parameter is ignored because the action " +
                       "command now uses the control service.")
    var wsname: String = null

    @Parameter(names = Array("-a", "--action"),
               required = true,
               description = "Action to execute (e.g., 'retry' or 'ignore')."
               )
    /**
     * Required, so JCommander rejects an action command without -a during parsing, except with -h,
     * which skips required checks.
     */
    var action: String = null

    @Parameter(names = Array("-id", "--id", "--process-instance-id"),
               required = false,
               description = "Ids of the process instances to target the action.")
    /**
     * Parsed as numbers. When the list is non-empty, extractProcessInstanceSelector leaves out the
     * workflow name and roots and selects by these ids.
     */
    var processInstanceIds: java.util.List[java.lang.Long] =
        new java.util.ArrayList[java.lang.Long]()

    @Parameter(names = Array("--root"),
        required = false,
        description = "Apply a global or state-based action only to " +
            "processes that are descendants of the process with these ids. " +
            "Takes precedence over workflow selection by --name and " +
            "--source-workflow.")
    /**
     * Used only when no --id is given, and then passed as root uids of the workflow selector
     * together with --name.
     */
    var roots: java.util.List[java.lang.Long] =
        new java.util.ArrayList[java.lang.Long]()

    @Parameter(names = Array("--source-workflow"),
        required = false,
        description = "Apply a global or state-based action only to " +
            "processes that were defined under the workflow with this name " +
            "in the workflow source files.")
    var sourceWorkflow: String = null

    @Parameter(names = Array("--global"),
               required = false,
               description = "The action is to be applied to every existing task.")
    /**
     * Satisfies the "at least one criterion" rule on its own. With no states and no ids, the
     * selector narrows only by workflow name and roots.
     */
    var global: Boolean = false

    @Parameter(names = Array("--silent"),
               required = false,
               description = "Do not print status information after the action is executed.")
    /**
     * Skips both the list of affected ids and the follow-up status query. Service-reported errors
     * are still returned as a Failure.
     */
    var silent: Boolean = false

    @Parameter(names = Array("--commit-mode"),
               required = false,
               description = "Commit mode for inactive blocks: diskcommit or softcommit.",
               validateValueWith = classOf[CommitModeValidator])
    var commitMode: String = "diskcommit"

    override def invoke(): Try[Any] = {
      try {
        // Await.result throws the failure of the future, for example the RuntimeException built
        // from the response's exceptions, and the catch turns it into a Failure.
        Success(Await.result(executeAction(), Duration.Inf))
      } catch {
        case (t: Throwable) => Failure(t)
      }
    }

    /**
     * Shown only with -h. The s-interpolator inserts COMMAND_NAME into each example, and
     * stripMargin removes everything up to and including each leading '|'.
     */
    override def longDescription() = Some(
      s"""
        |This command sends actions to the state machine of selected tasks. The action name is required. Most
        |of the other options are used to select which tasks to target. Suppose the 'retry' action is to be
        |sent. The target tasks can be selected:
        |
        |  - by id (using --id):
        |
        |      // send retry only to task with this id
        |      $COMMAND_NAME action -a retry --id 001
        |
        |  - by workflow (using --global):
        |
        |      // all tasks in the latest instance of the 'default' workflow
        |      $COMMAND_NAME action -a retry --global
        |
        |      // all tasks in the latest instance of the 'batch' workflow
        |      $COMMAND_NAME action -a retry --global --name batch
        |
        |      // all tasks in the workflow rooted by the task with this id
        |      $COMMAND_NAME action -a retry --global --root 001
        |
        |  - by state (using --state or a shorthard state selector):
        |
        |      // all failed tasks in the latest instance of the 'default' workflow
        |      $COMMAND_NAME action -a retry --state Failed
        |
        |      // shorthand for the above
        |      $COMMAND_NAME action -a retry --failed
        |
        |      // all failed tasks in the workflow rooted by the task with this id
        |      $COMMAND_NAME action -a retry --failed --root 001
        |
      """.stripMargin)
  }

  @Parameters(commandDescription = "Print status of a workflow.")
  class Status extends Command
                 with StatusServiceInfo
                 with StateOptions {

    @Parameter(names = Array("--show-empty-instances"),
               description = "Also list workflow instances that have no " +
                             "process instances selected.",
               required = false)
    var showEmptyInstances = false

    @Parameter(names = Array("--raw"),
               description = "Print the raw protobuf response from the status " +
                             "service instead of pretty-printing.",
               required = false)
    var raw = false

    @Parameter(names = Array("--json"),
               description = "Print the raw json response from the status " +
                             "service instead of pretty-printing.",
               required = false)
    var json = false

    @Parameter(names = Array("--name"),
               description = "Name of the workflow to get information from." +
                             " By default, get from all workflows.",
               required = false)
    /**
     * Null means all workflows. executeAction copies Action's --name here so the follow-up status
     * stays within the acted-on workflow.
     */
    var workflowName: String = null

    @Parameter(names = Array("--root"),
               description = "Id of the process instance that is the root of " +
                             "the workflow to get status. If undefined, get " +
                             "from all roots of the selected workflow.",
               required = false)
    var root: String = null

    @Parameter(names = Array("-n", "--process-name"),
               description = "Name of the process to get information from. " +
                             "If empty, get status from all processes. " +
                             "The input is wrapped in wildcards and used in " +
                             "a LogiQL string:match to lookup processes " +
                             "(e.g. foo becomes .*foo.*).",
               required = false)
    var processName: String = null

    @Parameter(names = Array("-m", "--process-name-match"),
               description = "The exact LogiQL string:match pattern to lookup " +
                             "processes (see --process-name). This is " +
                             "useful if the automatic wrapping of wildcards " +
                             "matches more processes than desired.",
               required = false)
    var processNameMatch: String = null

    @Parameter(names = Array("-id", "--id", "--process-instance-id"),
               description = "Id of the process instance to get information " +
                             "from. By default, get from all instances.",
               required = false)
    /**
     * Kept as strings, unlike Action's numeric ids. executeAction converts each uid with toString
     * before assigning the list.
     */
    var processInstanceIds: java.util.List[String] =
      new java.util.ArrayList[String]()

    @Parameter(names = Array("--all"),
               description = "Get information from all instances, instead of " +
                             "only from instances that have begun.",
               required = false)
    var all: Boolean = false

    @Parameter(names = Array("--no-actions"),
               description = "Do not get information about which actions a " +
                             "process is receptive to.",
               required = false)
    var noReceptiveActions: Boolean = false

    @Parameter(names = Array("--vars"),
               description = "Get information about instance variable " +
                             "bindings.",
               required = false)
    var instanceVars: Boolean = false

    @Parameter(names = Array("--no-io"),
               description = "Do not get information about inputs and output " +
                             "parameters of the process.",
               required = false)
    var noIO: Boolean = false

    @Parameter(names = Array("--history"),
               description = "Get task history of state transitions.",
               required = false)
    var history: Boolean = false

    @Parameter(names = Array("--source"),
               description = "Get complete information about the source code " +
                             "locations where processes were instantiated.",
               required = false)
    var source: Boolean = false

    @Parameter(names = Array("--list-states"),
               description = "Do not print status. Only list all available " +
                             "task state names, from all installed workflows.",
               required = false)
    var listStates: Boolean = false

    @Parameter(names = Array("--list-workflows"),
               description = "Do not print status. Only list all installed " +
                             "workflows by name.",
               required = false)
    var listWorkflows: Boolean = false

    @Parameter(names = Array("--ancestors"),
               description = "Always get ancestors of selected processes, " +
                             "making the process tree look complete.",
               required = false)
    var ancestors: Boolean = false

    @Parameter(names = Array("--active-roots"),
               description = "Get information from root instances that are " +
                             "active (begun but did not terminate).",
               required = false)
    var activeRoots: Boolean = false

    @Parameter(names = Array("--list-roots"),
               description = "Get information from all root instances, " +
                             "including terminated ones.",
               required = false)
    var listRoots: Boolean = false

    @Parameter(names = Array("--count"),
               description = "Do not return info, only the number of selected " +
                             "process instances, on line per selected " +
                             "workflow.",
               required = false)
    var count: Boolean = false

    @Parameter(names = Array("--ui"),
               description = "Open a simple UI to visualize the workflows and process trees.",
               required = false)
    var ui: Boolean = false

    @Parameter(names = Array("--complete"),
        description = "Get the most complete information set possible. Same " +
            "as --history --source --vars --all.",
        required = false)
    var complete: Boolean = false

    @Parameter(names = Array("--actions"),
               description = "[deprecated] This option is the default and " +
                             "will be removed from future versions.",
               required = false)
    var receptiveActions: Boolean = false

    @Parameter(names = Array("--io"),
               description = "[deprecated] This option is the default and " +
                             "will be removed from future versions.",
               required = false)
    var io: Boolean = false

    override def invoke() = {
      // Both output-format checks run before --complete is applied, so invalid combinations are
      // rejected whatever else was set.
      if (raw && json) {
        throw new UsageException("Options --raw and " +
                                 "--json cannot be used together.")
      }

      if (processName != null && processNameMatch != null) {
        throw new UsageException("Options --process-name and " +
                                 "--process-name-match cannot be used together.")
      }

      // --complete is applied before the status call, overriding the individual flags it covers.
      if (complete) {
        history = true
        source = true
        all = true
        instanceVars = true
      }

      // Status.status receives the whole object and reads its options from it. invoke returns
      // Success whenever that call returns normally, so errors have to surface as exceptions.
      Status.status(this)
      Success(Unit)
    }

  }

  @Parameters(commandDescription = "Print information from a status report.")
  class Info extends Command {

    @Parameter(names = Array("--raw"),
               description = "Get info from the raw protobuf response in " +
                             "this file.",
               required = false,
               validateValueWith = classOf[FileValidator])
    var raw: String = null

    @Parameter(names = Array("--json"),
               description = "Get info from the json protobuf response " +
                             "in this file.",
               required = false,
               validateValueWith = classOf[FileValidator])
    var json: String = null

    @Parameter(names = Array("--total", "--longest-tasks"),
               description = "Print the n tasks that took the longest in " +
                             "total, from begin to termination.",
               required = false)
    /**
     * Integer instead of Int so that "not given" stays null. The mutual-exclusion checks in invoke
     * depend on that null.
     */
    var longestTasks: Integer = null

    @Parameter(names = Array("--exec", "--longest-execution-tasks"),
               description = "Print the n tasks that took the longest in " +
                             "execution time.",
               required = false)
    var longestExecutionTasks: Integer = null

    @Parameter(names = Array("--non-exec", "--longest-non-execution-tasks"),
               description = "Print the n tasks that took the longest in " +
                             "terms of time not executing.",
               required = false)
    var longestNonExecutionTasks: Integer = null

    @Parameter(names = Array("--depth"),
               description = "Print only the depth of the process tree.",
               required = false)
    var depth: Boolean = false

    @Parameter(names = Array("--types"),
               description = "Print only a summary of the task types in the " +
                             "workflow.",
               required = false)
    var types: Boolean = false

    @Parameter(names = Array("--ui"),
               description = "Open a simple UI to visualize the workflows and process trees.",
               required = false)
    var ui: Boolean = false

    override def invoke() = {
      if (raw != null && json != null) {
        throw new UsageException("Options --raw and " +
                                 "--json cannot be used together.")
      }

      // Exactly one report source is required. Together with the previous check, this rejects both
      // "none given" and "both given".
      if (raw == null && json == null) {
        throw new UsageException("Either --raw or --json is required.")
      }

      // Only --total and --exec exclude each other. --non-exec may be combined with either.
      if (longestTasks != null && longestExecutionTasks != null) {
        throw new UsageException("Options --total and " +
                                 "--exec cannot be used together.")
      }

      // Like Status, info is handed the whole command object and is expected to signal problems by
      // throwing.
      Status.info(this)
      Success(Unit)
    }
  }

  @Parameters(commandDescription =
                  "Purge terminated workflow instances that match the criteria.")
  /**
   * Builds a WorkflowInstanceSelector from the criteria, posts a Purge request to the control
   * service, prints the purged root uids and turns any reported exceptions into a Failure.
   */
  class Purge extends Command
                 with ControlServiceInfo {

    @Parameter(names = Array("--name"),
               description = "Name of the workflow to be purged. Only " +
                             "terminated instances of the workflow with " +
                             "this name will be purged.",
               required = false)
    var workflowName: String = null

    @Parameter(names = Array("--root"),
               description = "Id of the process instance that is the root of " +
                             "the workflow to purge. If undefined, purge all " +
                             "roots that match the other criteria.",
               required = false)
    /**
     * Repeated --root values accumulate. An empty list counts as "not given" in both validity
     * checks.
     */
    var root: java.util.List[java.lang.Long] =
      new java.util.ArrayList[java.lang.Long]();

    @Parameter(names = Array("--all"),
               description = "Request that all workflow instances be purged.",
               required = false)
    var all: java.lang.Boolean = null;

    @Parameter(names = Array("--older-than"),
        description = "Purge workflows whose terminated timestamp is older " +
                      "than this duration " +
                      "(e.g. '7d' or '2months').",
        required = false)
    /**
     * Passed to the service unparsed as the terminated-before value. A text the service rejects
     * comes back with error code INVALID_SELECTOR_DURATION, handled below.
     */
    var olderThan: String = null;

    override def invoke(): Try[Any] = {
      // At least one criterion is required. --all is a nullable Boolean, so "given" can be told
      // apart from "not given".
      if (workflowName == null && (root == null || root.isEmpty) && all == null
          && olderThan == null) {
        throw new UsageException(
          "Some criteria must be specified to purge workflows.")
      }

      // With --all, no other criterion is allowed, so the selector is sent with no name, roots or
      // duration set.
      if (all != null &&
          (workflowName != null || (root != null && !root.isEmpty) ||
           olderThan != null)) {
        throw new UsageException("--all cannot be used together with other " +
                                 "criteria.")
      }

      val selector = WorkflowInstanceSelector.newBuilder()
      if (workflowName != null) {
        selector.setName(workflowName)
      }
      // An empty list adds no root uids, so the selector then narrows only by the name and
      // duration set around it.
      selector.addAllRootUid(root)
      if (olderThan != null) {
        selector.setTerminatedBefore(olderThan)
      }
      val req = ControlRequest.newBuilder.setPurge(
        Control.Purge.newBuilder.setSelector(selector))
      val exchange = new ProtoBufExchange[ControlRequest, ControlResponse](
        req.build, ControlResponse.newBuilder)
      // Waits for the post to finish before the response message is read from the exchange just
      // below.
      createControlServiceClient().postMessage(exchange).result()
      val response = exchange.getResponseMessage

      // Purged roots are printed even when the response also carries exceptions, so a partial
      // purge shows both lists.
      if (response.getPurge.getRootUidsCount > 0) {
        println("The workflow instances rooted by processes with the following ids were purged:")
        // map is used only for its printing side effect. Each uid goes on its own indented line.
        response.getPurge.getRootUidsList.map { id =>
          println("    " + id)
        }
      }

      // Success means the service reported no exceptions. An empty list of purged roots still
      // counts as success.
      if (response.getExceptionCount == 0) {
        Success(Unit)
      } else {
        val message = new StringBuilder()
        message ++= "Purge command failed:\n"
        response.getExceptionList.map { error =>
          // This error code is reported with the user's --older-than text instead of the service's
          // message.
          if ("INVALID_SELECTOR_DURATION" == error.getErrorCode) {
            message ++= ("    Invalid --older-than duration specification: '" +
                olderThan + "'\n")
          } else {
            message ++= "    " + error.getError + "\n"
          }
        }
        Failure(new RuntimeException(message.toString))
      }
    }
  }

  @Parameters(commandDescription = "Create an empty workflow workspace.")
  object Create extends Command
                   with WorkspaceOverwriteOption
                   with DriverMessengerOptions
                   with LoadServicesOption
                   with ServiceLibsOption
                   with ProfilingOption {

    override def invoke() = {
      // Lazy, so the name is first parsed when hasBranch is called, after JCommander has filled
      // wsname.
      lazy val workspace = new Workspace(wsname)
      val p = profiler.start
      // A name with a branch is reduced to its workspace: wsname is rewritten to the bare
      // workspace name, so prepareBranch and loadServices below act on that workspace rather than
      // on a branch.
      if (workspace.hasBranch()) {
        System.err.println(
          "Warning: ignoring branch when creating a workflow workspace.")
        wsname = workspace.getWorkspaceName()
        createWorkspace(workspace.getWorkspaceName(), overwrite)
      } else {
        createWorkspace(wsname, overwrite)
      }
      p.restart("Created workspace in")
      // Called with defaults only, so it installs just the two projects and requires both
      // LB_WEBSERVER_HOME and LB_WORKFLOW_HOME to be set.
      prepareBranch(wsname)
      p.restart("Prepared branch in");
      // shouldLoadServices combines --load-services and --no-load-services. Loading uses
      // AdminClient.start because no unload name is passed.
      if (shouldLoadServices) {
        loadServices(wsname)
        p.restart("Loaded services in")
      }
      Success(Unit)
    }
  }

  @Parameters(commandDescription = "Install workflow in a workspace")
  object Install extends Command
                    with WorkflowFileOption
                    with WorkflowNameOption
                    with WorkflowParametersOption
                    with WorkspaceNameOption
                    with BindingsOption
                    with CompilerOptions
                    with DriverMessengerOptions {

    /**
     * The main declaration is required here, and --param values feed the front end as a map of
     * name to value set.
     */
    override def invoke(): Try[Any] =
      FrontEnd.analyze(
          FrontEndInput(getWorkflowFile(), mainWorkflow = Some(mainWorkflow),
                        extensions = extensions,
                        parameters = getParametersMap())) match {
      case Right(system) => {
        // Option(bindings.toList) is always Some, even with no --binding. createBindingCommands
        // therefore adds its declaration and exec commands with empty logic.
        installWorkflow(system, wsname, workflowName, Option(bindings.toList), noWarnings)
      }
      case Left(errors) => {
        CompilationError.printErrors(errors, System.err)
        Failure(new Exception(
                  "%d compilation errors found.".format(errors.size)))
      }
    }
  }

  @Parameters(commandDescription =
                  "Run the given workflow (combines create, install, start, and driver).")
  /**
   * Chains create or branch, prepare, install, start and driver. A compilation error stops before
   * anything touches the workspace.
   */
  class Run extends Command
               with WorkflowFileOption
               with WorkflowNameOption
               with WorkflowParametersOption
               with BindingsOption
               with WorkspaceOverwriteOption
               with DriverOptions
               with CompilerOptions
               with LoadServicesOption
               with ServiceLibsOption
               with ControlServiceInfo {

    @Parameter(names = Array("--addblock"),
               required = false,
               description = "A file containing active logic to be added to " +
                             "the workspace before installing the workflow.",
               validateValueWith = classOf[FileValidator])
    /**
     * Its whole contents are read in prepareBranch and added as an active block after the two
     * projects and the optional library.
     */
    var addblock: String = null

    @Parameter(names = Array("--library"),
               required = false,
               description = "A directory containing a pre-compiled logic " +
                             "library to be added to the workspace before " +
                             "installing the workflow.",
               validateValueWith = classOf[DirectoryValidator])
    /**
     * Installed non-recursively as a project in prepareBranch, before --addblock logic and
     * bindings.
     */
    var library: String = null

    @Parameter(names = Array("--exec"),
               required = false,
               description = "A file containing logic to be executed in " +
                             "the workspace before installing the workflow, " +
                             "but after installing blocks and libraries.",
               validateValueWith = classOf[FileValidator])
    /**
     * Read in prepareBranch and added as the last command of the same transaction, so it sees the
     * projects, library, block and bindings.
     */
    var exec: String = null

    @Parameter(names = Array("-q", "--quick"),
               required = false,
               description = "Same as --overwrite --auto-terminate 1, and making " +
                             "the default --workspace be /workflow@run.")
    /**
     * Forces overwrite and auto-termination after one idle poll. wsname is renamed only when it
     * still equals "/workflow".
     */
    var quick: Boolean = false

    /**
     * Lazy so it is first built after invoke has applied --quick. That step can rename wsname to
     * /workflow@run before the workspace is read at the branch/workspace decision.
     */
    lazy val workspace = new Workspace(wsname)

    /**
     * None for a normal run. Replay fills it before calling super.invoke, and invoke passes it to
     * driver.
     */
    var replayer: Option[Replayer] = None

    override def invoke(): Try[Any] = {
      // --quick forces overwrite and stops the driver after one idle poll. It renames the
      // workspace only when wsname still equals the literal "/workflow". A default taken from
      // LB_WORKFLOW_DEFAULT_WORKSPACE with any other value is left as is.
      if (quick) {
        overwrite = true
        autoTerminate = 1l
        if (wsname == "/workflow") {
          wsname = "/workflow@run"
        }
      }

      // Analysis runs after the --quick adjustments, but it uses only the file, extensions, main
      // name and parameters, so those adjustments do not change it.
      FrontEnd.analyze(FrontEndInput(getWorkflowFile(),
                                     extensions = extensions,
                                     mainWorkflow = Some(mainWorkflow),
                                     parameters = getParametersMap())
      ) match {
        case Right(system) =>
          // Only front-end warnings are printed here. Instance-analysis warnings are printed later
          // inside installWorkflow.
          printWarnings(noWarnings, system)
          val p = profiler.start
          // A name with a branch creates that branch in an existing workspace. Otherwise the whole
          // workspace is created. --overwrite applies to either.
          if (workspace.getBranchName.isPresent()) {
            // createBranch uses the parsed workspace and branch names separately. --overwrite lets
            // it replace an existing branch of that name.
            createBranch(workspace, overwrite)
            p.restart("Created branch in")
          } else {
            createWorkspace(workspace.getWorkspaceName(), overwrite)
            p.restart("Created workspace in");
          }
          // Bindings are installed here, during preparation, and installWorkflow below gets no
          // bindings, so they are not installed twice.
          prepareBranch(workspace.getName(), Option(addblock), Option(library),
                        Option(exec), Option(bindings.toList))
          p.restart("Branch prepared in");

          // flatMap continues only when installation succeeds. A workflow with the same name
          // already in the workspace, or instance-analysis errors, ends the run with that Failure.
          installWorkflow(system, wsname, workflowName, noWarnings = noWarnings
          ).flatMap { u =>
            p.restart("Installed workflow in");
            if (shouldLoadServices) {
              // Only --quick passes the base workspace name as the second argument to
              // loadServices. A plain run calls AdminClient.start on wsname.
              if (quick) {
                // --quick passes the base workspace name as the second argument to
                // AdminClient.loadServices, in addition to the branch name.
                loadServices(wsname, Some(workspace.getWorkspaceName))
              } else {
                loadServices(wsname)
              }
              p.restart("Loaded services in")
            }
            // No parameter map is passed, so --param values affect only compilation here. The
            // start request is sent with no arguments.
            val rootId = Await.result(startWorkflow(this, workflowName),
                                      Duration.Inf)
            p.restart("Workflow started in");
            // The root id from startWorkflow is passed on so the driver knows the instance this
            // run started.
            val ret = driver(List(wsname), this, Some(rootId), replayer)
            p.stop("Driver finished after")
            ret
          }
        case Left(errors) => {
          CompilationError.printErrors(errors, System.err)
          Failure(new Exception("%d compilation errors found.".
                                    format(errors.size)))
        }
      }
    }
  }

  @Parameters(commandDescription =
                  "Replay the given workflow guided by the status report of a previous run.")
  /**
   * Loads a previous status report, builds a Replayer from its first workflow instance, and runs
   * the normal Run flow with it.
   */
  class Replay extends Run {

    @Parameter(names = Array("--raw"),
               description = "Get info from the raw protobuf response in " +
                             "this file.",
               required = false,
               validateValueWith = classOf[FileValidator])
    var raw: String = null

    @Parameter(names = Array("--json"),
               description = "Get info from the json protobuf response " +
                             "in this file.",
               required = false,
               validateValueWith = classOf[FileValidator])
    var json: String = null

    override def invoke() = {
      if (raw != null && json != null) {
        throw new UsageException("Options --raw and " +
                                 "--json cannot be used together.")
      }

      if (raw == null && json == null) {
        throw new UsageException("Either --raw or --json is required.")
      }

      // One builder serves both formats. The if below chooses the parser by which of the two file
      // options was set.
      val builder = StatusResponse.newBuilder()
      if (raw == null) {
        // --json is parsed as protobuf JSON and --raw as protobuf text format. Both fill the same
        // StatusResponse builder.
        new JsonFormat().merge(new FileInputStream(this.json), builder)
      } else {
        TextFormat.merge(new FileReader(this.raw), builder)
      }
      // Built after merging, so a report with no workflow still builds and is then rejected by the
      // count check below.
      val statusResponse = builder.build()

      // Replay uses only the first workflow in the report and its first instance. Any others are
      // ignored.
      if (statusResponse.getWorkflowCount < 1) {
        throw new UsageException("Could not find a workflow in the input file.")
      }

      // Index 0 is the first workflow in the report. Its first instance becomes the replay source.
      val status = statusResponse.getWorkflow(0)
      if (status.getInstanceCount < 1) {
        throw new UsageException("Could not find a workflow instance in the " +
                                 "input file.")
      }

      replayer = Some(new Replayer(status.getInstance(0)))

      // Runs the normal Run flow. It hands the replayer to driver via the field set just above.
      super.invoke();
    }
  }

  // validators

  class FileValidator extends IValueValidator[String] {
    /**
     * Checks run in order: exists, is a regular file, is readable. Messages use the absolute path,
     * so a relative "a.wf" is reported with its resolved location.
     */
    override def validate(name: String, value: String) {
      val file = new File(value)
      if (!file.exists()) {
        throw new UsageException("File '%s' does not exist"
                                     .format(file.getAbsolutePath()))
      } else if (!file.isFile()) {
        throw new UsageException("File '%s' is not a regular file"
                                     .format(file.getAbsolutePath()))
      } else if (!file.canRead()) {
        throw new UsageException("Cannot read '%s'"
                                     .format(file.getAbsolutePath()))
      }
    }
  }

  /**
   * Used for --out-dir and --input-dir values. Because it creates missing directories, a mistyped
   * --input-dir ends up as a new empty directory.
   */
  class DirectoryValidator extends IValueValidator[String] {
    override def validate(name: String, value: String) {
      // The "<stdout>" sentinel, which is Generate's default --out-dir, passes without touching
      // the file system. Any other missing path is created here, during argument parsing, before
      // the command runs.
      if ("<stdout>" == value) {
        return;
      } else {
        // Existing paths must be directories and writable. For a missing path, mkdirs creates all
        // missing parents too.
        val file = new File(value)
        if (file.exists()) {
          if (!file.isDirectory()) {
            throw new UsageException("File '%s' is not a directory"
                                         .format(file.getAbsolutePath()))
          }
          if (!file.canWrite()) {
            throw new UsageException("Cannot write into '%s'"
                                         .format(file.getAbsolutePath()))
          }
        } else {
          try {
            // The UsageException thrown when mkdirs returns false is itself caught by the
            // Throwable handler below. It is reported in the "Exception while creating" form.
            if (!file.mkdirs()) {
              throw new UsageException("Cannot create '%s' directory"
                                           .format(file.getAbsolutePath()))
            }
          } catch {
            case e: Throwable =>
              throw new UsageException("Exception while creating '%s': %s"
                                         .format(file.getAbsolutePath(),
                                                 e.getMessage()))
          }
        }
      }
    }
  }

  class ExtensionValidator extends IParameterValidator {
    /**
     * Checks only that the path exists and is a directory, not whether it is readable. Each
     * repeated --extension value is checked the same way.
     */
    override def validate(name: String, value: String) {
      val file = new File(value)
      if (!file.exists()) {
        throw new UsageException("Extension directory '%s' does not exist"
                                   .format(file.getAbsolutePath()))
      } else if (!file.isDirectory()) {
        throw new UsageException("Extension '%s' is not a directory"
                                   .format(file.getAbsolutePath()))
      }
    }
  }

  class URIValidator extends IValueValidator[String] {
    /**
     * Checks syntax only, so a relative value such as "status" passes. Whether the service answers
     * is learned only when a client posts.
     */
    override def validate(name: String, value: String) {
      try {
        // The URI is built only for its exception. The message names the option, not the value,
        // and adds the exception text.
        new URI(value)
      } catch {
        case e: java.net.URISyntaxException =>
          throw new UsageException("Invalid URI syntax for '%s': %s"
                                   .format(name, e.toString()))
      }
    }
  }

  class CommitModeValidator extends IValueValidator[String] {
    override def validate(name: String, value: String) {
      // Exact, case-sensitive match: "DiskCommit" is rejected. Used by --commit-mode on both
      // DriverMessengerOptions and Action.
      value match {
        case "diskcommit" => ()
        case "softcommit" => ()
        case _ => throw new UsageException(
          "Invalid commit mode: '%s' ('diskcommit' and 'softcommit' are valid modes)".format(value))
      }
    }
  }

  class BindingsValidator extends IParameterValidator {
    /**
     * A leading '=' keeps an empty first part, so "=b" splits into "" and "b" and passes the
     * two-part check with an empty name.
     */
    override def validate(name: String, value: String) {
      val parts = value.split("=")
      // String.split drops trailing empty strings, so a value must have exactly one '=' with text
      // on both sides. For example, "a=b" gives 2 parts and is accepted. "a=" gives 1 part and
      // "a=b=c" gives 3, and both are rejected.
      if (parts.length != 2) {
        throw new UsageException(
          "Invalid binding syntax for '%s': it must be predicate=value."
            .format(value));
      }
    }
  }

  class ParameterValidator extends IParameterValidator {
    /**
     * Runs once for each --param occurrence, before getParametersMap ever sees the list.
     */
    override def validate(name: String, value: String) {
      val parts = value.split("=")
      // Same rule as BindingsValidator. getParametersMap relies on it when it reads parts(0) and
      // parts(1) without checking the length.
      if (parts.length != 2) {
        throw new UsageException(
          "Invalid param syntax for '%s': it must be parameter=value."
            .format(value));
      }
    }
  }

  // Mixins ///////////////////////////////////////////////////////////////////

  trait ProfilingOption {
    /**
     * Read by the lazy profiler below. A TimingProfiler is built only when this flag is set at
     * first use.
     */
    @Parameter(
      names = Array("--profile"),
      required = false,
      description = "Generate profile information for the execution.")
    var profile: Boolean = false

    /**
     * Lazy for the same reason as config: --profile is assigned during parsing, after
     * construction. The profiler has to be built on first use to see the parsed flag.
     */
    lazy val profiler = new ProfilerLogger(
      if (profile) { new TimingProfiler() } else { new NopProfiler() } )
  }

  /**
   * Adds --no-warnings on top of extension handling. Both front-end warnings and instance-analysis
   * warnings honour it.
   */
  trait CompilerOptions extends ExtensionsOption {
    @Parameter(names = Array("--no-warnings"),
               required = false,
               description = "Avoid printing compilation warnings.")
    var noWarnings: Boolean = false
  }

  trait StatusServiceInfo {
    // status service parameters
    @Parameter(names = Array("-u", "--status-service-uri"),
               description = "The URI of the status service used to get " +
                             "workflow status information. The default " +
                             "may be configured with the " +
                             "LB_WORKFLOW_SERVICES environment variable.",
               required = false,
               validateValueWith = classOf[URIValidator])
    var uri = LB_WORKFLOW_SERVICES + "/status"

    def createStatusServiceClient(): ProtobufServiceClient = {
      // Uses ServiceConnector's default transport. Unlike the control client, no timeout option is
      // applied here.
      ServiceConnector.create(uri).createProtobufClient()
    }
  }

  trait ControlServiceInfo {
    // control service parameters
    @Parameter(names = Array("-c", "--control-service-uri"),
        description = "The URI of the control service used to perform " +
                      "operations on workflows. The default may be " +
                      "configured with the LB_WORKFLOW_SERVICES " +
                      "environment variable",
        required = false,
        validateValueWith = classOf[URIValidator])
    /**
     * Same base as the status service, with "/control" appended.
     */
    var uri = LB_WORKFLOW_SERVICES + "/control"

    @Parameter(names = Array("-T", "--timeout"),
        description = "The timeout when invoking the control service",
        required = false)
    /**
     * Seconds. createControlServiceClient multiplies by 1000, so --timeout 5 gives a 5000 ms TCP
     * timeout.
     */
    var timeout = 320

    def createControlServiceClient(): ProtobufServiceClient = {
      // --timeout is in seconds and the transport takes milliseconds, so the default 320 becomes
      // 320000.
      val config = Batch.TCPTransportConfig.newBuilder()
                        .setTimeout(timeout * 1000)
                        .build()
      // A fresh transport and client are built on every call. Purge, start and action each create
      // their own.
      val transport = ClientConfigUtils.getTCPTransport(config)
      ServiceConnector.create(uri).setTransport(transport)
                      .createProtobufClient()
    }
  }

  @Deprecated
  trait ServiceLibsOption {
    @Parameter(names = Array("--no-service-libs"),
               required = false,
               description = "Do not install status service libraries.")
    var noServiceLibs: Boolean = false
  }

  trait DriverTimingOptions {
    @Parameter(names = Array("--frequency"),
               required = false,
               description = "Polling frequency is seconds.")
    /**
     * Seconds between polls, passed to the Driver as given.
     */
    var frequency = 60

    @Parameter(names = Array("--auto-terminate"),
               required = false,
               description = "Automatically terminate driver after not " +
                             "having work to do for N polling actions.")
    /**
     * -1 means no auto-termination. driver maps it to None, and Run's --quick sets it to 1.
     */
    var autoTerminate: Long = -1
  }

  trait DriverMessengerOptions {

    @Parameter(names = Array("--commit-mode"),
               required = false,
               description = "Commit mode for inactive blocks: diskcommit or softcommit.",
               validateValueWith = classOf[CommitModeValidator])
    /**
     * Validated by CommitModeValidator, then passed to every ConnectBloxDriverMessenger that
     * driver builds.
     */
    var commitMode = "diskcommit"

    @Parameter(names = Array("--max-retries"),
               required = false,
               description =
                 "Maximum number of times to attempt to connect to lb-server before giving up.")
    /**
     * -1 is the "not given" sentinel. driver turns it into None before creating the messenger
     * helper.
     */
    var maxRetries = -1

  }

  /**
   * Bundles everything driver reads: timing, messenger settings, the profiler and the config
   * loaded through ExtensionsOption.
   */
  trait DriverOptions
    extends DriverTimingOptions
       with DriverMessengerOptions
       with ProfilingOption
       with ExtensionsOption {

    @Parameter(names = Array("--jvm-args"),
               required = false,
               hidden = true,
               description =
                   "Arguments to pass to the jvm. Need to be between quotes.")
    /**
     * Hidden from usage. Besides being parsed, it is not referenced in the code shown here.
     */
    var jvmArgs: String = null

  }

  trait WorkspaceNameListOption {
    @Parameter(names = Array("-w", "--workspace"),
               required = false,
               description = "The name of the workspaces to poll. By default " +
                             "monitor only the default workspace which may " +
                             "be set with the LB_WORKFLOW_DEFAULT_WORKSPACE " +
                             "environment variable.")
    /**
     * Used only when no -w is given on the command line.
     */
    var wsnames: java.util.List[String] = List(LB_WORKFLOW_DEFAULT_WORKSPACE)
  }

  trait WorkflowNameOption {
    @Parameter(names = Array("--name"),
               required = false,
               description = "Name of the workflow, to be used in the " +
                             "workspace to distinguish different workflows.")
    /**
     * "default" is the name Action's examples call the default workflow. Run, Install and Start
     * all fall back to it.
     */
    var workflowName = "default"
  }

  trait WorkspaceNameOption {
    @Parameter(names = Array("-w", "--workspace"),
               required = false,
               description = "The name of the workspace. The default may " +
                             "be set with the " +
                             "LB_WORKFLOW_DEFAULT_WORKSPACE environment " +
                             "variable.")
    /**
     * Evaluated when the command object is created, so it takes LB_WORKFLOW_DEFAULT_WORKSPACE or
     * "/workflow" as read at startup.
     */
    var wsname = LB_WORKFLOW_DEFAULT_WORKSPACE
  }

  trait BindingsOption {
    @Parameter(names = Array("--binding"),
               required = false,
               validateWith = classOf[BindingsValidator],
               description = "A string in the form 'predicate=value'. This will generate a string scalar predicate with this name, install it in the workflow workspace and set its value.")
    /**
     * Each value is checked by BindingsValidator. Run installs them in prepareBranch, and Install
     * in installWorkflow.
     */
    var bindings: java.util.List[String] = new java.util.ArrayList[String]()
  }

  trait WorkspaceOverwriteOption {
    @Parameter(names = Array("--overwrite"),
               required = false,
               description = "Overwrite existing workspace (or branch) if it exists.")
    /**
     * Passed to createWorkspace or createBranch. Run's --quick sets it to true regardless of the
     * flag.
     */
    var overwrite = false
  }

  /**
   * Extends WorkspaceNameOption, which gives Create its -w option through this mixin.
   */
  trait LoadServicesOption extends WorkspaceNameOption {
    @Parameter(names = Array("--load-services"),
               required = false,
               description = "Automatically load the services of the new " +
                             "workspace in lb-web.",
               arity = 1)
    /**
     * arity = 1 means the flag takes a value, as in "--load-services false". Without a value,
     * JCommander reports a parameter error.
     */
    var doLoadServices = true

    @Parameter(names = Array("--no-load-services"),
               required = false,
               description = "Do not automatically load the services of the new " +
                             "workspace in lb-web.")
    var noLoadServices = false

    /**
     * Services load only when --load-services is not false (it takes an explicit value via arity
     * 1) and --no-load-services is absent.
     */
    def shouldLoadServices(): Boolean = {
      !noLoadServices && doLoadServices
    }
  }

  /**
   * Required -f for Install and Run. FileValidator checks the file before invoke runs.
   */
  trait WorkflowFileOption {
    @Parameter(names = Array("-f", "--file"),
               required = true,
               description =
                   "The file containing the main workflow specification source.",
               validateValueWith = classOf[FileValidator])
    var filename: String = null

    @Parameter(names = Array("-m", "--main"),
               required = false,
               description = "The name of the main workflow declaration.")
    var mainWorkflow: String = "main"

    /**
     * Always returns Some, built the same way as Doc's input URI, so FrontEndInput always gets a
     * concrete path.
     */
    def getWorkflowFile(): Some[URI] = {
      Some(new URI("file://" + new java.io.File(filename).getAbsolutePath()))
    }
  }

  trait WorkflowOptionalFileOption {

    @Parameter(names = Array("-f", "--file"),
               required = false,
               description = "The file containing the main workflow " +
                                 "specification source.",
               validateValueWith = classOf[FileValidator])
    var filename: String = null

    @Parameter(names = Array("-m", "--main"),
               required = false,
               description = "The name of the main workflow declaration.")
    var mainWorkflow: String = "main"

    /**
     * Same URI construction as WorkflowFileOption, here with an optional -f.
     */
    def getWorkflowFile(): Some[URI] = {
      Some(new URI("file://" + new java.io.File(filename).getAbsolutePath()))
    }
  }

  trait WorkflowParametersOption {
    @Parameter(names = Array("--param"),
               required = false,
               validateWith = classOf[ParameterValidator],
               description = "A string in the form 'parameter=value' to " +
                             "be passed to the main workflow.")
    var parameters: java.util.List[String] = new java.util.ArrayList[String]()

    /**
     * Repeated names accumulate into one set of values, and repeated values collapse. For example,
     * --param k=a --param k=b --param k=a gives Map(k -> Set(a, b)).
     */
    def getParametersMap(): Map[String,Set[String]] = {
      val result = new mutable.HashMap[String,Set[String]]
      parameters.foreach { p =>
        // ParameterValidator has already ensured two parts, so parts(1) is present here.
        val parts = p.split("=")
        val key = parts(0)
        if (result.contains(key)) {
          result(key) = result(key) + parts(1)
        } else {
          result(key) = Set(parts(1))
        }
      }
      result.toMap
    }
  }

  /**
   * Shared by Generate and Check. It declares its own -f, -m and --param, with the same meanings
   * as the standalone mixins but with -f optional.
   */
  trait GenerateOrCheck extends CompilerOptions {
    @Parameter(names = Array("--input-dir"),
               description = "Input directory",
               validateValueWith = classOf[DirectoryValidator],
               required = false)
    /**
     * When set, delegatedInvoke generates a main file from this directory and uses it in place of
     * -f.
     */
    var inputDirName: String = null

    @Parameter(names = Array("--debug"),
               description = "Debug mode",
               hidden = true,
               required = false)
    /**
     * Hidden from usage. In delegatedInvoke it prints the instance tree in place of generating or
     * checking.
     */
    var debug: Boolean = false

    @Parameter(names = Array("--legacy"),
               description = "Generate legacy logic (not module blocks).",
               required = false)
    /**
     * Switches writing to two plain named blocks, generateLegacyActiveBlock and
     * generateLegacyExecuteBlock, instead of module blocks.
     */
    var legacy: Boolean = false

    @Parameter(names = Array("-f", "--file"),
               required = false,
               description =
                   "The file containing the main workflow specification source.",
               validateValueWith = classOf[FileValidator])
    /**
     * Optional here: either -f or --input-dir has to supply it before getWorkflowFile is called.
     */
    var filename: String = null

    @Parameter(names = Array("-m", "--main"),
               required = false,
               description = "The name of the main workflow declaration.")
    var mainWorkflow: String = "main"

    def getWorkflowFile(): Some[URI] = {
      Some(new URI("file://" + new java.io.File(filename).getAbsolutePath()))
    }

    @Parameter(names = Array("--param"),
               required = false,
               validateWith = classOf[ParameterValidator],
               description = "A string in the form 'parameter=value' to " +
                             "be passed to the main workflow.")
    var parameters: java.util.List[String] = new java.util.ArrayList[String]()

    /**
     * Same merging as WorkflowParametersOption: --param k=a --param k=b gives Map(k -> Set(a, b)).
     */
    def getParametersMap(): Map[String,Set[String]] = {
      val result = new mutable.HashMap[String,Set[String]]
      parameters.foreach { p =>
        val parts = p.split("=")
        val key = parts(0)
        if (result.contains(key)) {
          result(key) = result(key) + parts(1)
        } else {
          result(key) = Set(parts(1))
        }
      }
      result.toMap
    }

    /**
     * The defaults suit Check, which passes only check. Generate passes every argument, including
     * hybrid taken from its inverted --logic-only flag.
     */
    def delegatedInvoke(check: Boolean,
                        blockName: String = null,
                        outDir: String = null,
                        moduleName: String = null,
                        workflowName: String = null,
                        inactive: Boolean = false,
                        hybrid: Boolean = false): Try[Any] = {
      // Evaluated before the try, so a --file/--input-dir clash throws with nothing to delete.
      // With --input-dir, a generated main file stands in for --file and is removed in the finally
      // block.
      val deleteMainFile = {
        var generatedMainFile: java.io.File = null
        if (filename != null && inputDirName != null) {
          throw new UsageException(
            "Options --file and --input-dir cannot be used together.")
        } else if (inputDirName != null) {
          generatedMainFile = FilesUtils.generateMainFile(
            inputDirName,
            "/*\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n# lb workflow code generation bundle\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\tThis index page was automatically generated from all workflow files in a given directory\t\n \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n\tBelow are all the workflows found in the provided directory\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n*/\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n")
          filename = generatedMainFile.getCanonicalPath()
        }
        generatedMainFile
      }

      try {
        // The main workflow name is always given, so a source without it raises
        // MissingMainWorkflow, which the catch below handles.
        FrontEnd.analyze(FrontEndInput(getWorkflowFile(), extensions = extensions,
                                       mainWorkflow = Some(mainWorkflow),
                                       parameters = getParametersMap())
        ) match {
          case Right(system) => {
            // A new generator per call. initialize binds it to the system and the workflow name
            // before instance analysis.
            val gen = new LogiQLGenerator()

            // Instance analysis yields a pair: the instance tree in _1 and a warning list in _2.
            InstanceAnalyzer.analyze(gen.initialize(system,
                                                    workflowName)) match {
              case Right(instanceInfo) =>

                // Instance warnings are printed in every successful mode, including --debug and
                // --check.
                if (!noWarnings && !instanceInfo._2.isEmpty) {
                  CompilationError.printWarnings(instanceInfo._2, System.err)
                }

                // Debug prints the analyzed instance tree and generates nothing. It takes
                // precedence over --check.
                if (debug) {
                  instanceInfo._1.print(System.out, "")

                } else if (check) {
                  System.err.println("Source check successful.")

                } else {
                  // Front-end warnings are printed only on the generation path, so a check reports
                  // only instance warnings.
                  printWarnings(noWarnings, system)
                  val out =
                    // The "<stdout>" sentinel becomes None for the writer. Any other value is a
                    // directory path that DirectoryValidator has already created or checked.
                    if ("<stdout>" == outDir) {
                      None
                    } else {
                      Some(Paths.get(outDir))
                    }

                  // Legacy output writes the active block as blockName_data and the execute block
                  // as blockName. CSVs are added only in hybrid mode.
                  if (legacy) {
                    gen.write(gen.generateLegacyActiveBlock(),
                              blockName + "_data", out)
                    gen.write(gen.generateLegacyExecuteBlock(hybrid),
                              blockName, out)
                    if (hybrid) {
                      gen.writeCSVs(out)
                    }
                  } else {
                    // Module defaults to the --out-dir string when writing to a directory, and to
                    // the empty string for stdout. For example, -o gen gives module "gen".
                    val module =
                      if (moduleName == null) {
                        if (out != None) outDir else ""
                      } else {
                        moduleName
                      }
                    // The active block is named blockName plus "_data". The execute block gets
                    // module, block name, the inactive flag and hybrid.
                    gen.write(gen.generateActiveBlock(blockName + "_data"),
                              out)
                    gen.write(gen.generateExecuteBlock(module, blockName,
                                                       inactive, hybrid), out)
                    if (hybrid) {
                      gen.writeCSVs(out)
                    }
                  }
                  // Printed to stderr, so generated logic written to stdout stays free of status
                  // lines.
                  System.err.println("Generation successful.")
                }

                // Reached by the debug, check and generate branches alike once instance analysis
                // succeeded.
                Success(Unit)
              case Left(errors) => {
                CompilationError.printErrors(errors, System.err)
                Failure(new Exception("%d compilation errors found.".
                                          format(errors.size)))
              }
            }
          }
          case Left(errors) => {
            CompilationError.printErrors(errors, System.err)
            Failure(new Exception("%d compilation errors found.".
                                      format(errors.size)))
          }
        }
      } catch {
        // With --check, a source with no main workflow still counts as checked and returns
        // Success. For generation the exception is rethrown, escapes the Try, and is reported by
        // execute's generic handler.
        case e: MissingMainWorkflow => {
          // Rethrowing keeps the exception outside the Try. execute's generic Exception case then
          // prints its message and stack trace and returns 1.
          if (!check) {
            throw e
          } else {
            System.err.println("Basic source check successful (instance " +
                                   "check not performed because no main " +
                                   "workflow was defined).")
            Success(Unit)
          }
        }
      } finally {
        if (deleteMainFile != null) {
          deleteMainFile.delete()
        }
      }
    }
  }

  // Program execution & helpers //////////////////////////////////////////////

  def create() = {
    // Action is registered as the singleton object, not a fresh instance. executeAction and
    // extractProcessInstanceSelector read its parsed fields through the object, so JCommander must
    // fill that same object.
    val commander = JCommanderFactory.create(MainCommand)
    // Each subcommand name maps to its object. The name that JCommander reports as parsed is the
    // key execute uses to look up the object again.
    commander.setProgramName(COMMAND_NAME)
    commander.addCommand("generate", Generate)
    commander.addCommand("check", Check)
    commander.addCommand("create", Create)
    commander.addCommand("install", Install)
    // Start, Status, Info, Purge, Run, Replay and Doc are fresh instances, while Generate, Check,
    // Create, Install, Driver and Action are singletons whose parsed fields persist across parses
    // in the same JVM.
    commander.addCommand("start", new Start())
    commander.addCommand("status", new Status())
    commander.addCommand("info", new Info())
    commander.addCommand("driver", Driver)
    commander.addCommand("action", Action)
    commander.addCommand("purge", new Purge())
    commander.addCommand("run", new Run())
    commander.addCommand("replay", new Replay())
    commander.addCommand("doc", new Doc())
    commander
  }

  /**
   * execute catches every Exception itself, so these handlers mainly cover failures while create
   * builds the commander. Both paths exit with status 1.
   */
  def main(args: Array[String]) {
    try {
      System.exit(execute(create(), args));
    } catch {
      case e: UsageException => {
        System.err.println("error: " + e.getMessage())
        System.exit(1)
      }
      case e: Exception => {
        e.printStackTrace()
        System.exit(1)
      }
    }
  }

  def executeAction(): Future[Any] = {

    // Reads the singleton Action, the object that JCommander filled, not a new instance.
    val cmd = Action;

    if (cmd.wsname != null) {
      System.err.println("Warning: workspace parameter (-w, --workspace) " +
          "is deprecated and was ignored.")
    }

    // extractProcessInstanceSelector runs here, before any network call, so a missing criterion
    // throws a UsageException without contacting the service.
    val req = ControlRequest.newBuilder.setAction(
      Control.Action.newBuilder.setAction(cmd.action)
                               .setSelector(extractProcessInstanceSelector))

    val exchange = new ProtoBufExchange[ControlRequest, ControlResponse](
      req.build, ControlResponse.newBuilder)
    // The response is read from the exchange only after the post future completes. A transport
    // failure skips this block and fails the returned future directly.
    cmd.createControlServiceClient().postMessage(exchange).flatMap {
      // Future.fromTry turns the Failure below into a failed future. Action.invoke's Await then
      // rethrows it as a RuntimeException carrying all error lines.
      case _ => Future.fromTry {
        val response = exchange.getResponseMessage
        if (response.getExceptionCount > 0) {
          val message = new StringBuilder()
          message ++= "Action command failed:\n"
          response.getExceptionList.map { error =>
            message ++= "    " + error.getError + "\n"
          }
          Failure(new RuntimeException(message.toString))
        } else if (cmd.silent) {
          Success(Unit)
        } else {
          // The uids of process instances the action reached. An empty list is not an error: the
          // command still returns Success.
          val uids = response.getAction.getUidsList
          if (uids.isEmpty) {
            println("No receptive process instance was selected, " +
                    "so the action was not applied.")
            // Abort only reaches root processes, so an empty result here usually means a non-root
            // target.
            if (cmd.action == "abort") {
              println("Note that abort actions can only target the root " +
                      "process of workflow instances.")
            }
          } else {
            println("The action was applied to the process instances " +
                      "with the following ids:")
            uids.map { id =>
              println("    " + id)
            }
            println()
            println("Retrieving resulting status of those instances...")
            // Status is limited to the ids the action reached and to the action's --name workflow.
            val statusCmd = new Status();
            // Only the workflow name and ids are set on the follow-up Status. Its other options
            // keep their defaults, such as actions and I/O being shown.
            statusCmd.workflowName = cmd.workflowName
            statusCmd.processInstanceIds = uids.map {_.toString}.toList
            // Prints to stdout like a plain status command. Any exception it throws fails the
            // future returned by executeAction.
            Status.status(statusCmd)
          }
          Success(Unit)
        }
      }
    }
  }

  /**
   * Builds the selector from Action's parsed fields. The state list is always added, even when
   * empty.
   */
  def extractProcessInstanceSelector(): ProcessInstanceSelector = {
    val cmd = Action;
    val hasByState = cmd.hasStateSelection
    // At least one selection criterion is required, so an action is never sent with only the
    // default workflow name.
    if (!hasByState && cmd.processInstanceIds.isEmpty && !cmd.global) {
      throw new UsageException("At least one of --global, --id or a " +
          "state selection must be used.")
    }

    val workflows = WorkflowInstanceSelector.newBuilder
    // Explicit ids override workflow selection. When any --id is given, --name and --root are not
    // put in the selector. --source-workflow and states are still added.
    if (cmd.processInstanceIds.isEmpty) {
      workflows.setName(cmd.workflowName)
      workflows.addAllRootUid(cmd.roots)
    }

    // collectStates merges --state with the shorthand flags. For example, --failed --state Failed
    // adds just "Failed".
    val instances = ProcessInstanceSelector.newBuilder
        .setWorkflow(workflows)
        .addAllState(cmd.collectStates())

    if (cmd.sourceWorkflow != null) {
      instances.addWorkflowSourceName(cmd.sourceWorkflow)
    }
    // An empty id list adds nothing, so the selector then relies on the workflow, state and
    // source-workflow criteria.
    instances.addAllId(cmd.processInstanceIds)
    instances.build
  }

  /**
   * Returns a future of the root process uid. The empty default map sends a start request with no
   * arguments, as Run does.
   */
  def startWorkflow(info: ControlServiceInfo, workflowName: String,
                    parameters: Map[String,Set[String]] =
                    Map[String, Set[String]]()
  ): Future[Long] = {
    // Each parameter name becomes one Argument carrying all of its values. For example, k ->
    // Set(a, b) gives one Argument k with values a and b.
    val args = parameters.map { case (name, values) =>
      val builder = Argument.newBuilder().setName(name)
      builder.addAllValue(values.toList)
      builder.build
    }
    // The request names the workflow to start and carries every argument built above.
    val req = ControlRequest.newBuilder.setStart(
      Control.Start.newBuilder.setName(workflowName).addAllArg(args.toList))
    val exchange = new ProtoBufExchange[ControlRequest, ControlResponse](
      req.build, ControlResponse.newBuilder)
    // A successful reply that carries exceptions is turned into a failed future here. Errors are
    // sorted by text so the report order is stable. A transport failure is wrapped with the same
    // "start command failed" prefix.
    info.createControlServiceClient().postMessage(exchange).transform(
      exchange => {
        // The transform parameter shadows the outer exchange but refers to the same completed
        // exchange, from which the response message is read.
        val response = exchange.getResponseMessage
        if (response.getExceptionCount > 0) {
          val message = new StringBuilder()
          message ++= "error: start command failed:\n"
          // Sorting by error text keeps the printed list stable across replies that carry the same
          // errors.
          response.getExceptionList.sortBy(_.getError).map { error =>
            message ++= "    " + error.getError + "\n"
          }
          throw new RuntimeException(message.toString)
        } else {
          // The root uid is the value of a successful future. Start prints it and Run passes it to
          // driver.
          response.getStart.getRootUid
        }
      },
      exception => {
        val message = new StringBuilder()
        message ++= "error: start command failed:\n"
        message ++= "    " + exception.toString
        // Throwing inside the failure function makes the transformed future fail with this
        // RuntimeException in place of the original exception.
        throw new RuntimeException(message.toString)
      } )
  }

  /**
   * Builds one messenger per workspace, runs the Driver scheduler until it stops, and maps
   * leftover active roots to a Failure.
   */
  def driver(workspaces: List[String],
             options: DriverOptions,
             rootId: Option[Long] = None,
             replayer: Option[Replayer] = None): Try[Any] = {

    // -1 is the "not given" sentinel for --auto-terminate. It maps to None, meaning the driver
    // keeps polling.
    val terminate = if (options.autoTerminate == -1) {
      None
    } else {
      Some(options.autoTerminate)
    }

    // -1 likewise means no --max-retries. The value is boxed to Integer for the messenger helper.
    val maxRetries = if (options.maxRetries == -1) {
      None
    } else {
      Some(options.maxRetries: Integer)
    }

    // One helper, carrying the retry limit, is shared by every messenger created below.
    val helper = new ConnectBloxDriverMessengerHelper(maxRetries)

    // toMap keys by workspace name, so repeated names collapse. For example, -w a -w a gives a
    // single messenger.
    val messengers = workspaces.map { workspace =>
      (workspace,
       new ConnectBloxDriverMessenger(workspace,
                                      helper,
                                      options.commitMode,
                                      options.profiler))
    }.toMap

    // options.config is lazy, so this is where the driver configuration, including any --config
    // file, is loaded if nothing read it earlier.
    val runner = new Driver(options.config,
                            messengers,
                            options.profiler,
                            options.frequency,
                            terminate,
                            rootId,
                            replayer)

    // The hook shuts the runner down when the JVM exits, for example on Ctrl-C, while the
    // scheduler is still running.
    Runtime.getRuntime.addShutdownHook(new Thread() {
      // runner.shutdown runs on a separate thread at JVM exit, so the Driver receives it
      // concurrently with its scheduler thread.
      override def run() {
        runner.shutdown()
      }
    })

    // Starts polling. The join below waits for the scheduler thread that this call set running.
    runner.schedule
    messengers.mapValues { messenger =>
      messenger.batcher.retries = None
    }
    // Blocks until the scheduler thread ends, which happens through auto-termination or shutdown.
    runner.scheduler.join()

    // None means the runner reported no root information, which counts as success. Some(true)
    // means roots were still active when it stopped.
    runner.activeRoots match {
      case None => {
        Success(Unit)
      }
      case Some(x) => {
        if (x) {
          val msg = "There were active workflow roots left."
          SystemDLogger.getLogger("Main").error(msg)
          // Failure(null) carries no message. The error was already logged just above, and execute
          // checks for a null cause before printing, then returns exit status 1.
          Failure(null)
        } else {
          Success(Unit)
        }
      }
    }
  }

  /**
   * Overwrite defaults to true, but Create and Run always pass their --overwrite value. get blocks
   * until ConnectBlox answers.
   */
  def createWorkspace(wsname: String, overwrite: Boolean = true): BloxProtoResponse = {

    // throwExceptions wraps the executor so that failed ConnectBlox responses raise exceptions
    // instead of being returned.
    val executor = ConnectBloxExecutors.throwExceptions(
      ConnectBloxExecutors.execute())

    val createReq = BloxProtoRequest.newBuilder()
        .setCreate(CreateWorkSpace.newBuilder()
                       .setName(wsname).setOverwrite(overwrite))

    executor.execute(createReq).get()
  }

  def prepareBranch(name: String,
                    addblock: Option[String] = None,
                    library: Option[String] = None,
                    exec: Option[String] = None,
                    bindings: Option[List[String]] = None,
                    workflowLibRootDir: Option[String] = None,
                    fallbackLbWebHome: Option[String] = None): Any = {
    // Commands run in one transaction in this order: the lb_web project, the lb_workflow project,
    // the optional library, the --addblock logic, the bindings, and finally --exec. This gives the
    // "after installing blocks and libraries" ordering that --exec promises.
    val commands = new mutable.ListBuffer[BloxProtoCommand]()
    val lbWebPath = fallbackLbWebHome match {
      // When a fallback directory is given, a set LB_WEBSERVER_HOME still wins over it. Without a
      // fallback the variable is required.
      case (Some(dir)) => Paths.get(getEnv("LB_WEBSERVER_HOME", dir))
      case None =>
        if (LB_WEB_PREFIX == null) {
          throw new UsageException("LB_WEBSERVER_HOME is not set")
        }
        Paths.get(LB_WEB_PREFIX)
    }

    // Installed non-recursively from share/lb-web/lb_web under the chosen path. For example,
    // LB_WEBSERVER_HOME=/opt/web gives /opt/web/share/lb-web/lb_web.
    commands += BloxProtoCommand.newBuilder
      .setInstallProject(InstallProject.newBuilder.setProjDir(
        lbWebPath.resolve("share/lb-web/lb_web").toString).setRecurse(false))
      .build

    // An explicit root directory is used as given. Otherwise "share/lb-workflow" is appended to
    // LB_WORKFLOW_HOME, so LB_WORKFLOW_HOME=/opt/wf installs
    // /opt/wf/share/lb-workflow/lb_workflow.
    val libPath = workflowLibRootDir match {
      // An explicit directory is used as is, without the share/lb-workflow suffix that the
      // environment path receives.
      case (Some(dir)) => Paths.get(dir)
      case None =>
        if (LB_WORKFLOW_PREFIX == null) {
          throw new UsageException("LB_WORKFLOW_HOME is not set")
        }
        Paths.get(LB_WORKFLOW_PREFIX).resolve("share/lb-workflow")

    }

    commands += BloxProtoCommand.newBuilder
      .setInstallProject(InstallProject.newBuilder.setProjDir(
        libPath.resolve("lb_workflow").toString).setRecurse(false))
      .build

    // map on the Option adds the command only when --library was given. The directory is installed
    // as a project with no recursion.
    library.map { lib =>
      commands += BloxProtoCommand.newBuilder
          .setInstallProject(
              InstallProject.newBuilder.setProjDir(lib).setRecurse(false))
          .build
    }

    // The whole file is read into the block's logic and added as an active block, right after the
    // projects and before the bindings.
    addblock.map { block =>
      commands += BloxProtoCommand.newBuilder
          .setAddBlock(AddBlock.newBuilder
                         .setActive(true)
                         .setLogic(ByteString.readFrom(
                           new FileInputStream(block))))
          .build
    }

    commands ++= createBindingCommands(bindings)

    exec.map { block =>
      commands += BloxProtoCommand.newBuilder
          .setExec(ExecBlock.newBuilder
                        .setLogic(ByteString.readFrom(
                          new FileInputStream(block))))
          .build
    }

    if (!commands.isEmpty) {
      val installReq = BloxProtoRequest.newBuilder()
          .setTransaction(Transaction.newBuilder()
                              .setWorkspace(name)
                              .addAllCommand(commands.toList))

      val executor = ConnectBloxExecutors.throwExceptions(
        ConnectBloxExecutors.execute())

      // All commands run in one transaction on the named workspace, so a failing command raises
      // through get.
      executor.execute(installReq).get()
    }
  }

  /**
   * Called only when the Workspace has a branch, so getBranchName.get finds a value here.
   */
  def createBranch(workspace: Workspace, overwrite: Boolean): BloxProtoResponse = {

    val executor = ConnectBloxExecutors.throwExceptions(
      ConnectBloxExecutors.execute())

    val createReq = BloxProtoRequest.newBuilder()
        .setCreateNamedBranch(CreateNamedBranch.newBuilder()
                                  .setWorkspace(workspace.getWorkspaceName())
                                  .setBranch(workspace.getBranchName.get())
                                  .setOverwrite(overwrite))

    executor.execute(createReq).get()
  }

  def installWorkflow(system: AST.WorkflowSystem,
                      wsname: String,
                      workflowName: String,
                      bindings: Option[List[String]] = None,
                      noWarnings: Boolean = false) = {

    // The executor returned by the check is reused for the install transaction. A Failure from the
    // check skips the installation.
    preInstallCheck(wsname, workflowName).flatMap { executor =>
      val gen = new LogiQLGenerator()
      InstanceAnalyzer.analyze(gen.initialize(system, workflowName)) match {
        case Right(instanceInfo) =>
          if (!noWarnings && !instanceInfo._2.isEmpty) {
            CompilationError.printWarnings(instanceInfo._2, System.err)
          }

          // The install always uses the legacy block pair, with the execute block generated in
          // hybrid form so its CSV files are needed.
          val active = gen.generateLegacyActiveBlock()
          // A fresh temporary directory with prefix "out" receives the CSV files written by
          // writeCSVs.
          val tmpDir = Some(Files.createTempDirectory("out"))
          val inactive = gen.generateLegacyExecuteBlock(true)
          gen.writeCSVs(tmpDir)

          val commands = new mutable.ListBuffer[BloxProtoCommand]()
          // A fresh random block name per install keeps this active block from clashing by name
          // with blocks already in the workspace.
          commands += BloxProtoCommand.newBuilder
            .setAddBlock(AddBlock.newBuilder
                           .setBlockName(UUID.randomUUID.toString)
                           .setActive(true)
                           .setLogic(ByteString.copyFromUtf8(active)))
            .build

          // Run passes None, since it installed bindings during preparation, so none are added.
          // Install passes Some, even of an empty list.
          commands ++= createBindingCommands(bindings)

          commands += BloxProtoCommand.newBuilder
            .setExec(ExecBlock.newBuilder
                       .setLogic(ByteString.copyFromUtf8(inactive))).build

          // The working directory points at the temp directory holding the CSVs written above. The
          // exec block in this transaction runs with that directory as its current working
          // directory. It is deleted only after execute returns.
          val installReq = BloxProtoRequest.newBuilder()
            .setCurrentWorkingDirectory(tmpDir.get.toString)
            .setTransaction(Transaction.newBuilder()
                              .setWorkspace(wsname)
                              .addAllCommand(commands.toList))

          // The active block, bindings and execute block commit together in one transaction on
          // wsname.
          executor.execute(installReq).get()
          deleteDirectory(tmpDir.get.toFile)

          Success(Unit)

        case Left(errors) =>
          CompilationError.printErrors(errors, System.err)
          Failure(new Exception(
            "%d compilation errors found.".format(errors.size)))
      }
    }
  }

  /**
   * Returns the executor for the install on success, or a Failure naming the workflow and
   * workspace when the name is already taken.
   */
  def preInstallCheck(wsname: String, workflowName: String): Try[ConnectBloxExecutor] = {
    val executor = ConnectBloxExecutors.throwExceptions(
      ConnectBloxExecutors.execute())

    // Read-only transaction: it only queries for an existing workflow with this name and leaves
    // the workspace unchanged.
    val checkReq = BloxProtoRequest.newBuilder()
      .setTransaction(Transaction.newBuilder()
        .setReadonly(true).setWorkspace(wsname)
        .addCommand(BloxProtoCommand.newBuilder.setExec(ExecBlock.newBuilder
        .addReturnLocal("_").setLogic(ByteString.copyFromUtf8(
        "_(x) <- lb:workflow:schema:workflow_lookup[\"" + workflowName +
        "\"] = x.")))))

    // Blocks on the read-only query. throwExceptions makes a failed query, for example against a
    // missing workspace, throw here.
    val response = executor.execute(checkReq).get()

    // The check reads the first command's first return-local column. Any value there means
    // workflow_lookup already maps this name in the workspace, so installation is refused.
    if (response.getTransaction.getCommand(0).getExec.getReturnLocal(0)
      .getColumn(0).getStringColumn.getValuesCount > 0) {
      // The message already starts with "error:", and execute prints it as the command's final
      // message.
      Failure(new Exception(
        "error: a workflow named '%s' is already installed in workspace '%s'.".
          format(workflowName, wsname)))
    } else {
      Success(executor)
    }
  }

  def createBindingCommands(bindings: Option[List[String]])
  : mutable.ListBuffer[BloxProtoCommand] = {
    val commands = new mutable.ListBuffer[BloxProtoCommand]()
    // None adds no commands. Some of an empty list still adds both commands, with empty logic. For
    // example, the binding "region=east" declares region[] = x -> string(x). in an active block,
    // then sets ^region[] = "east". in an exec block. The declaration is added first so the exec
    // can assign to it.
    bindings.map { list =>
      // parts(0) is the predicate name, which BindingsValidator guaranteed to be followed by
      // exactly one value.
      val activeLogic = list.map { binding =>
        val parts = binding.split("=")
        parts(0) + "[] = x -> string(x)."
      }.mkString("\n")

      val execLogic = list.map { binding =>
        val parts = binding.split("=")
        "^" + parts(0) + "[] = \"" + parts(1) + "\"."
      }.mkString("\n")

      commands += BloxProtoCommand.newBuilder
        .setAddBlock(AddBlock.newBuilder
                       .setActive(true)
                       .setLogic(ByteString.copyFromUtf8(activeLogic)))
        .build

      commands += BloxProtoCommand.newBuilder
        .setExec(ExecBlock.newBuilder
                   .setLogic(ByteString.copyFromUtf8(execLogic))).build
    }
    // Empty when bindings is None, so callers can append the result without a separate check.
    commands
  }

  def loadServices(wsname: String,
                   unloadWsname: Option[String] = None) {
    val admin = new AdminClient()
    // Without a second name it calls AdminClient.start on the workspace, as Create and a plain Run
    // do.
    unloadWsname match {
      case None => admin.start(wsname)
      case Some(name) => admin.loadServices(wsname, name)
    }
  }

  /**
   * Prints front-end warnings from FrontEnd.collectWarnings unless --no-warnings was given. An
   * empty list prints nothing.
   */
  def printWarnings(noWarnings: Boolean, system: AST.WorkflowSystem) {
    if (!noWarnings) {
      val warnings = FrontEnd.collectWarnings(system)
      if (warnings != Nil) {
        CompilationError.printWarnings(warnings, System.err)
      }
    }
  }

  def execute(commander: JCommander, args: Array[String]): Int = {

    try {
      // parse throws ParameterException for unknown options, missing required options and
      // validator failures of that type. UsageException from the validators is caught separately
      // below.
      commander.parse(args: _*);
      val command = commander.getParsedCommand();
      // Null when only global options or nothing were given. printUsage then lists the commands
      // and the method returns 1.
      if (command == null) {
        printUsage(commander)
      } else {
        // The first registered object for the name is the instance that JCommander filled during
        // parse.
        val cmd = commander.getCommands.get(command).getObjects.get(0)
            .asInstanceOf[Command];
        // Checked before logging setup and invoke, so -h works even when a command's required
        // options are missing.
        if (cmd.help) {
          printCommandUsage(commander, command)
          cmd.longDescription() match {
            case None => ()
            case Some(desc) => {
              println("Description:")
              println(desc)
            }
          }
          // Help exits immediately with status 1. It skips logging setup and invoke, so required
          // options of the command are never checked.
          System.exit(1);
        }

        // A log4j.properties in the current directory takes precedence. Otherwise the root logger
        // is set up in UTC, and IN_SYSTEMD selects the systemd-style output.
        val configFile = new java.io.File("log4j.properties")
        if (configFile.exists()) {
          org.apache.log4j.PropertyConfigurator.configure("log4j.properties");
        } else {
          LogUtils.setUpRootLogger("UTC", false, URIUtils
                  .getBooleanDefaultFalse(System.getenv("IN_SYSTEMD"))
          );
        }

        // Only Success maps to exit status 0. Every other path, including a missing command,
        // reaches the final return 1.
        cmd.invoke() match {
          // The returned value is ignored, so Start's id and Action's results only affect the exit
          // status through Success.
          case Success(s) => return 0;
          case Failure(e) => {
            // Null causes come from driver, which logs its own error. Any Failure, with or without
            // a cause, falls through to the final return 1.
            if (e != null) {
              System.err.println(e.getMessage)
            }
          }
        }
      }
    } catch {
      // CompilationError is matched before the generic Exception case, so it prints only its
      // message, without a stack trace.
      case e: CompilationError => {
        System.err.println("error: " + e.message)
        return 1
      }

      // Parameter errors also print the full usage text after the message.
      case e: ParameterException => {
        System.err.println("error: " + e.getMessage)
        System.err.println()
        printUsage(commander)
        return 1
      }

      case e: UsageException => {
        System.err.println("error: " + e.getMessage)
        return 1
      }

      // Any other exception prints its message, then its stack trace, and returns 1, like an
      // unhandled MissingMainWorkflow from generation.
      case e: Exception => {
        System.err.println("error: " + e.getMessage)
        System.err.println()
        e.printStackTrace();
        return 1
      }
    }

    return 1
  }

  private def printUsage(commander: JCommander) {
    // Printed to stderr, like every usage line, so stdout stays empty when no command is given.
    System.err.println("Usage: " + COMMAND_NAME + " [options] command [command options]")
    printOptions()
    System.err.println("  Commands: ");

    for (cmd <- commander.getCommands.keySet()) {
      // Pads the command name to 23 characters so descriptions line up. For example, "run" is
      // followed by 20 spaces.
      System.err.println("     " + cmd.padTo(23, " ").mkString +
                         commander.getCommandDescription(cmd))
    }
  }

  /**
   * A fresh commander with only MainCommand, so the printed options are just the global ones,
   * without any subcommand.
   */
  private def printOptions() {
    val commander = JCommanderFactory.create(MainCommand)
    commander.setProgramName(COMMAND_NAME);
    val builder = new java.lang.StringBuilder()
    commander.usage(builder)
    val usage = builder.toString()

    // Drops everything up to the first newline, which is JCommander's own "Usage:" line, because
    // printUsage already printed one.
    System.err.println(usage.substring(usage.indexOf('\n')))
  }

  /**
   * Prints the usage of one registered subcommand, including its options, to stderr.
   */
  private def printCommandUsage(commander: JCommander,
                                command: java.lang.String) {
    val builder = new java.lang.StringBuilder()
    commander.usage(command, builder)
    System.err.println(builder.toString)
  }
}
