// Replacement for the maker's concurrency library (FutureTransform), written from the project's calls.
package com.dalbelix.concurrent;

import com.google.common.util.concurrent.ListenableFuture;

public interface FutureTransform<I, O> {
  /** The result when the input future succeeds. */
  ListenableFuture<O> transform(I input);

  /** The result when the input future fails. */
  ListenableFuture<O> create(Throwable failure);
}
