package com.dalbelix.workflow

import com.dalbelix.workflow.status.StatusService.ProcessInstance
import scala.collection.immutable.{Set, Map}
import scala.collection.mutable
import com.google.common.hash.HashCode
import scala.collection.JavaConversions._

/**
 * Record for a particular task (className).
 */
class TypeRecord {
  val entries = new mutable.HashMap[HashCode, mutable.TreeSet[ProcessInstance]]

  /**
   * Computed on first use, so instances added after the first findSimilar call are never
   * considered.
   */
  lazy val fingerprints : mutable.Map[ProcessInstance, Long] = computeFingerprints()

  /**
   * Adds a process instance to this typerecord to the entry identified by its
   * action's hash (which is the hash of the input IO).
   */
  def add(process : ProcessInstance) : Boolean = {
    val hash = Replayer.computeHash(Replayer.computeMap(process.getInputList))
    if (!entries.contains(hash))
      // Instances that compare equal under ProcessInstanceOrder are stored once; add returns false
      // and the later one is dropped.
      entries.put(hash, new mutable.TreeSet[ProcessInstance]()(ProcessInstanceOrder))
    entries.get(hash).get.add(process)
  }

  /**
   * Finds a ProcessInstance which has the highest similarity to the Action
   * given as an argument. Similarity is computed using a simhash algorithm
   * which fingerprints the action's IO using murmur128 and the linearized
   * string of the action as input.
   */
  def findSimilar(arguments : Map[String, Set[String]]) : ProcessInstance = {
    val fp = Replayer.fingerprint(Replayer.linearize(arguments))
    // Starting at 1, the maximum distance, with <= means an instance is always picked while any
    // remain; ties go to the last one iterated.
    var bestSimilarity = 1f
    var bestInstance : ProcessInstance = null
    for (entry <- fingerprints.entrySet()) {
      val sim = Replayer.similarity(fp, entry.getValue)
      if (sim <= bestSimilarity) {
        bestSimilarity = sim
        bestInstance = entry.getKey
      }
    }

    if (bestInstance == null) {
      // this really shouldn't happen, but we keep it as an assertion
      fingerprints.head._1
    } else {
      // Remove the chosen instance from the fingerprints and, unless it is the
      // last one, from its entry
      fingerprints.remove(bestInstance)
      val candidateHash = Replayer.computeHash(Replayer.computeMap(bestInstance.getInputList))
      val set = entries(candidateHash)
      // Keeps the last instance of an entry so exact-hash lookups still find one.
      if (set.size > 1)
        set.remove(bestInstance)
      bestInstance
    }
  }

  protected def computeFingerprints() : mutable.Map[ProcessInstance, Long] = {
    val map = new mutable.HashMap[ProcessInstance, Long]
    for (set <- entries.values())
      for (process <- set)
        if (!map.contains(process))
          map.put(process, Replayer.fingerprint(
            Replayer.linearize(Replayer.computeMap(process.getInputList))))
    map
  }

}
