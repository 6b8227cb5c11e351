/*
 * Shows a running brew and walks the user through stopping it. Four view-model flows (brew state,
 * dialog flag, stop-request state, status-check error) are collected here, and together they
 * decide what system Back does, whether the stop button shows, which notice appears and when the
 * screen navigates away. `brewState` going to `Complete` calls `onComplete`. Each route home calls
 * `viewModel.resetBrew()` before `onBackHome()`. `BrewStopDialog` is the confirmation step whose
 * Stop button calls `stopBrewing`, and it only appears while `showStopDialog` is true and the brew
 * is `InProgress`.
 */
package com.lorvilia.ui.screen.brew

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.localization.asString
import com.lorvilia.model.BrewState
import com.lorvilia.model.DrinkOrder
import com.lorvilia.ui.component.BrewProgressView
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.ui.component.brewProgressContentMaxWidth
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.Error as error
import com.lorvilia.ui.theme.OnError as onError
import com.lorvilia.ui.theme.OnPrimary as onPrimary
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.delay

/**
 * `appViewModel` is never read here directly; it is only handed to the view model's
 * `recoverActiveBrew`, `retryCommandStatus` and `stopBrewing` calls.
 */
@Composable
fun BrewProgressScreen(
    appViewModel: AppViewModel,
    onComplete: () -> Unit,
    onBackHome: () -> Unit,
    viewModel: BrewViewModel,
) {
    // Each flow emission recomposes the screen. `brewState` picks the main content branch, and
    // `stopRequestState` refines Back, the bottom bar and the notices within `InProgress`.
    val brewState by viewModel.brewState.collectAsState()
    val showStopDialog by viewModel.showStopDialog.collectAsState()
    val stopRequestState by viewModel.stopRequestState.collectAsState()
    // Null means no status problem; a non-null message adds an error card with a retry action
    // under the progress view.
    val statusCheckError by viewModel.statusCheckError.collectAsState()

    // Keyed on `Unit`, so recovery is requested once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        viewModel.recoverActiveBrew(appViewModel)
    }

    // Intercept system Back while we actively brew
    BackHandler(enabled = brewState is BrewState.InProgress) {
        // Back is only intercepted while `InProgress`; in any other brew state the default Back
        // handling applies. Once the stop is `Accepted` or `Stopped`, Back leaves at once instead
        // of waiting for the 1.5 s automatic return.
        when (stopRequestState) {
            StopRequestState.Accepted,
            StopRequestState.Stopped -> {
                viewModel.resetBrew()
                onBackHome()
            }

            // Back is swallowed here, so the user cannot leave while a stop request is still
            // pending.
            StopRequestState.Requesting,
            StopRequestState.AwaitingDevice -> {
                // Ignore - still waiting for device to confirm the stop.
            }

            // No confirmation can be obtained, so Back lets the user leave, matching the notice
            // card's back-home action.
            StopRequestState.ConfirmationUnavailable -> {
                viewModel.resetBrew()
                onBackHome()
            }

            else -> viewModel.showStopDialog()
        }
    }

    // Re-runs on every `brewState` change, so `onComplete` fires when the state becomes
    // `Complete`; no `resetBrew` is called on this path.
    LaunchedEffect(brewState) {
        if (brewState is BrewState.Complete) onComplete()
    }

    // If a brew was stopped, automatically return home after a moment.
    LaunchedEffect(stopRequestState) {
        // Because the effect is keyed on `stopRequestState`, a new state arriving within the 1500
        // ms cancels the pending delay and the check runs again for the new state.
        if (!stopRequestState.canReturnHomeAfterStop()) return@LaunchedEffect
        delay(1500)
        viewModel.resetBrew()
        onBackHome()
    }

    // The top bar is plain text with status-bar padding rather than an app bar.
    Scaffold(
        topBar = {
            Text(
                text = stringResource(R.string.brew_progress_title),
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                color = onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
        },
        bottomBar = {
            if (brewState is BrewState.InProgress &&
                !stopRequestState.canReturnHomeAfterStop() &&
                stopRequestState !is StopRequestState.ConfirmationUnavailable
            ) {
                // The stop bar appears only during `InProgress`. It disappears once the stop state
                // allows returning home or confirmation is unavailable, since those states offer
                // their own way back.
                Surface(
                    color = surfaceBright,
                    shadowElevation = 8.dp,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // This button only opens the confirmation dialog; the stop request itself
                        // is sent from the dialog. It is disabled while `Requesting` or
                        // `AwaitingDevice` so a second request cannot be started.
                        Button(
                            onClick = { viewModel.showStopDialog() },
                            modifier = Modifier
                                .widthIn(max = brewProgressContentMaxWidth)
                                .fillMaxWidth()
                                .height(52.dp),
                            enabled = stopRequestState !is StopRequestState.Requesting &&
                                stopRequestState !is StopRequestState.AwaitingDevice,
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = error,
                                contentColor = onError,
                            ),
                        ) {
                            // The text label beside the icon carries the meaning, so the icon has
                            // no content description.
                            Icon(Icons.Default.StopCircle, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                when (stopRequestState) {
                                    // The label tracks progress of the stop. For example,
                                    // `Requesting` shows the requesting text, then
                                    // `AwaitingDevice` shows the stopping-safely text, and every
                                    // other state shows the plain stop text.
                                    StopRequestState.Requesting -> stringResource(R.string.brew_requesting_stop)
                                    StopRequestState.AwaitingDevice -> stringResource(R.string.brew_stopping_safely)
                                    else -> stringResource(R.string.brew_stop)
                                },
                            )
                        }
                    }
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground()
                .padding(padding),
        ) {
            // Only `InProgress` and `Stopped` draw content; every other brew state leaves the
            // column empty. For `Complete`, navigation is handled by the effect above.
            when (val state = brewState) {
                is BrewState.InProgress -> {
                    // `weight(1f)` gives the progress view all leftover height, pushing the stop
                    // and status notices to the bottom of the column.
                    BrewProgressView(
                        progress = state.progress,
                        modifier = Modifier.weight(1f),
                    )
                    // Binding to a local `val` lets the `Failed` branch smart-cast and read its
                    // `message`.
                    when (val currentStopState = stopRequestState) {
                        // The waiting text pairs with the disabled stopping-safely button, telling
                        // the user the app is still waiting on the device.
                        StopRequestState.AwaitingDevice -> {
                            Text(
                                text = stringResource(R.string.brew_stop_waiting),
                                modifier = Modifier.padding(horizontal = 20.dp),
                                color = onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        is StopRequestState.Failed -> {
                            // A failed stop keeps the brew `InProgress`. The stop bar stays
                            // visible and Back opens the dialog again, so the user can retry.
                            InlineNoticeCard(
                                title = stringResource(R.string.brew_stop_failed_title),
                                message = currentStopState.message.asString(),
                                modifier = Modifier.padding(horizontal = 20.dp),
                                tone = InlineNoticeTone.ERROR,
                            )
                        }
                        // This is the only stop state with an inline action home; like the Back
                        // path, it resets before navigating.
                        StopRequestState.ConfirmationUnavailable -> {
                            InlineNoticeCard(
                                title = stringResource(R.string.brew_stop_unknown_title),
                                message = stringResource(R.string.brew_stop_unknown_message),
                                modifier = Modifier.padding(horizontal = 20.dp),
                                tone = InlineNoticeTone.INFO,
                                actionLabel = stringResource(R.string.brew_back_home),
                                onAction = {
                                    viewModel.resetBrew()
                                    onBackHome()
                                },
                            )
                        }
                        // Shown during the delay before the automatic return when
                        // `canReturnHomeAfterStop` allows it; the stop bar is hidden then.
                        StopRequestState.Accepted -> {
                            Text(
                                text = stringResource(R.string.brew_stop_accepted),
                                modifier = Modifier.padding(horizontal = 20.dp),
                                color = onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // Informational only; the return home itself is driven by the
                        // `stopRequestState` effect.
                        StopRequestState.Stopped -> {
                            Text(
                                text = stringResource(R.string.brew_stopped_returning),
                                modifier = Modifier.padding(horizontal = 20.dp),
                                color = onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        else -> Unit
                    }
                    // This card is independent of the stop state and can appear alongside any stop
                    // notice. Its action asks the view model to query the command status again.
                    statusCheckError?.let { message ->
                        InlineNoticeCard(
                            title = stringResource(R.string.brew_progress_unknown_title),
                            message = message.asString(),
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                            tone = InlineNoticeTone.ERROR,
                            actionLabel = stringResource(R.string.brew_retry_status),
                            onAction = {
                                viewModel.retryCommandStatus(appViewModel)
                            },
                        )
                    }
                }

                is BrewState.Stopped -> {
                    // A brew that ends as `Stopped` shows its reason and waits for the user;
                    // nothing here navigates automatically.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(20.dp),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // `reason` is a localizable value resolved with `asString()`, the same way
                        // as the other notice messages.
                        InlineNoticeCard(
                            title = stringResource(R.string.brew_stopped_title),
                            message = state.reason.asString(),
                            tone = InlineNoticeTone.INFO,
                        )

                        // This spacer separates the notice from the button inside the vertically
                        // centred column.
                        Spacer(Modifier.height(16.dp))

                        // Clearing the brew first means returning to this screen later starts from
                        // a reset state rather than showing the stopped result again.
                        Button(
                            onClick = {
                                viewModel.resetBrew()
                                onBackHome()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = primary,
                                contentColor = onPrimary,
                            ),
                        ) {
                            // Tapping this button runs `resetBrew()` and then `onBackHome()`.
                            Text(stringResource(R.string.brew_back))
                        }
                    }
                }

                else -> Unit
            }
        }

        // Stop confirmation dialog
        if (showStopDialog) {
            (brewState as? BrewState.InProgress)?.let { inProgress ->
                BrewStopDialog(
                    order = inProgress.progress.order,
                    deviceName = viewModel.activeBrewDeviceName(),
                    onStop = { viewModel.stopBrewing(appViewModel) },
                    onContinue = { viewModel.dismissStopDialog() },
                    onDismiss = { viewModel.dismissStopDialog() },
                )
            }
        }
    }
}

/**
 * A stateless confirmation dialog: each button just invokes its callback. Closing the dialog is
 * left to the caller; here `onContinue` and `onDismiss` both call `dismissStopDialog`, while
 * `onStop` does not dismiss it directly.
 */
@Composable
fun BrewStopDialog(
    order: DrinkOrder?,
    deviceName: String,
    onStop: () -> Unit,
    onContinue: () -> Unit,
    onDismiss: () -> Unit,
) {
    // `onDismissRequest` covers taps outside the dialog and system Back while it is open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onStop) {
                // The confirm slot carries the destructive stop action.
                Text(stringResource(R.string.brew_stop_action))
            }
        },
        dismissButton = {
            TextButton(onClick = onContinue) {
                // The dismiss slot means continuing the brew, not cancelling a stop already in
                // flight.
                Text(stringResource(R.string.brew_continue_action))
            }
        },
        title = {
            Text(stringResource(R.string.brew_stop_dialog_title))
        },
        text = {
            Column {
                // A dash is shown when the order, its drink type or that type's `labelRes` is
                // null; otherwise the label resource is resolved and formatted into the drink
                // line.
                Text(stringResource(R.string.brew_drink_value, order?.drinkType?.labelRes?.let { stringResource(it) } ?: "—"))
                // `deviceName` comes from `activeBrewDeviceName()` at the call site and is
                // formatted in as-is.
                Text(stringResource(R.string.brew_machine_value, deviceName))
            }
        },
    )
}
