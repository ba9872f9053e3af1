/*
 * Returns the current time as the scalar "tstamp", formatted with the SimpleDateFormat pattern
 * read from "format" in start.
 */
package com.dalbelix.workflow.task;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Timestamp extends SyncTask.AbstractSyncTask
{
  private String _format = null;

  @Override
  public void start()
  {
    _format = getString("format");
  }

  @Override
  public ResponseAction executeSync()
  {
    return createScalarResponse("tstamp", new SimpleDateFormat(_format).format(new Date()));
  }
}
