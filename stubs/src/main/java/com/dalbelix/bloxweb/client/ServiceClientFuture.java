// Replacement for the maker's web-client library (ServiceClientFuture), written from the project's
// calls: a ListenableFuture that can also be waited on with result().
package com.dalbelix.bloxweb.client;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public interface ServiceClientFuture<T> extends ListenableFuture<T> {
  /** Waits for the value; a failure is rethrown as it is, checked ones as ServiceClientException. */
  T result() throws ServiceClientException;

  static <T> ServiceClientFuture<T> of(ListenableFuture<T> future) {
    class Wrapper extends ForwardingListenableFuture.SimpleForwardingListenableFuture<T>
        implements ServiceClientFuture<T> {
      Wrapper() {
        super(future);
      }

      public T result() throws ServiceClientException {
        try {
          return get();
        } catch (InterruptedException e) {
          throw new ServiceClientException("interrupted", e);
        } catch (ExecutionException e) {
          Throwable c = e.getCause();
          if (c instanceof ServiceClientException) throw (ServiceClientException) c;
          if (c instanceof RuntimeException) throw (RuntimeException) c;
          if (c instanceof Error) throw (Error) c;
          throw new ServiceClientException(c.toString(), c);
        }
      }
    }
    return new Wrapper();
  }

  static <A, B> ServiceClientFuture<B> map(ListenableFuture<A> future, Function<? super A, ? extends B> f) {
    return of(Futures.transform(future, f));
  }
}
