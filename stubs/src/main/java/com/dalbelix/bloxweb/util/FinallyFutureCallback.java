// Replacement for the maker's utility library (FinallyFutureCallback): onResult() runs on
// success and on failure alike.
package com.dalbelix.bloxweb.util;

import com.google.common.util.concurrent.FutureCallback;

public abstract class FinallyFutureCallback<T> implements FutureCallback<T> {
  public abstract void onResult();

  public void onSuccess(T result) {
    onResult();
  }

  public void onFailure(Throwable t) {
    onResult();
  }
}
