package com.dalbelix

import com.google.common.util.concurrent.{ListenableFuture, Futures, FutureCallback, SettableFuture}
import java.util.concurrent.CompletableFuture
import java.util.function.BiFunction
import java.util.Optional

import scala.collection.mutable.ListBuffer
import scala.concurrent.{Promise, ExecutionContext, Future}
import scala.util.{Success, Failure}

package object workflow {
  /**
   * Process is a convenience method for processing values through multiple
   * processing functions that accept a value and return a modified value on
   * successful execution or an error otherwise.
   * @param initial Initial value of type `V`
   * @param processors Sequence of functions that transform a value of type
   *                   `V` to either a `V` on success or a
   *                   Seq[E] otherwise.
   * @tparam V The type of the values processed.
   * @tparam E The type of the errors used.
   * @return Either a V or a Seq[E] on error.
   */
  def process[V, E](
    initial: V,
    processors: Seq[V => Either[Seq[E], V]]
  ): Either[Seq[E], V] = {
    var current = initial
    for (processor <- processors) {
      processor(current) match {
        case Right(s) => current = s
        // Stops at the first error, so later processors never run. An empty processor list returns
        // Right(initial).
        case Left(e) => return Left(e)
      }
    }
    return Right(current)
  }

  /**
   * Process is a convenience method for processing values through multiple
   * processing functions that accept a value and return a modified value with
   * a potentially empty list of warnings on successful execution or an
   * error otherwise.
   * @param initial Initial value of type `V`
   * @param processors Sequence of functions that transform a value of type
   *                   `V` to either a (_, Seq[E]) on success or a
   *                   Seq[E] otherwise.
   * @tparam V The type of the values processed.
   * @tparam E The type of the errors used.
   * @return Either a (V, Seq[E]) or a Seq[E] on error.
   */
  def processWithWarnings[V, E](
    initial: V,
    processors: Seq[V => Either[Seq[E], (V, Seq[E])]]
  ): Either[Seq[E], (V, Seq[E])] = {
    var current = initial
    val warnings = new ListBuffer[E]
    for (processor <- processors) {
      processor(current) match {
        case Right((s, w)) => {
          current = s
          warnings ++= w
        }
        // Warnings gathered from earlier processors are dropped; only this processor's errors are
        // returned.
        case Left(e) => return Left(e)
      }
    }
    // Warnings are kept in processor order, e.g. a processor yielding [a] then one yielding [b, c]
    // gives [a, b, c].
    return Right((current, warnings))
  }

  /** Converts a Guava future to a Scala future. */
  implicit def guavaToScala[T](future: ListenableFuture[T]): Future[T] = {
    val promise = Promise[T]()
    Futures.addCallback(future, new FutureCallback[T]() {
      override def onSuccess(result: T): Unit = {
        promise.success(result)
      }

      override def onFailure(throwable: Throwable) {
        promise.failure(throwable)
      }
    })
    promise.future
  }

  /** Converts a Scala future to a Guava future. */
  implicit def scalaToGuava[T](future: Future[T]): ListenableFuture[T] = {
    // Start with a Guava SettableFuture and complete this once the Scala
    // future is completed.
    val promise = SettableFuture.create[T]()
    // Completion is always forwarded on the global execution context, whatever context the caller
    // uses.
    future.onComplete {
      case Success(result) => promise.set(result)
      case Failure(throwable) => promise.setException(throwable)
    }(ExecutionContext.Implicits.global)
    promise
  }

  /** Converts a Java 8 future to a Scala future. */
  implicit def javaToScala[T](future: CompletableFuture[T]): Future[T] = {
    val promise = Promise[T]()
    future.handleAsync[Any](new BiFunction[T, Throwable, Any] {
      override def apply(result: T, throwable: Throwable): Any = {
        throwable match {
          // A null throwable means normal completion, so a successful null result still completes
          // the promise with success.
          case null => promise.success(result)
          case t => promise.failure(t)
        }
        // The handler's return value is ignored; only its effect on the promise matters.
        null
      }
    })
    // Propagate completion of the returned promise to the original future.
    promise.future.onComplete {
      case Success(v) =>
        // Only complete when it is not complete yet.
        if (!future.isDone) future.complete(v)
      case Failure(t) =>
        // Only complete when it is not complete yet.
        if (!future.isDone) future.completeExceptionally(t)
    }(ExecutionContext.Implicits.global)
    promise.future
  }

  /** Converts a Scala future to a Java future. */
  implicit def scalaToJava[T](future: Future[T]): CompletableFuture[T] = {
    val promise = new CompletableFuture[T]()
    future.onComplete {
      case Success(result) => promise.complete(result)
      case Failure(throwable) => promise.completeExceptionally(throwable)
    }(ExecutionContext.Implicits.global)
    promise
  }

  /** Converts a Scala option to a Java option. */
  implicit def scalaOptionToJava[T](option: Option[T]): Optional[T] = {
    option match {
      // Optional.of throws NullPointerException, so Some(null) cannot be converted.
      case Some(x) => Optional.of(x)
      case None => Optional.empty[T]()
    }
  }

  /** Converts a Java option to a Scala option. */
  implicit def javaOptionToScala[T](option: Optional[T]): Option[T] = {
    // An Optional never holds null, so get here cannot fail.
    if (option.isPresent) Some(option.get) else None
  }

  /** Converts a Scala map to a Java map. */
  implicit def scalaToJava[T](map: Map[T, Set[T]]): java.util.Map[T, java.util.Set[T]] = {
    import scala.collection.JavaConversions._
    val javaMap = new java.util.HashMap[T, java.util.Set[T]]()
    // The map call is used only for its puts; entries are copied into the HashMap, and each Set
    // value is converted implicitly.
    map.map(kv => {
      val (k, v) = kv
      javaMap.put(k, v)
    })
    javaMap
  }

  /**
   * Allows additional operations on futures.
   * @param future The original future.
   * @tparam T The type of the original future.
   */
  implicit class ImprovedFuture[T](val future: Future[T]) {
    /**
     * Similar to `transform` but with a function that returns a future instead
     * of a value.
     * @param success The transformation function in case the original future
     *                succeeds.
     * @param failure The transformation function in case the original future
     *                fails.
     * @param executor The execution context to use.
     * @tparam S The type of the transformed future.
     * @return The transformed future.
     */
    def flatTransform[S](
      success: T => Future[S],
      failure: PartialFunction[Throwable, Future[Any]]
    )(implicit executor: ExecutionContext): Future[S] = {
      import ExecutionContext.Implicits.global
      val promise = Promise[S]()
      // Because this chains success onto the original, a future failed or thrown by success also
      // reaches the failure path.
      val v = future.flatMap(success)
      v.onSuccess { case x => promise.success(x) }
      v.onFailure { case e: Throwable =>
        // The failure handler's future runs only for its side effects, and an error it does not
        // cover skips it; whatever it yields, the returned future always fails with the original
        // error e once the handler finishes.
        failure.applyOrElse(e, Future.failed[Any]).onComplete(_ => promise.failure(e))
      }
      promise.future
    }
  }
}
