/*
 * Renders the sign-in screen from LoginViewModel's uiState and loginResult flows. It shows a
 * spinner, an empty notice, or one button per available login method, and the buttons stay
 * disabled until legal consent is given through a checkbox backed by LegalConsentStore. A click
 * stores consent if it is missing, then either starts the Google intent through an activity-result
 * launcher, whose OK result goes back to the view model, or calls the WeChat sign-in. When a
 * result with a non-blank access token arrives, it is passed to AppViewModel, consumed, and then
 * onLoginSuccess runs, in that order. Each error message is shown once in a snackbar and then
 * cleared.
 */
package com.lorvilia.ui.screen.login

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvilia.R
import com.lorvilia.auth.LoginMethod
import com.lorvilia.legal.LegalConsentStore
import com.lorvilia.legal.LegalDocumentType
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.Surface as surface
import com.lorvilia.ui.theme.SurfaceContainerHigh as surfaceContainerHigh
import com.lorvilia.viewmodel.AppViewModel

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onOpenLegalDocument: (LegalDocumentType) -> Unit,
    appViewModel: AppViewModel,
    viewModel: LoginViewModel = viewModel()
) {
    // uiState controls both the method list and the error snackbar; collectAsState recomposes the
    // screen on each emission.
    val uiState by viewModel.uiState.collectAsState()
    // loginResult is nullable and stays set until consumeLoginResult clears it, which stops the
    // effect below from forwarding the same result twice.
    val loginResult by viewModel.loginResult.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Keyed on context, so a new store is created only when the context changes, not on every
    // recomposition.
    val consentStore = remember(context) { LegalConsentStore(context) }
    // The store is read once, on first composition; after that the value changes only when the
    // click handler sets it to true.
    var hasAcceptedLegal by remember { mutableStateOf(consentStore.hasAcceptedRequiredDocuments()) }
    // Starts ticked when consent was already stored, so canStartLogin is true from the first frame
    // in that case.
    var agreementChecked by remember { mutableStateOf(hasAcceptedLegal) }

    // Google Sign-In launcher
    val googleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK results are forwarded; a cancelled or failed picker is dropped here
            // and shows no message.
            viewModel.handleGoogleSignInResult(result.data)
        }
    }

    // 监听登录结果，成功时通知 AppViewModel
    LaunchedEffect(loginResult) {
        // The block reruns each time loginResult changes; a result with a blank token is ignored
        // and left in place.
        loginResult?.let { result ->
            if (result.accessToken.isNotBlank()) {
                // The result goes to the app-wide view model first, then is cleared so later
                // recompositions cannot replay it, and only then does the screen navigate away.
                appViewModel.onLoginSuccess(result)
                viewModel.consumeLoginResult()
                onLoginSuccess()
            }
        }
    }

    // 错误提示
    LaunchedEffect(uiState.errorMessage) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so
        // consumeErrorMessage runs only after the message has been shown.
        uiState.errorMessage?.let { message ->
            snackbarHostState.showSnackbar(message = message, duration = SnackbarDuration.Short)
            viewModel.consumeErrorMessage()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .appScreenBackground(),
        ) {
            // Vertical scrolling lets the content, including the two 80dp spacers, stay reachable
            // on short screens even though it is centred.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Spacer(modifier = Modifier.height(80.dp))

                Icon(
                    imageVector = Icons.Default.LocalCafe,
                    contentDescription = null,
                    modifier = Modifier.size(72.dp),
                    tint = primary
                )

                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = stringResource(R.string.login_welcome),
                    style = MaterialTheme.typography.headlineMedium,
                    color = primary
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = stringResource(R.string.login_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = onSurfaceVariant
                )

                Spacer(modifier = Modifier.height(48.dp))

                Text(
                    text = stringResource(R.string.login_choose_method),
                    style = MaterialTheme.typography.labelMedium,
                    color = onSurfaceVariant
                )

                Spacer(modifier = Modifier.height(16.dp))

                val isSigningIn = uiState.isSigningIn
                // Buttons are clickable if consent was already stored or the box is ticked in this
                // session; on a fresh install with the box unticked, this is false and every
                // button is disabled.
                val canStartLogin = hasAcceptedLegal || agreementChecked

                // Branches are checked in order, so an empty method list still shows the spinner
                // while the availability check runs.
                when {
                    uiState.isCheckingAvailability -> {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = stringResource(R.string.login_checking_methods),
                            style = MaterialTheme.typography.bodySmall,
                            color = onSurfaceVariant
                        )
                    }

                    uiState.availableMethods.isEmpty() -> {
                        Text(
                            text = stringResource(R.string.login_no_available_method),
                            style = MaterialTheme.typography.bodyMedium,
                            color = onSurfaceVariant,
                            textAlign = TextAlign.Center
                        )
                    }

                    else -> {
                        // The first method becomes the main button. Index 1 adds an "other
                        // methods" heading above the second button, and each later button gets
                        // only a 12dp gap. For example, [GOOGLE, WECHAT, APPLE] gives Google, the
                        // heading, WeChat, a 12dp gap, then Apple.
                        uiState.availableMethods.forEachIndexed { index, method ->
                            if (index == 1) {
                                Spacer(modifier = Modifier.height(20.dp))
                                Text(
                                    text = stringResource(R.string.login_other_methods),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = onSurfaceVariant,
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                            } else if (index > 1) {
                                Spacer(modifier = Modifier.height(12.dp))
                            }

                            val label = loginLabel(method)
                            // enabled is false while isSigningIn is true, so a second sign-in
                            // cannot be started while one is still running.
                            LoginMethodButton(
                                method = method,
                                label = label,
                                enabled = !isSigningIn && canStartLogin,
                                onClick = {
                                    if (!hasAcceptedLegal) {
                                        // Consent is written on the first login click, not when
                                        // the checkbox is ticked; ticking the box alone stores
                                        // nothing.
                                        consentStore.acceptRequiredDocuments()
                                        // Setting this hides the checkbox row below and keeps the
                                        // buttons enabled no matter what agreementChecked holds.
                                        hasAcceptedLegal = true
                                    }
                                    when (method) {
                                        // The intent is built at click time, and its result comes
                                        // back through googleLauncher's callback above.
                                        LoginMethod.GOOGLE -> googleLauncher.launch(viewModel.getGoogleSignInIntent())
                                        LoginMethod.WECHAT -> viewModel.signInWithWechat()
                                        LoginMethod.APPLE -> Unit
                                    }
                                },
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // The row is shown only while consent is missing; once hasAcceptedLegal is true it
                // disappears now and, because consent is stored, on later launches too.
                if (!hasAcceptedLegal) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = agreementChecked,
                            onCheckedChange = { agreementChecked = it },
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = stringResource(R.string.login_legal_agreement),
                                style = MaterialTheme.typography.bodySmall,
                                color = onSurfaceVariant,
                            )
                            Row {
                                Text(
                                    text = stringResource(R.string.login_terms),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = primary,
                                    modifier = Modifier.clickable {
                                        // Opens the document through the caller's callback; this
                                        // changes neither the checkbox nor the stored consent.
                                        onOpenLegalDocument(LegalDocumentType.TERMS)
                                    },
                                )
                                Text(
                                    text = stringResource(R.string.login_legal_and),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = onSurfaceVariant,
                                )
                                Text(
                                    text = stringResource(R.string.login_privacy),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = primary,
                                    modifier = Modifier.clickable {
                                        // Same as the terms link: it only reports the document
                                        // type to the caller.
                                        onOpenLegalDocument(LegalDocumentType.PRIVACY)
                                    },
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(80.dp))
            }
        }
    }
}

@Composable
private fun LoginMethodButton(
    method: LoginMethod,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Google buttons use the surface colour with a 1dp outline at 45% alpha; every other method
    // uses surfaceContainerHigh with no border.
    val isGoogle = method == LoginMethod.GOOGLE
    // The disabled container colour matches the enabled one, so a disabled button differs only in
    // its content, dimmed to 50% alpha onSurfaceVariant.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isGoogle) surface else surfaceContainerHigh,
            contentColor = onSurface,
            disabledContainerColor = if (isGoogle) surface else surfaceContainerHigh,
            disabledContentColor = onSurfaceVariant.copy(alpha = 0.5f),
        ),
        border = if (isGoogle) {
            BorderStroke(1.dp, onSurface.copy(alpha = 0.45f))
        } else {
            null
        },
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The brand mark comes from brandMarkResource, so it is looked up for each method that
            // reaches this button.
            Image(
                painter = painterResource(brandMarkResource(method)),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Maps a login method to its brand drawable. APPLE has no drawable here, and calling with it
 * throws IllegalStateException from error().
 */
private fun brandMarkResource(method: LoginMethod): Int {
    return when (method) {
        LoginMethod.GOOGLE -> R.drawable.ic_google_brand_mark
        LoginMethod.WECHAT -> R.drawable.ic_wechat_brand_mark
        LoginMethod.APPLE -> error("Apple login does not have an Android brand mark")
    }
}

@Composable
private fun loginLabel(method: LoginMethod): String {
    return when (method) {
        LoginMethod.GOOGLE -> stringResource(R.string.login_with_google)
        LoginMethod.WECHAT -> stringResource(R.string.login_with_wechat)
        LoginMethod.APPLE -> stringResource(R.string.login_with_apple)
    }
}
