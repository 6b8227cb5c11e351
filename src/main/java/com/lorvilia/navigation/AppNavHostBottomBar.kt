/*
 * Connects the bottom navigation bar's tab taps and its press-and-hold microphone gesture to
 * navigation and cloud voice recording, and renders nothing while the bar is hidden. All mic
 * callbacks share four caller-owned state holders: the press start time (0 means no active
 * recording), a cancel flag, the overlay state and a token counter. Every path that ends a press
 * resets all four and bumps the token, so delayed coroutines from an earlier press find a stale
 * token and do nothing. Audio from a completed long press goes to submitVoiceAudio.
 */
package com.lorvilia.navigation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import com.lorvilia.R
import com.lorvilia.viewmodel.AppViewModel
import com.lorvilia.voice.CloudVoiceRecorder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun AppNavHostBottomBar(
    showBottomBar: Boolean,
    currentBaseRoute: String?,
    navController: NavHostController,
    context: Context,
    recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    voiceRecorder: CloudVoiceRecorder,
    scope: CoroutineScope,
    appViewModel: AppViewModel,
    micPressStartedAt: MutableLongState,
    isMicCanceling: MutableState<Boolean>,
    micOverlayState: MutableState<MicOverlayState?>,
    micPressToken: MutableIntState,
) {
    if (!showBottomBar) {
        return
    }

    // Keyed on navController so the lambda handed to BottomNavBar stays the same instance across
    // recompositions until the controller changes.
    val onNavigate: (String) -> Unit = remember(navController) {
        { route ->
            navController.navigate(route) {
                // Pop up to the start destination, keeping a single top instance and saving/restoring state.
                popUpTo(navController.graph.findStartDestination().id) {
                    saveState = true
                }
                launchSingleTop = true
                restoreState = true
            }
        }
    }
    val onStart: () -> Unit = remember(context, recordPermissionLauncher, voiceRecorder, scope, appViewModel, navController) {
        {
            // Permission is checked on every press; when it is missing, only the system request is
            // launched and this press starts no recording.
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            } else {
                // start reports failure through a Result; on failure only a toast is shown and the
                // shared state is untouched, so micPressStartedAt stays 0 and a following onStop
                // skips stop.
                val startResult = voiceRecorder.start()
                val startError = startResult.exceptionOrNull()
                if (startError != null) {
                    Toast.makeText(
                        context,
                        startError.localizedRecordingMessage(
                            context,
                            R.string.recording_start_failed,
                        ),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    micPressStartedAt.value = SystemClock.uptimeMillis()
                    isMicCanceling.value = false
                    micOverlayState.value = null
                    // Incrementing before capturing ties both delayed coroutines below to this
                    // press only; any later reset or new press invalidates them.
                    micPressToken.value += 1
                    val token = micPressToken.value
                    scope.launch {
                        delay(400L)
                        // The overlay appears only if the same press is still held after 400 ms,
                        // e.g. a release at 250 ms bumps the token in onStop, so this check fails
                        // and no overlay flashes up.
                        if (token == micPressToken.value && micPressStartedAt.value != 0L) {
                            micOverlayState.value = if (isMicCanceling.value) {
                                MicOverlayState.Canceling
                            } else {
                                MicOverlayState.Listening
                            }
                        }
                    }
                    // Stop automatically when the maximum recording duration is reached.
                    scope.launch {
                        delay(58000L)
                        if (token != micPressToken.value || micPressStartedAt.value == 0L) {
                            return@launch
                        }

                        // If the user is sliding to cancel when the limit hits, the recording is
                        // discarded and the null result skips both callbacks below.
                        val finalResult = if (isMicCanceling.value) {
                            voiceRecorder.cancel()
                            null
                        } else {
                            voiceRecorder.stop()
                        }

                        // Reset before reporting, so the later onStop from the finger release sees
                        // startedAt 0, stops nothing and submits nothing.
                        micPressStartedAt.value = 0L
                        micPressToken.value += 1
                        micOverlayState.value = null
                        isMicCanceling.value = false

                        finalResult?.onSuccess { audioPayload ->
                            Toast.makeText(
                                context,
                                context.getString(R.string.voice_max_duration_sending),
                                Toast.LENGTH_SHORT,
                            ).show()
                            submitVoiceAudio(appViewModel, navController, audioPayload)
                        }?.onFailure { throwable ->
                            Toast.makeText(
                                context,
                                throwable.localizedRecordingMessage(context, R.string.recording_failed),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                }
            }
        }
    }
    val onCancelChange: (Boolean) -> Unit = remember {
        { cancel ->
            isMicCanceling.value = cancel
            // While the overlay is not yet shown, only the flag changes; the 400 ms coroutine
            // reads it and picks Canceling or Listening then.
            if (micOverlayState.value != null) {
                micOverlayState.value = if (cancel) {
                    MicOverlayState.Canceling
                } else {
                    MicOverlayState.Listening
                }
            }
        }
    }
    val onStop: () -> Unit = remember(voiceRecorder, appViewModel, navController, context) {
        {
            val now = SystemClock.uptimeMillis()
            // Computed before the reset below. Example: start at 10000, release at 10300 gives 300
            // < 400, a short tap, so the recording is stopped but its result dropped. When
            // startedAt is 0 the difference is large, but finalResult is null so nothing is sent.
            val isLongPress = now - micPressStartedAt.value >= 400L && !isMicCanceling.value
            val startedAt = micPressStartedAt.value
            // A zero start time marks no active recording (failed start, auto-stop already done,
            // or cancel), so stop is not called twice.
            val finalResult = if (startedAt != 0L) voiceRecorder.stop() else null
            micPressStartedAt.value = 0L
            micPressToken.value += 1
            micOverlayState.value = null
            isMicCanceling.value = false
            // A release while the cancel flag is set still stops the recorder rather than
            // cancelling it, but the result is ignored.
            if (isLongPress && finalResult != null) {
                finalResult.onSuccess { audioPayload ->
                    submitVoiceAudio(appViewModel, navController, audioPayload)
                }
                finalResult.onFailure { throwable ->
                    Toast.makeText(context, throwable.localizedRecordingMessage(context, R.string.recording_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    val onCancel: () -> Unit = remember(voiceRecorder) {
        {
            // Called without checking micPressStartedAt, so it runs even when no recording was
            // started.
            voiceRecorder.cancel()
            micPressStartedAt.value = 0L
            micPressToken.value += 1
            micOverlayState.value = null
            isMicCanceling.value = false
        }
    }

    BottomNavBar(
        currentRoute = currentBaseRoute,
        onNavigate = onNavigate,
        onMicPressStart = onStart,
        onMicCancelChange = onCancelChange,
        onMicPressEnd = onStop,
        onMicPressCancel = onCancel,
    )
}
