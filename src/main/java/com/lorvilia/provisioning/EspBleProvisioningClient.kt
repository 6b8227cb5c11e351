package com.lorvilia.provisioning

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

// Suspends until the device reports its protocol version or a failure, or the timeout elapses.
internal suspend fun awaitProtoVersionReadiness(
    timeoutMillis: Long,
    subscribe: (((ProtoVersionSignal) -> Unit) -> (() -> Unit)),
) {
    // On timeout, the cancellation handler runs and unsubscribes before
    // TimeoutCancellationException propagates.
    withTimeout(timeoutMillis) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val finished = AtomicBoolean(false)
            var unsubscribe: (() -> Unit)? = null

            fun finish(signal: ProtoVersionSignal) {
                // Only the first signal counts. Later signals, or one racing cancellation, are
                // dropped.
                if (!finished.compareAndSet(false, true)) {
                    return
                }
                // This is still null if subscribe delivered a signal synchronously. The check
                // after subscribe returns covers that case.
                unsubscribe?.invoke()
                if (!continuation.isActive) {
                    return
                }
                when (signal) {
                    ProtoVersionSignal.Ready -> continuation.resume(Unit)
                    is ProtoVersionSignal.Failed -> continuation.resumeWithException(signal.cause)
                }
            }

            unsubscribe = subscribe(::finish)
            // A signal may arrive before the unsubscribe handle was stored.
            if (finished.get()) {
                unsubscribe?.invoke()
            }
            continuation.invokeOnCancellation {
                // This skips unsubscribing when finish already did it.
                if (finished.compareAndSet(false, true)) {
                    unsubscribe?.invoke()
                }
            }
        }
    }
}
