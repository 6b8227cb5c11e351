/*
 * Coordinates logout through caller-supplied steps: remote logout first, then clearing the local
 * session, then provider sign-out. A remote failure is passed to onRemoteFailure, and if that
 * handler returns, logout continues normally. Provider sign-out failures go to onProviderFailure
 * instead of propagating, but cancellation is rethrown.
 */
package com.lorvilia.auth

import java.util.concurrent.CancellationException

class LogoutCoordinator {
    suspend fun run(
        remoteLogout: suspend () -> Unit,
        clearLocalSession: () -> Unit,
        signOutProvider: suspend () -> Unit,
        onRemoteFailure: (Throwable) -> Unit,
        onProviderFailure: (Throwable) -> Unit,
    ) {
        // Local cleanup still runs when the remote step is cancelled or its handler throws; the original error is rethrown afterwards.
        suspend fun finishAfterRemoteFailure(remoteFailure: Throwable): Nothing {
            clearLocalSession()
            try {
                signOutProvider()
            } catch (cancelled: CancellationException) {
                // Cancellation from provider sign-out propagates at once, replacing the pending
                // remote failure.
                throw cancelled
            } catch (providerFailure: Throwable) {
                onProviderFailure(providerFailure)
            }
            throw remoteFailure
        }

        try {
            remoteLogout()
        } catch (cancelled: CancellationException) {
            finishAfterRemoteFailure(cancelled)
        } catch (failure: Throwable) {
            try {
                // When the handler returns normally, execution falls through to the regular
                // cleanup below.
                onRemoteFailure(failure)
            } catch (handlerFailure: Throwable) {
                finishAfterRemoteFailure(handlerFailure)
            }
        }

        clearLocalSession()
        try {
            signOutProvider()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            onProviderFailure(failure)
        }
    }
}
