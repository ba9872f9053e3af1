// Replacement for the maker's web-client library (ConnectBloxExecutors), written from the project's
// calls: the base executor on the shared session and the wrappers that layer over it.
package com.dalbelix.bloxweb;

import com.dalbelix.common.logging.Logger;
import com.dalbelix.connect.ConnectBlox;
import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConnectBloxExecutors {
  public static class BackoffRetriesExhaustedException extends RuntimeException {
    private final int retries;

    BackoffRetriesExhaustedException(int retries, Throwable cause) {
      super("ConnectBlox request failed after " + (retries + 1) + " attempts: " + cause, cause);
      this.retries = retries;
    }

    public int getRetries() {
      return retries;
    }
  }

  private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "connectblox-backoff");
    t.setDaemon(true);
    return t;
  });

  /** Sends each request on the shared session; a broken session is reopened on the next call. */
  public static ConnectBloxExecutor execute() {
    return req -> {
      try {
        return ConnectBloxUtils.session().call(req.build());
      } catch (Exception e) {
        ConnectBloxUtils.closeConnectBloxSession();
        return Futures.immediateFailedFuture(e);
      }
    };
  }

  /** Turns a response that reports an exception into a failed future with its text. */
  public static ConnectBloxExecutor throwExceptions(ConnectBloxExecutor e) {
    return req -> Futures.transform(e.execute(req),
        (Function<ConnectBlox.Response, ConnectBlox.Response>) r -> {
          if (r.hasException()) {
            throw new RuntimeException(r.getException());
          }
          return r;
        });
  }

  public static ConnectBloxExecutor logExceptions(ConnectBloxExecutor e, Logger logger) {
    return req -> {
      ListenableFuture<ConnectBlox.Response> f = e.execute(req);
      Futures.addCallback(f, new FutureCallback<ConnectBlox.Response>() {
        public void onSuccess(ConnectBlox.Response r) {
          if (r.hasException()) {
            logger.error("ConnectBlox request failed: " + r.getException());
          }
        }

        public void onFailure(Throwable t) {
          logger.error("ConnectBlox request failed: " + t);
        }
      });
      return f;
    };
  }

  /**
   * Base executor that retries failed requests, waiting minDelay seconds before the first retry and
   * doubling up to maxDelay. After maxRetries retries (none given: forever) the future fails with
   * BackoffRetriesExhaustedException.
   */
  public static ConnectBloxExecutor backoff(int minDelay, int maxDelay,
                                            scala.Option<Integer> maxRetries,
                                            scala.Option<Logger> logger) {
    return req -> {
      SettableFuture<ConnectBlox.Response> out = SettableFuture.create();
      attempt(req, 0, minDelay, maxDelay, maxRetries, logger, out);
      return out;
    };
  }

  private static void attempt(ConnectBlox.Request.Builder req, int retries, int delay, int maxDelay,
                              scala.Option<Integer> maxRetries, scala.Option<Logger> logger,
                              SettableFuture<ConnectBlox.Response> out) {
    Futures.addCallback(execute().execute(req), new FutureCallback<ConnectBlox.Response>() {
      public void onSuccess(ConnectBlox.Response r) {
        out.set(r);
      }

      public void onFailure(Throwable t) {
        if (maxRetries.isDefined() && retries >= maxRetries.get()) {
          out.setException(new BackoffRetriesExhaustedException(retries, t));
          return;
        }
        if (logger.isDefined()) {
          logger.get().warn("ConnectBlox request failed (" + t + "), retrying in " + delay + "s");
        }
        timer.schedule(() -> attempt(req, retries + 1, Math.min(delay * 2, maxDelay), maxDelay,
                                     maxRetries, logger, out), delay, TimeUnit.SECONDS);
      }
    });
  }
}
