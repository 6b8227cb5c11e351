/*
 * Wraps the Google Sign-In client so callers can start an interactive sign-in, read its result,
 * try a silent sign-in or sign out, with each sign-in turned into a Result of GoogleIdTokenResult.
 * The client is built lazily from the configured server client id. That id, together with Play
 * Services, also decides availability. Task callbacks are bridged into suspend functions by
 * resuming a cancellable continuation.
 */
package com.lorvilia.auth.google

import android.content.Context
import android.content.Intent
import android.util.Log
import com.lorvilia.R
import com.lorvilia.auth.AuthProvider
import com.lorvilia.auth.GoogleIdTokenResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class GoogleAuthProvider(private val context: Context) : AuthProvider {

    /**
     * Trimmed so the value passed to requestIdToken carries no stray whitespace from the resource.
     */
    private val serverClientId: String =
        context.getString(R.string.google_server_client_id).trim()

    /**
     * Built on first use by getSignInIntent, silentSignIn or signOut; isAvailable never touches
     * it.
     */
    private val signInClient by lazy {
        if (serverClientId.isBlank()) {
            Log.w(TAG, "serverClientId 未配置 — Google 登录将无法获取 ID Token")
        }
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
        // Only request an ID token when a server client id is configured
        if (serverClientId.isNotBlank()) {
            builder.requestIdToken(serverClientId)
        }
        GoogleSignIn.getClient(context, builder.build())
    }

    override suspend fun isAvailable(): Boolean {
        val playServices = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context)
        // Both checks must pass: a configured id with Play Services missing still yields false.
        return serverClientId.isNotBlank() && playServices == ConnectionResult.SUCCESS
    }

    /**
     * The config check comes first, so a blank id reports not configured even when Play Services
     * are also absent.
     */
    override fun unavailableReason(): String =
        if (serverClientId.isBlank()) {
            "Google 登录未配置"
        } else {
            "当前设备不支持 Google 服务"
        }

    /**
     * Launch this intent and hand the returned data to handleSignInResult.
     */
    fun getSignInIntent(): Intent = signInClient.signInIntent

    fun handleSignInResult(data: Intent?): Result<GoogleIdTokenResult> {
        return try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // A failed task is rethrown as ApiException; the catch below also covers a missing ID
            // token.
            val account = task.getResult(ApiException::class.java)
            Result.success(account.toIdTokenResult())
        } catch (e: Exception) {
            Log.e(TAG, "Google 登录失败", e)
            Result.failure(e)
        }
    }

    suspend fun silentSignIn(): Result<GoogleIdTokenResult> = suspendCancellableCoroutine { cont ->
        signInClient.silentSignIn()
            .addOnSuccessListener { account ->
                cont.resume(runCatching { account.toIdTokenResult() })
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Google silent sign-in 失败", e)
                cont.resume(Result.failure(e))
            }
    }

    override suspend fun signOut() {
        suspendCancellableCoroutine<Unit> { cont ->
            signInClient.signOut().addOnCompleteListener {
                Log.d(TAG, "已退出 Google 登录")
                cont.resume(Unit)
            }
        }
    }

    private fun GoogleSignInAccount.toIdTokenResult(): GoogleIdTokenResult {
        val token = idToken ?: error("Google 登录未返回 ID Token")
        return GoogleIdTokenResult(
            idToken = token,
            displayName = displayName ?: email ?: "",
            email = email,
            avatarUrl = photoUrl?.toString(),
        )
    }

    companion object {
        private const val TAG = "GoogleAuthProvider"
    }
}
