/*
 * Test task that keeps failing for a given id until its retry budget runs out, then succeeds. The
 * budget lives in a static map shared by all instances and guarded by synchronizing on the map.
 * start sets it once per id, and each execute takes one from it. A failure is reported as a fail
 * result, a failed future or a thrown exception.
 */
package com.dalbelix.workflow.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Task that fails with a message, optionally throwing, until the retry count
 * for its id is used up.
 */
public class Fail extends SyncTask.AbstractSyncTask
{
  private String _id;
  private String _msg;
  private boolean _exception;
  private boolean _syncException;
  /**
   * Static so that later task instances with the same id see the count left by earlier ones.
   */
  private static Map<String, Integer> _retryCounts;

  static
  {
    _retryCounts = new HashMap<String, Integer>();
  }

  @Override
  public void start()
  {
    _id = getString("id");
    _msg = getString("msg");
    _exception = getBoolean("exception");
    _syncException = getBoolean("sync_exception");

    int retryCount = getInt("retry_count");
    // -1 means no budget. putRetryCount ignores ids already present, so running start again does
    // not reset the count.
    if(retryCount != -1)
    {
      putRetryCount(_id, retryCount);
    }
  }

  @Override
  public CompletableFuture<ResponseAction> execute()
  {
    // Succeed once the retry count for this id has been used up.
    if(Fail.getAndDecrease(_id) == 0)
    {
      return CompletableFuture.completedFuture(TaskOutput.success);
    }
    else
    {
      info(_msg);
      // A synchronous throw takes precedence over the exception flag.
      if(_syncException)
      {
        throw new RuntimeException(_msg);
      }
      if(_exception)
      {
        // Report the exception through a failed future.
        CompletableFuture<ResponseAction> result = new CompletableFuture();
        result.completeExceptionally(new RuntimeException(_msg));
        return result;
      }
      else
      {
        return CompletableFuture.completedFuture(TaskOutput.fail);
      }
    }
  }

  public ResponseAction executeSync()
  {
    return null;
  }

  private static void putRetryCount(String id, int count)
  {
    synchronized (_retryCounts)
    {
      if(!_retryCounts.containsKey(id))
      {
        _retryCounts.put(id, count);
      }
    }
  }

  private static int getAndDecrease(String id)
  {
    int remaining = -1;
    synchronized(_retryCounts)
    {
      if(_retryCounts.containsKey(id))
      {
        remaining = _retryCounts.get(id);
        _retryCounts.put(id, remaining - 1);
      }
    }
    return remaining;
  }
}
