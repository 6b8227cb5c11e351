/*
 * Drives the login screen. On creation it asks the Google and WeChat providers whether they are
 * available and publishes the method list in uiState. A sign-in gets a credential from a provider,
 * exchanges it with the repository for a session, and publishes an AuthResult in loginResult; a
 * failure at either step becomes errorMessage in uiState. The screen must call consumeLoginResult
 * and consumeErrorMessage after handling these values, or they stay in the flows.
 */
package com.lorvilia.ui.screen.login

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvilia.R
import com.lorvilia.auth.AuthResult
import com.lorvilia.auth.LoginMethod
import com.lorvilia.auth.google.GoogleAuthProvider
import com.lorvilia.auth.wechat.WechatAuthProvider
import com.lorvilia.localization.SystemLocaleProvider
import com.lorvilia.network.LorviLiaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private val googleProvider = GoogleAuthProvider(application)
    private val wechatProvider = WechatAuthProvider(application)
    private val repository = LorviLiaRepository(application)

    /**
     * checkAvailability is the only code here that sets isCheckingAvailability to false.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Null means there is no pending result; it becomes non-null only after the repository returns
     * a session.
     */
    private val _loginResult = MutableStateFlow<AuthResult?>(null)
    val loginResult: StateFlow<AuthResult?> = _loginResult.asStateFlow()

    init {
        checkAvailability()
    }

    private fun checkAvailability() {
        // Both provider checks run one after another in a single coroutine, so uiState is updated
        // once, with both answers.
        viewModelScope.launch {
            val googleAvailable = googleProvider.isAvailable()
            val wechatAvailable = wechatProvider.isAvailable()
            _uiState.update {
                it.copy(
                    availableMethods = orderedAvailableMethods(
                        googleAvailable = googleAvailable,
                        wechatAvailable = wechatAvailable
                    ),
                    isCheckingAvailability = false
                )
            }
        }
    }

    /**
     * The system language is read on each call, when availability is checked.
     */
    private fun orderedAvailableMethods(
        googleAvailable: Boolean,
        wechatAvailable: Boolean
    ) = orderedLoginMethods(
        isChineseSystem = SystemLocaleProvider.primaryLanguageMatches("zh"),
        googleAvailable = googleAvailable,
        wechatAvailable = wechatAvailable
    )

    /**
     * Clearing the value stops an already handled result from being delivered again.
     */
    fun consumeLoginResult() {
        _loginResult.value = null
    }

    fun consumeErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun getGoogleSignInIntent(): Intent = googleProvider.getSignInIntent()

    /**
     * Expects the Intent returned by the activity launched with getGoogleSignInIntent.
     */
    fun handleGoogleSignInResult(data: Intent?) {
        _uiState.update { it.copy(isSigningIn = true) }
        viewModelScope.launch {
            // If the provider fails, Google sign-in itself failed; if the repository fails, the
            // backend exchange failed. On success, the server's name and email win and Google's
            // values fill gaps, but the avatar always comes from Google.
            googleProvider.handleSignInResult(data).onSuccess { googleResult ->
                runCatching { repository.loginWithGoogle(googleResult.idToken) }
                    .onSuccess { session ->
                        _loginResult.value = AuthResult(
                            provider = LoginMethod.GOOGLE,
                            accessToken = session.accessToken,
                            displayName = session.user.displayName
                                ?: googleResult.displayName,
                            email = session.user.primaryEmail ?: googleResult.email,
                            avatarUrl = googleResult.avatarUrl
                        )
                    }
                    .onFailure {
                        _uiState.update { state ->
                            state.copy(errorMessage = it.userMessage(getApplication<Application>().getString(R.string.login_cloud_failed)))
                        }
                    }
            }.onFailure {
                // Uses a fixed string and ignores the throwable's message, unlike the other
                // failure branches.
                _uiState.update { state ->
                    state.copy(
                        errorMessage = getApplication<Application>().getString(R.string.login_google_failed)
                    )
                }
            }
            // Runs after either branch, so the busy flag clears on both success and failure.
            _uiState.update { it.copy(isSigningIn = false) }
        }
    }

    fun signInWithWechat() {
        // Unlike the Google flow, this also clears any stale error before starting.
        _uiState.update { it.copy(isSigningIn = true, errorMessage = null) }
        viewModelScope.launch {
            // The WeChat authorization code is exchanged for a session, and every profile field
            // comes from the server.
            wechatProvider.requestAuthorizationCode().onSuccess { code ->
                runCatching { repository.loginWithWechat(code) }
                    .onSuccess { session ->
                        _loginResult.value = AuthResult(
                            provider = LoginMethod.WECHAT,
                            accessToken = session.accessToken,
                            displayName = session.user.displayName ?: "",
                            email = session.user.primaryEmail,
                            avatarUrl = session.user.avatarUrl
                        )
                    }
                    .onFailure {
                        _uiState.update { state ->
                            state.copy(errorMessage = it.userMessage(getApplication<Application>().getString(R.string.login_wechat_failed)))
                        }
                    }
            }.onFailure {
                _uiState.update { state ->
                    state.copy(errorMessage = it.userMessage(getApplication<Application>().getString(R.string.login_wechat_failed)))
                }
            }
            // Clears the busy flag whichever branch ran.
            _uiState.update { it.copy(isSigningIn = false) }
        }
    }
}
