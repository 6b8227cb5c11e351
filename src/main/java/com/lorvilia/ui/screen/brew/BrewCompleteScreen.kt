/*
 * Shows a finished brew and collects feedback on it, reading brew and feedback state from
 * BrewViewModel. On entry it asks the view model to recover an active brew through AppViewModel.
 * It then draws a BrewCompleteCard when the state is Complete, or a fallback message otherwise.
 * Feedback state drives the rest: a failure shows a snackbar and then clears the error, while a
 * saved or already recorded result waits briefly and leaves. Every exit goes through
 * finishBrewSession, and closing is blocked while a submission is in flight.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.localization.asString
import com.lorvilia.localization.resolve
import com.lorvilia.model.BrewState
import com.lorvilia.model.DrinkType
import com.lorvilia.ui.component.BrewCompleteCard
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnPrimary as onPrimary
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.delay

@Composable
fun BrewCompleteScreen(
    appViewModel: AppViewModel,
    onBackHome: () -> Unit,
    onBrewAgain: (DrinkType) -> Unit,
    viewModel: BrewViewModel
) {
    val brewState by viewModel.brewState.collectAsState()
    val feedbackSubmission by viewModel.feedbackSubmission.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Resets the brew in the view model first and only then navigates. Back, the close icon, the
    // fallback button, the card's finish action and the auto-exit after feedback all use this one
    // path.
    fun finishBrewSession() {
        viewModel.resetBrew()
        onBackHome()
    }

    // Keyed on Unit, so recovery runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.recoverActiveBrew(appViewModel)
    }

    // Only Submitting counts as in flight. It disables the close icon, makes back do nothing and
    // is passed to the card.
    val feedbackRecording = feedbackSubmission is BrewFeedbackSubmissionState.Submitting

    // Back is swallowed while feedback is being recorded
    BackHandler {
        // The handler stays enabled while recording, so the press is consumed instead of reaching
        // the previous screen.
        if (!feedbackRecording) {
            finishBrewSession()
        }
    }

    // Restarts on each change of submission state and cancels the previous run, including a
    // pending delay.
    LaunchedEffect(feedbackSubmission) {
        when (feedbackSubmission) {
            is BrewFeedbackSubmissionState.Failed -> {
                // An explicit cast is needed because a delegated property cannot be smart cast.
                val message = (feedbackSubmission as BrewFeedbackSubmissionState.Failed).message
                snackbarHostState.showSnackbar(message.resolve(context))
                // showSnackbar suspends until the message is dismissed or times out, so the error
                // is cleared only after the user has seen it.
                viewModel.dismissFeedbackError()
            }

            is BrewFeedbackSubmissionState.Submitted,
            BrewFeedbackSubmissionState.AlreadyRecorded -> {
                // Gives the user 2.5 seconds to read the confirmation. If the state changes first,
                // this run is cancelled and the automatic exit does not happen.
                delay(2500)
                finishBrewSession()
            }

            else -> Unit
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .appScreenBackground()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(top = 132.dp, bottom = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (val state = brewState) {
                is BrewState.Complete -> {
                    val result = state.result
                    // Holds the submitted feedback so the card can show the user's choice. It is
                    // null in every other state.
                    val submitted = feedbackSubmission as? BrewFeedbackSubmissionState.Submitted
                    val feedbackMessage = when (val submission = feedbackSubmission) {
                        is BrewFeedbackSubmissionState.Submitted -> submission.message.asString()
                        BrewFeedbackSubmissionState.AlreadyRecorded -> stringResource(R.string.brew_feedback_already_saved)
                        else -> null
                    }

                    // Brew again also resets the brew first, then hands back the drink type of the
                    // finished order so it can be brewed again.
                    BrewCompleteCard(
                        result = result,
                        onBrewAgain = {
                            viewModel.resetBrew()
                            onBrewAgain(result.order.drinkType)
                        },
                        onFinish = ::finishBrewSession,
                        onFeedback = { feedback ->
                            viewModel.submitFeedback(appViewModel, result.brewId, feedback)
                        },
                        feedback = submitted?.feedback,
                        feedbackStatus = feedbackMessage,
                        feedbackSubmitting = feedbackRecording,
                    )
                }

                else -> {
                    // Any state other than Complete falls here, including the time before recovery
                    // has produced a result. It shows the ended message and a button that finishes
                    // the session.
                    Text(
                        text = stringResource(R.string.brew_session_ended),
                        color = onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(
                        onClick = ::finishBrewSession,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = onPrimary),
                    ) {
                        Text(stringResource(R.string.brew_session_ended))
                    }
                }
            }
        }

        // Drawn after the column so it sits on top. It is disabled while recording, and its
        // description changes so screen readers report why.
        IconButton(
            onClick = ::finishBrewSession,
            enabled = !feedbackRecording,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(12.dp),
        ) {
            Icon(
                Icons.Default.Close,
                if (feedbackRecording) stringResource(R.string.brew_feedback_recording_description)
                else stringResource(R.string.brew_close),
            )
        }
        // Placed last in the Box so snackbars draw above the scrolling content.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp),
        )
    }
}
