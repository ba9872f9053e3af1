/*
 * Reads the "input" scalar in start, then returns it URL-decoded with UTF-8 under the "decoded"
 * key; if UTF-8 is reported unsupported, the task fails with the input in the message.
 */
package com.dalbelix.workflow.task.string;

import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.SyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Decodes a URL-encoded string using UTF-8 encoding.
 * 
 */
public class DecodeURL extends SyncTask.AbstractSyncTask {

  String _input = null;

  @Override
  public void start() {
    _input = getScalar("input");
  }

  @Override
  public ResponseAction executeSync() {
    try {
      // URLDecoder also turns '+' into a space, so "a+b%21" decodes to "a b!".
      return createScalarResponse("decoded", URLDecoder.decode(_input, "UTF-8"));
    } catch (UnsupportedEncodingException ex) {
      throw fail("Could not URL decode string '" + _input + "': ", ex);
    }
  }

}
