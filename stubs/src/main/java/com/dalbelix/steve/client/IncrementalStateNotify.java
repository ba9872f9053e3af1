// Replacement for the steve job service's client library (IncrementalStateNotify), written from the
// project's calls: logs a job's state each time it changes while it is waited on.
package com.dalbelix.steve.client;

import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.steve.protocol.Frontend;

public class IncrementalStateNotify {
  private static final Logger logger = SystemDLogger.getLogger("SteveClient");
  private String last;

  void update(String jobId, Frontend.State state) {
    if (!state.getState().equals(last)) {
      last = state.getState();
      logger.info("Job " + jobId + " is " + last);
    }
  }
}
