package com.dalbelix.workflow

import com.dalbelix.workflow.status.StatusService.{IO, WorkflowInstance, ProcessInstance}
import com.dalbelix.common.logging.{Logger, SystemDLogger}
import scala.collection.immutable.{Set, Map}
import scala.collection.mutable.HashSet
import com.google.common.hash.{Hashing, HashCode}
import scala.collection.JavaConversions._
import com.dalbelix.workflow.task.{AsyncTask, Task}
import com.google.common.base.Charsets

/**
 * Creates R(eplay)Tasks, based on the goals of the current LBWorkflow.
 */
class Replayer(val status : WorkflowInstance) {
  val logger : Logger = SystemDLogger.getLogger("Replayer")

  /**
   * Initialization. Computes inputOnlyClasses first, because typeRecords depends
   * on it.
   */
  val inputOnlyClasses = computeInputOnlyClasses()
  logger.info("Computed input-only classes: " + inputOnlyClasses)
  /**
   * Must stay below inputOnlyClasses: vals initialize in order, and computeTypeRecords reads
   * inputOnlyClasses, which would still be null here otherwise.
   */
  val typeRecords : Map[String, TypeRecord] = computeTypeRecords()
  logger.info("Computed classes with outputs: " + typeRecords.keySet)


  /**
   * Returns a ReplayTask for the given class, holding the recorded process
   * instance of the previous run, if any.
   */
  def instantiateTask(className : String, action : Action) : Task =
    if (classOf[AsyncTask].isAssignableFrom(Class.forName(className)))
      new ReplayBTask(lookupInstance(className, action))
    else
      new ReplaySTask(lookupInstance(className, action))

  /**
   * Looks up (and removes) the record belonging to this className and action
   * from the TypeRecord
   */
  protected def lookupInstance(className : String, action : Action)
    : Option[ProcessInstance] =
    // Important: Firstly check inputOnlyClasses, if not contained as an input
    // only class, check typeRecords. If both checks fail, then log a warning about
    // this class being unknown, because it was never executed in the previous
    // run s.t. we don't know if this class probably should have outputs or not.
    if (inputOnlyClasses.contains(className))
      None
    else if (typeRecords.contains(className)) {
      val args = action.arguments
      // exact match on the argument hash, else fall back to similarity hashing
      typeRecords(className).entries.get(Replayer.computeHash(args)) match {
        case Some(list) =>
          // head is the smallest instance under ProcessInstanceOrder. Each lookup consumes one
          // instance, but the last is kept, so later lookups with these arguments replay it again.
          val instance = list.head
          if (list.size > 1)
            list.remove(instance)
          Some(instance)
        case None =>
          logger.info("Using similarity hashing for " + className)
          Some(typeRecords(className).findSimilar(args))
      }
    } else {
      logger.warn("Task with this type was never executed in the previous run (assuming it has no outputs): " + className)
      None
    }

  /**
   * Returns the classname of the processInstance, based on the inputs. Each
   * ProcessInstance of type "task" has a guaranteed input with key
   * "task_implementation_class" and one value, the implname.
   */
  protected def getClassName(process : ProcessInstance) : String =
    // Throws NoSuchElementException if the key is absent or its value list is empty.
    process
      .getInputList
      .find(_.getKey == "task_implementation_class")
      .get
      .getValueList
      .head

  /**
   * Computes the classes that are encountered with zero outputs
   */
  protected def computeInputOnlyClasses() : Set[String] = {
    var in = new HashSet[String]
    var out = new HashSet[String]

    status
      .getProcessList
      .filter(_.getType == "task")
      .foreach(x => if (x.getOutputCount > 0) out += getClassName(x) else in += getClassName(x))

    in.diff(out).toSet
  }

  /**
   * Computes the type records based on which type records are not in
   * inputOnlyClasses.
   */
  protected def computeTypeRecords() : Map[String, TypeRecord] = {
    val map = new collection.mutable.HashMap[String, TypeRecord]

    status
      .getProcessList
      .filter(_.getType == "task")
      .foreach(process => {
        val className = getClassName(process)
        if (!inputOnlyClasses.contains(className)) {
          if (!map.contains(className))
            map.put(className, new TypeRecord)
          map(className).add(process)
        }
    })

    map.toMap
  }

}

object Replayer {

  /**
   * Computes a map of key to values from a list of IO
   */
  def computeMap(list : Seq[IO]) =
    // Values become sets, losing order and duplicates; if a key repeats, the last IO wins.
    list.map(io => io.getKey -> io.getValueList.toSet).toMap

  /**
   * Computes a unique hash for a given map of (key, {value})
   */
  def computeHash(entries : Map[String, Set[String]]) : HashCode =
    Hashing.murmur3_128().newHasher().putString({
      Replayer.linearize(entries)
    }, Charsets.UTF_8).hash()

  /**
   * Linearizes the entries
   */
  def linearize(entries : Map[String, Set[String]]) =
    // Sorting by key and each key's values makes the result independent of iteration order.
    entries.toSeq.sortBy(x => x._1).map(x => (x._1, x._2.toList.sorted)).mkString

  /**
   * Computes the similarity between two fingerprints
   */
  def similarity(left : Long, right : Long) : Float =
    // This is a distance, not a likeness: 0 for equal fingerprints, 1 when all 64 bits differ.
    // E.g. 16 differing bits give 0.25.
    Replayer.hammingDistance(left, right).asInstanceOf[Float] / 64

  /**
   * Counts the bits that differ between both values (population count of
   * their XOR).
   */
  def hammingDistance(left : Long, right : Long) : Long = {
    // Parallel bit count over 2-, 4- and 8-bit fields, then byte folding. E.g. 0b1010 and 0b0110
    // XOR to 0b1100, giving 2.
    var i : Long = left ^ right
    i = i - ((i >>> 1) & 0x5555555555555555L)
    i = (i & 0x3333333333333333L) + ((i >>> 2) & 0x3333333333333333L)
    i = (i + (i >>> 4)) & 0x0f0f0f0f0f0f0f0fL
    i = i + (i >>> 8)
    i = i + (i >>> 16)
    i = i + (i >>> 32)
    // The total (at most 64) sits in the low 7 bits; higher bits hold leftovers.
    i & 0x7f
  }

  /**
   * Implements simhashing using murmur128 on the tokens. Each token gets
   * a vote on each bit (in the 64 bit hash). The murmur128 hash is used
   * to determine if the bit position in the token-hash is 0 or 1. If it is 1
   * (on a scale from 64 to 1), then it votes positive on the overall hash.
   * Likewise, if the bit is 0, then it votes negatively. At the end of the
   * voting process, the bit-position in the final 64-hash is set to 1 if the
   * overall votes are positive.
   *
   * @param value Space-separated string. Each token is getting a vote.
   * @return Murmur-based SimHash fingerprint
   */
  def fingerprint(value : String) : Long =
    fingerprint(value.split(" ").toSeq)

  def fingerprint(value : Seq[String]) : Long = {

    val count = Array.fill[Int](64)(0)
    for (token <- value) {

      val h = Hashing.murmur3_128().newHasher().putString(token, Charsets.UTF_8).hash().asLong()
      // Slot i-1 tracks bit 64-i of h, the same bit the mask loop below sets from it.
      for (i <- 64 to 1 by -1) {
        // If position i (in h) equals 1, then positive vote, else negative vote
        if (((h >> (64 - i)) & 1) == 1)
          count(i - 1) += 1
        else
          count(i - 1) -= 1
      }
    }

    // Build final fingerprint based on the votes
    var fingerprint : Long = 0l
    var mask : Long = 1l
    for(i <- 64 to 1 by -1) {
      // if the vote is positive, then enable the bit at position i
      if (count(i - 1) > 0)
        fingerprint = fingerprint | mask
      mask = mask << 1
    }
    fingerprint
  }
}
