package com.dalbelix.workflow.task.string;

import com.google.common.net.UrlEscapers;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.SyncTask;

/**
 * Encodes a string as a URL fragment using Guava's URL escaper.
 * 
 */
public class EncodeURL extends SyncTask.AbstractSyncTask {

  String _input = null;

  @Override
  public void start() {
    // Read in start so that executeSync only transforms the value.
    _input = getScalar("input");
  }

  @Override
  public ResponseAction executeSync() {
    // The fragment escaper leaves characters that are legal in a fragment, such as '/' and '?',
    // unescaped. A space becomes "%20".
    return createScalarResponse("encoded", UrlEscapers.urlFragmentEscaper().escape(_input));
  }

}
