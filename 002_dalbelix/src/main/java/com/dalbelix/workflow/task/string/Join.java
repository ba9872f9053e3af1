/*
 * Reads a separator and a required set of strings in start, then returns them joined into a single
 * string under the "out" key.
 */
package com.dalbelix.workflow.task.string;

import com.google.common.base.Joiner;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.SyncTask;

import java.util.Set;
import java.util.TreeSet;

/**
 * Joins a set of strings using a provided separator.
 * 
 */
public class Join extends SyncTask.AbstractSyncTask {

  String _separator = null;
  Set<String> _parts = null;

  @Override
  public void start() {
    _separator = getScalar("separator");
    // Copying into a TreeSet sorts the parts, so the output order is fixed: {"b","a"} with
    // separator "," gives "a,b".
    _parts = new TreeSet<String>(getRequiredSet("parts"));
  }

  @Override
  public ResponseAction executeSync() {
    return createScalarResponse("out", Joiner.on(_separator).join(_parts));
  }

}
