// Replacement for the maker's concurrency library (MoreFutures), written from the project's calls.
package com.dalbelix.concurrent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class MoreFutures {
  /** A CompletableFuture completed with the outcome of f. */
  public static <T> CompletableFuture<T> wrap(ListenableFuture<T> f) {
    CompletableFuture<T> out = new CompletableFuture<>();
    Futures.addCallback(f, new FutureCallback<T>() {
      public void onSuccess(T v) { out.complete(v); }
      public void onFailure(Throwable e) { out.completeExceptionally(e); }
    });
    return out;
  }

  /** t.transform(value) if f succeeds, t.create(failure) if it fails. */
  public static <I, O> ListenableFuture<O> transform(ListenableFuture<I> f, FutureTransform<I, O> t) {
    SettableFuture<O> out = SettableFuture.create();
    Futures.addCallback(f, new FutureCallback<I>() {
      public void onSuccess(I v) { follow(out, () -> t.transform(v)); }
      public void onFailure(Throwable e) { follow(out, () -> t.create(e)); }
    });
    return out;
  }

  private static <O> void follow(SettableFuture<O> out, Supplier<ListenableFuture<O>> next) {
    try {
      out.setFuture(next.get());
    } catch (Throwable e) {
      out.setException(e);
    }
  }
}
