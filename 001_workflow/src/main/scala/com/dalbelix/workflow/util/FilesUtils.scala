/*
 * Writes a consolidated .wf file at the root of a directory tree: the given header, then one
 * import line for each other .wf file below it.
 */
package com.dalbelix.workflow.util

import java.io.{File, FileWriter, BufferedWriter}
import java.util.regex.Pattern

object FilesUtils {

  def getRecursiveListOfFiles(dir: File): Array[File] = {
    val these = dir.listFiles
    these ++ these.filter(_.isDirectory).flatMap(getRecursiveListOfFiles)
  }

  // Writes a main file under dir that imports every other .wf file found below dir
  def generateMainFile(dir: String, header: String) = {
    val rootDir = if (dir.endsWith("/")) dir else dir + "/"
    // The name depends only on rootDir, so later runs overwrite the same file.
    val mainFilename = rootDir + "tmp_consolidated_" + Math.abs(rootDir.hashCode()) + ".wf"
    val mainFile = new File(mainFilename)

    val bw = new BufferedWriter(new FileWriter(mainFile))
    bw.write(header)

    val filelist = FilesUtils.getRecursiveListOfFiles(new File(dir))
      .filter(_.getAbsolutePath.endsWith(".wf"))
      .filter(!_.equals(mainFile))

    filelist.foreach { afile =>
      // Pattern.quote makes characters such as dots in rootDir match literally.
      bw.write("import \"" + afile.getPath.replaceFirst(Pattern.quote(rootDir), "") + "\"\n")
    }
    bw.close()
    mainFile
  }
}
