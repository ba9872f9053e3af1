package com.dalbelix.workflow.task;

import com.dalbelix.bloxweb.client.ServiceClientException;

/**
 * A call to a service, or its setup, failed. It is a ServiceClientException, so callers that
 * catch the client's exception also catch it.
 */
public class ServiceException extends ServiceClientException {
  public ServiceException(String message) {
    super(message);
  }

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
