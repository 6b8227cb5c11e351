/*
 * The mutex guards only claiming and clearing the inFlight slot, never the block itself. The owner
 * runs the block, completes the shared deferred and then clears the slot, so a call made after
 * completion starts a new refresh.
 */
package com.lorvilia.auth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs at most one refresh at a time; concurrent callers wait for and share
 * the result of the refresh already in flight.
 */
class RefreshSingleFlight<T : Any> {
  private val mutex = Mutex()
  private var inFlight: CompletableDeferred<Result<T>>? = null

  suspend fun run(block: suspend () -> Result<T>): Result<T> {
    val owner: CompletableDeferred<Result<T>>
    val isOwner: Boolean

    mutex.withLock {
      val current = inFlight
      if (current != null) {
        owner = current
        isOwner = false
      } else {
        val created = CompletableDeferred<Result<T>>()
        inFlight = created
        owner = created
        isOwner = true
      }
    }

    // Waiters never run the block. They get the owner's Result, or a CancellationException if the
    // owner was cancelled.
    if (!isOwner) {
      return owner.await()
    }

    val result = try {
      block()
    } catch (cancelled: CancellationException) {
      // Cancelling the deferred makes the waiters' await throw instead of hanging, and rethrowing
      // keeps the cancellation propagating.
      owner.cancel(cancelled)
      mutex.withLock {
        if (inFlight === owner) {
          inFlight = null
        }
      }
      throw cancelled
    } catch (throwable: Throwable) {
      val failure = Result.failure<T>(throwable)
      owner.complete(failure)
      mutex.withLock {
        if (inFlight === owner) {
          inFlight = null
        }
      }
      return failure
    }

    owner.complete(result)
    mutex.withLock {
      if (inFlight === owner) {
        inFlight = null
      }
    }
    return result
  }
}
