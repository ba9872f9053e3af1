/*
 * Returns a fresh random UUID string as the scalar "uuid"; start needs no setup.
 */
package com.dalbelix.workflow.task;

public class UUID extends SyncTask.AbstractSyncTask
{
  @Override
  public void start() {
  }

  @Override
  public ResponseAction executeSync() {
    return createScalarResponse("uuid", java.util.UUID.randomUUID().toString());
  }

}
