/*
 * Stops services for the listed workspaces through the version 3 or version 4 admin service. start
 * checks the version, and execute runs exec on a worker through submit. exec picks the matching
 * admin location and port and passes them to stopServices. A missing 'workspaces' value becomes an
 * empty set.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.workflow.util.CloudStoreException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class StopServices extends ServiceTask
{
  private Set<String> _workspaces = null;
  private int _version = 3;

  @Override
  public void start()
  {
    super.start();

    _workspaces = getOptionalSet("workspaces");

    if (null == _workspaces) {
      _workspaces = new HashSet<String>();
    }

    _version = getInt("version");

    // Any other version is rejected at start, so exec only has to choose between the two constant
    // pairs.
    if (_version != 3 && _version != 4) {
      throw fail("Unsupported version '" + _version + "'");
    }
  }

  public CompletableFuture<ResponseAction> execute() {
    return submit(new Callable<ResponseAction>() {
        public ResponseAction call() throws Exception {
          return exec();
        }
        });
  }

  private ResponseAction exec() throws ServiceException, CloudStoreException
  {
    String loc = ADMIN_SERVICE_3;
    int port = ADMIN_PORT_3;

    if (_version == 4) {
      loc = ADMIN_SERVICE_4;
      port = ADMIN_PORT_4;
    }

    stopServices(_workspaces, loc, port);

    return success;
  }
}
