/*
 * Splits the "string" scalar on the "regex" scalar and returns the pieces as a set under "out".
 */
package com.dalbelix.workflow.task.string;

import com.google.common.collect.Sets;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.SyncTask;

/**
 * Split a string into parts according to given regex.
 * 
 */
public class Split extends SyncTask.AbstractSyncTask {

  String _regex = null;
  String _string = null;

  @Override
  public void start() {
    _regex = getScalar("regex");
    _string = getScalar("string");
  }

  @Override
  public ResponseAction executeSync() {
    // String.split drops trailing empty pieces and the HashSet drops duplicates, so "a,,b,a" split
    // on "," gives {"a","","b"}.
    return createSetResponse("out", Sets.newHashSet(_string.split(_regex)));
  }

}
