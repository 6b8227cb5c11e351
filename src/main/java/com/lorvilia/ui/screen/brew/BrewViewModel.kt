/*
 * Runs one brew session from confirmation to result. It polls device readiness while the confirm
 * screen is shown, submits the brew, then long-polls the command status to move the step list
 * forward. It also tracks a stop request with a 90 s watchdog and submits taste feedback
 * afterwards. The screen reads state from StateFlows. Session identifiers, the order, the plan and
 * the stop markers are copied into SavedStateHandle so that recoverActiveBrew can rebuild progress
 * when the ViewModel is recreated. Session counters let late coroutine results from an earlier
 * session be dropped. The usual order of calls is showConfirm, startConfirmAvailabilityMonitoring,
 * startBrewing once the state is Ready, and then command polling. The top-level functions are pure
 * mappings from server DTOs and errors to UI state and text.
 */
package com.lorvilia.ui.screen.brew

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvilia.R
import com.lorvilia.localization.UiText
import com.lorvilia.localization.uiText
import com.lorvilia.model.BrewFlavorProfile
import com.lorvilia.model.BrewProgress
import com.lorvilia.model.BrewResult
import com.lorvilia.model.BrewState
import com.lorvilia.model.BrewStep
import com.lorvilia.model.Concentration
import com.lorvilia.model.Device
import com.lorvilia.model.DrinkOrder
import com.lorvilia.model.DrinkType
import com.lorvilia.model.FoamLevel
import com.lorvilia.model.StepStatus
import com.lorvilia.model.TasteFeedback
import com.lorvilia.model.Temperature
import com.lorvilia.model.toDrinkTypeOrNull
import com.lorvilia.model.toBrewFeedbackPayload
import com.lorvilia.network.ApiException
import com.lorvilia.network.BeanBaselineRecipeDto
import com.lorvilia.network.BrewRequest
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.viewmodel.AppViewModel
import com.lorvilia.model.DeviceBlockingReason
import com.lorvilia.model.DeviceCapabilities
import com.lorvilia.model.DeviceRuntimeState
import com.lorvilia.model.WorkingState
import com.lorvilia.model.relevantTo
import com.lorvilia.network.BrewPlanStepDto
import com.lorvilia.network.CommandStatusDto
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.time.Duration
import java.time.Instant
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds one brew session at a time. Starting a new confirmation, cancelling or resetting clears
 * the per-session flows, so stop, feedback and error state from an earlier brew does not carry
 * over.
 */
class BrewViewModel(
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * Holds the screen phase: Idle, Confirm, Submitting, InProgress, Complete or Stopped. Many
     * methods only act when the value is a particular subtype and quietly do nothing otherwise.
     */
    private val _brewState = MutableStateFlow<BrewState>(BrewState.Idle)
    val brewState: StateFlow<BrewState> = _brewState.asStateFlow()

    private val _showStopDialog = MutableStateFlow(false)
    val showStopDialog: StateFlow<Boolean> = _showStopDialog.asStateFlow()

    /**
     * Only GENERAL errors appear here. When a submission fails because the device is unavailable,
     * availability monitoring restarts instead, and its Blocked state explains the cause.
     */
    private val _submissionError = MutableStateFlow<BrewSubmissionError?>(null)
    val submissionError: StateFlow<BrewSubmissionError?> = _submissionError.asStateFlow()

    /**
     * startBrewing refuses to submit unless this is Ready. It is reset to Checking on each new
     * confirmation.
     */
    private val _availabilityState = MutableStateFlow<BrewAvailabilityState>(BrewAvailabilityState.Checking)
    val availabilityState: StateFlow<BrewAvailabilityState> = _availabilityState.asStateFlow()

    /**
     * Moves through Idle, Requesting, Accepted or Failed. It becomes AwaitingDevice after
     * recovery, ConfirmationUnavailable when the watchdog expires, and Stopped when a command poll
     * reports "stopped".
     */
    private val _stopRequestState = MutableStateFlow<StopRequestState>(StopRequestState.Idle)
    val stopRequestState: StateFlow<StopRequestState> = _stopRequestState.asStateFlow()

    /**
     * Holds null while polls succeed. It holds a retrying message with the count while failures
     * are below the limit, and a final failure text once polling has given up.
     */
    private val _statusCheckError = MutableStateFlow<UiText?>(null)
    val statusCheckError: StateFlow<UiText?> = _statusCheckError.asStateFlow()

    private val _feedbackSubmission = MutableStateFlow<BrewFeedbackSubmissionState>(BrewFeedbackSubmissionState.Idle)
    val feedbackSubmission: StateFlow<BrewFeedbackSubmissionState> = _feedbackSubmission.asStateFlow()

    /**
     * These are seeded from SavedStateHandle so a recreated ViewModel can resume.
     * saveActiveSession writes them back, and clearActiveSession resets them and removes the keys.
     */
    private var activeDeviceId: String? = savedStateHandle[KEY_DEVICE_ID]
    private var activeDeviceName: String = savedStateHandle.get<String>(KEY_DEVICE_NAME).orEmpty()
    private var activeMsgId: String? = savedStateHandle[KEY_MSG_ID]
    private var activeBrewId: String? = savedStateHandle[KEY_BREW_ID]
    /**
     * Defaults to true when nothing was saved, so a recovered brew prompts for feedback unless the
     * server earlier said not to.
     */
    private var activeShouldPromptFeedback: Boolean = savedStateHandle[KEY_PROMPT_FEEDBACK] ?: true
    private var pollingJob: Job? = null
    /**
     * cancelCommandPolling increments this counter. A polling loop captures the value at launch
     * and exits once it no longer matches, even if it resumes after a suspension.
     */
    private var pollingSessionId: Long = 0L
    private var availabilityPollingJob: Job? = null
    private var feedbackJob: Job? = null
    /**
     * This works like pollingSessionId but for feedback. A result that arrives after
     * resetFeedbackSubmission is discarded by updateFeedbackSubmission.
     */
    private var feedbackSessionId: Long = 0L
    private var stopConfirmationJob: Job? = null
    /**
     * This stays true while the app is in the background, so onAppForegroundChanged knows to
     * restart availability monitoring when the app returns.
     */
    private var confirmScreenActive: Boolean = false
    private var isAppInForeground: Boolean = true

    fun activeBrewDeviceName(): String = activeDeviceName

    /**
     * Returns false and publishes an "unsupported" error when the recipe's drink type is not
     * recognised. Otherwise it stores the device, resets every per-session flow and enters
     * Confirm. It does not start availability monitoring; the caller must do that.
     */
    fun showConfirm(
        device: Device,
        recipe: BeanBaselineRecipeDto,
        bean: DeviceBeanDto? = null,
    ): Boolean {
        // toDisplayOrder returns null for an unknown drink type. Clearing the pending confirmation
        // first ensures an earlier Confirm state is not left on screen behind the error.
        val order = toDisplayOrder(recipe, device.id) ?: run {
            clearPendingConfirmation()
            _submissionError.value = BrewSubmissionError(
                kind = BrewSubmissionErrorKind.GENERAL,
                title = uiText(R.string.brew_error_unsupported_title),
                message = uiText(R.string.brew_error_unsupported_message),
            )
            return false
        }
        activeDeviceId = device.id
        activeDeviceName = device.name
        _submissionError.value = null
        // The state stays Checking until startConfirmAvailabilityMonitoring publishes a result, so
        // the start action stays disabled until then.
        _availabilityState.value = BrewAvailabilityState.Checking
        _stopRequestState.value = StopRequestState.Idle
        _statusCheckError.value = null
        resetFeedbackSubmission()
        _brewState.value = BrewState.Confirm(
            order = order,
            deviceName = device.name,
            baselineRecipe = recipe,
            flavorProfile = bean?.toBrewFlavorProfile(),
        )
        return true
    }

    /**
     * Resets only a Confirm state to Idle. Calling it during an active brew leaves the brew state
     * as it is, although availability polling still stops.
     */
    fun clearPendingConfirmation() {
        cancelAvailabilityPolling()
        confirmScreenActive = false
        if (_brewState.value is BrewState.Confirm) {
            _brewState.value = BrewState.Idle
        }
    }

    fun startBrewing(
        appViewModel: AppViewModel,
        onAccepted: () -> Unit,
    ) {
        // Both guards are silent. The method only acts from Confirm and only after availability
        // has reached Ready, so repeated taps while Submitting do nothing.
        val confirmState = _brewState.value as? BrewState.Confirm ?: return
        if (_availabilityState.value !is BrewAvailabilityState.Ready) return
        val order = confirmState.order
        // The baseline recipe is nullable on the Confirm state. Without it there is no recipe key
        // to send, so an error is shown and the state stays Confirm.
        val baselineRecipe = confirmState.baselineRecipe ?: run {
            _submissionError.value = BrewSubmissionError(
                kind = BrewSubmissionErrorKind.GENERAL,
                title = uiText(R.string.brew_prepare_failed_title),
                message = uiText(R.string.brew_error_no_current_recipe),
            )
            return
        }
        // Holds three generic steps, all PENDING, with no action. They are used as an estimated
        // plan when the backend returns no usable step list.
        val initialProgress = BrewProgress(
            order = order,
            steps = defaultProgressSteps().map { it.copy(status = StepStatus.PENDING) },
            flavorProfile = confirmState.flavorProfile,
            currentStepIndex = 0,
        )
        _submissionError.value = null
        // Availability polling stops before submission. Otherwise a later poll could overwrite the
        // availability state while the brew is being started.
        cancelAvailabilityPolling()
        // Submitting is published before the network call. The onFailure branch restores the
        // captured Confirm state.
        _brewState.value = BrewState.Submitting(order)
        viewModelScope.launch {
            appViewModel.startBrew(
                deviceId = order.deviceId,
                request = BrewRequest(recipeKey = baselineRecipe.id),
            ).onSuccess { accepted ->
                val backendSteps = accepted.steps.toBrewSteps()
                val brewingProgress = initialProgress.copy(
                    steps = backendSteps ?: initialProgress.steps,
                    currentStepIndex = 0,
                    isPaused = false,
                    isEstimatedPlan = backendSteps == null,
                )
                // The ids are stored in fields before saveActiveSession runs, because that method
                // reads the fields rather than taking them as parameters.
                activeMsgId = accepted.msgId
                activeBrewId = accepted.brewId
                activeShouldPromptFeedback = accepted.shouldPromptFeedback
                saveActiveSession(
                    order = order,
                    startedAt = brewingProgress.startTime,
                    planActions = brewingProgress.steps.mapNotNull { it.action },
                    flavorProfile = brewingProgress.flavorProfile,
                )
                appViewModel.invalidateDeviceReadiness(order.deviceId)
                // InProgress is published before onAccepted runs, so a navigation callback already
                // sees the running brew.
                _brewState.value = BrewState.InProgress(brewingProgress)
                onAccepted()
                // In the background no polling starts here. A later onAppForegroundChanged(true)
                // calls retryCommandStatus, which reads activeMsgId and activeBrewId and starts
                // polling then.
                if (isAppInForeground) {
                    startCommandPolling(
                        appViewModel = appViewModel,
                        msgId = accepted.msgId,
                        brewId = accepted.brewId,
                        initialProgress = brewingProgress,
                    )
                }
            }.onFailure {
                // The screen goes back to the same Confirm state. A DEVICE_UNAVAILABLE result
                // restarts monitoring, which first resets availability to Checking, so the user
                // waits for Ready instead of reading an error.
                val submissionError = it.toBrewSubmissionError()
                _brewState.value = confirmState
                if (submissionError.kind == BrewSubmissionErrorKind.DEVICE_UNAVAILABLE) {
                    _submissionError.value = null
                    startConfirmAvailabilityMonitoring(appViewModel)
                } else {
                    _submissionError.value = submissionError
                }
            }
        }
    }

    /**
     * The confirm screen is marked active even when the app is in the background. Monitoring then
     * starts on the next return to the foreground instead of being lost.
     */
    fun startConfirmAvailabilityMonitoring(appViewModel: AppViewModel) {
        val confirmState = _brewState.value as? BrewState.Confirm ?: return
        confirmScreenActive = true
        if (!isAppInForeground) return
        cancelAvailabilityPolling()
        _availabilityState.value = BrewAvailabilityState.Checking
        // The loop ends when the device is Ready, when a terminal Blocked state appears, or when
        // shouldContinue turns false after the screen closes or the app goes to the background.
        availabilityPollingJob = viewModelScope.launch {
            monitorDeviceAvailability(
                drinkType = confirmState.order.drinkType,
                intervalMs = AVAILABILITY_POLL_INTERVAL_MS,
                shouldContinue = { confirmScreenActive && isAppInForeground },
                query = { appViewModel.refreshDeviceRuntimeState(confirmState.order.deviceId) },
                onAvailability = { state ->
                    _availabilityState.value = state
                    if (state is BrewAvailabilityState.Ready) {
                        forgetAvailabilityPollingJob()
                    }
                },
                onFailure = { attempt ->
                    _availabilityState.value = BrewAvailabilityState.Blocked(
                        title = uiText(R.string.brew_availability_check_failed_title),
                        message = if (attempt == 1) {
                            // attempt counts consecutive failed queries. The first failure shows
                            // the retrying text and later ones show the waiting text. Any
                            // successful read inside monitorDeviceAvailability resets the count,
                            // so the next failure counts as attempt 1 again.
                            uiText(R.string.brew_availability_check_retrying)
                        } else {
                            uiText(R.string.brew_availability_check_waiting)
                        },
                        disabledActionLabel = uiText(R.string.brew_checking_status),
                    )
                },
            )
        }
    }

    fun stopConfirmAvailabilityMonitoring() {
        confirmScreenActive = false
        cancelAvailabilityPolling()
    }

    /**
     * Leaves confirmScreenActive unchanged. That is what lets a background pause resume later,
     * unlike stopConfirmAvailabilityMonitoring.
     */
    private fun cancelAvailabilityPolling() {
        availabilityPollingJob?.cancel()
        availabilityPollingJob = null
    }

    // Called from inside the polling job itself, so the job is only forgotten, not cancelled.
    private fun forgetAvailabilityPollingJob() {
        availabilityPollingJob = null
    }

    /**
     * Replaces any running poll loop and keeps polling until a terminal status arrives or retries
     * run out. The session id is captured after cancelCommandPolling increments it, so this loop
     * matches the current id. For example, the id goes from 4 to 5 and this loop keeps 5, while an
     * older loop holding 4 exits at its next check.
     */
    private fun startCommandPolling(
        appViewModel: AppViewModel,
        msgId: String,
        brewId: String,
        initialProgress: BrewProgress,
    ) {
        cancelCommandPolling()
        _statusCheckError.value = null
        val sessionId = pollingSessionId
        pollingJob = viewModelScope.launch {
            var consecutiveFailures = 0
            var progress = initialProgress
            // Polling ends silently once a newer session has replaced this one.
            while (isCurrentPollingSession(sessionId)) {
                // Sends back the last progress event id recorded by reconcileCommandProgress, or
                // "0" when no event has been reported yet.
                val result = appViewModel.pollCommand(
                    msgId,
                    3000,
                    progress.progressEventId ?: "0",
                )
                // The session may have been replaced while pollCommand was suspended. The result
                // is then discarded without touching any state.
                if (!isCurrentPollingSession(sessionId)) return@launch

                result.onSuccess { status ->
                    consecutiveFailures = 0
                    _statusCheckError.value = null
                    progress = reconcileCommandProgress(progress, status)
                    if (!progress.isEstimatedPlan) {
                        // The plan is persisted only when it came from the backend. Estimated
                        // steps have no action, so their list would be empty, and
                        // recoverableProgress treats an empty list as no saved plan.
                        savedStateHandle[KEY_PLAN_ACTIONS] = ArrayList(progress.steps.mapNotNull { it.action })
                    }
                    updateVisibleProgress(progress)
                    // Any other status, including a missing one, falls through. The loop then
                    // keeps polling after the short delay.
                    when (status.status.orEmpty().lowercase()) {
                        "completed" -> {
                            clearStopConfirmationWatchdog()
                            _showStopDialog.value = false
                            // Every step is marked DONE first, and then complete replaces the
                            // InProgress state with Complete. The total time comes from the server
                            // result, from the send-to-acknowledge gap, or from the local start
                            // time, in that order.
                            markAllDone(progress)
                            complete(
                                progress = progress,
                                brewId = brewId,
                                success = true,
                                totalSeconds = resolvedBrewDurationSeconds(
                                    result = status.result,
                                    sentAt = status.sentAt,
                                    ackedAt = status.ackedAt,
                                    startedAtMs = progress.startTime,
                                ),
                            )
                            appViewModel.forceRefreshDeviceContext(refreshBeanStatus = false)
                            clearCommandPolling(sessionId)
                            return@launch
                        }

                        "stopped" -> {
                            clearStopConfirmationWatchdog()
                            _showStopDialog.value = false
                            _stopRequestState.value = StopRequestState.Stopped
                            appViewModel.forceRefreshDeviceContext(refreshBeanStatus = false)
                            clearCommandPolling(sessionId)
                            return@launch
                        }

                        "timeout", "failed" -> {
                            clearStopConfirmationWatchdog()
                            _showStopDialog.value = false
                            _brewState.value = BrewState.Stopped(status.errorCode.toBrewFailureMessage())
                            appViewModel.forceRefreshDeviceContext(refreshBeanStatus = false)
                            clearCommandPolling(sessionId)
                            return@launch
                        }
                    }
                }.onFailure {
                    // With a limit of 3, the first failure shows "1/3" and waits 1 000 ms, and the
                    // second shows "2/3" and waits 2 000 ms. The third shows the final failure
                    // text and ends the loop without a delay. retryCommandStatus can start polling
                    // again.
                    consecutiveFailures += 1
                    if (consecutiveFailures >= MAX_STATUS_CHECK_RETRIES) {
                        _statusCheckError.value = uiText(R.string.brew_status_connection_failed)
                        clearCommandPolling(sessionId)
                        return@launch
                    }
                    _statusCheckError.value = uiText(
                        R.string.brew_status_connection_retrying,
                        consecutiveFailures,
                        MAX_STATUS_CHECK_RETRIES,
                    )
                    delay(consecutiveFailures * 1_000L)
                }

                // A failed check has already waited its backoff delay.
                if (result.isSuccess) {
                    delay(300)
                }
            }
        }
    }

    /**
     * Tears the whole session down and removes the persisted keys before returning to Idle. It
     * differs from resetBrew only in also clearing submissionError and in the order of the last
     * two steps.
     */
    fun cancelBrew() {
        cancelCommandPolling()
        clearStopConfirmationWatchdog()
        stopConfirmAvailabilityMonitoring()
        _showStopDialog.value = false
        _submissionError.value = null
        _stopRequestState.value = StopRequestState.Idle
        _statusCheckError.value = null
        resetFeedbackSubmission()
        clearActiveSession()
        _brewState.value = BrewState.Idle
    }

    fun showStopDialog() {
        _showStopDialog.value = true
    }

    fun dismissStopDialog() {
        _showStopDialog.value = false
    }

    /**
     * A stop already in flight, or one awaiting the device, ignores further taps. No stop is sent
     * without a known device id.
     */
    fun stopBrewing(appViewModel: AppViewModel) {
        if (_stopRequestState.value is StopRequestState.Requesting ||
            _stopRequestState.value is StopRequestState.AwaitingDevice
        ) {
            return
        }
        val deviceId = activeDeviceId ?: return
        _showStopDialog.value = false
        _stopRequestState.value = StopRequestState.Requesting
        // The request time is persisted, so recovery can show AwaitingDevice and the watchdog
        // measures its 90 s from here.
        savedStateHandle[KEY_STOP_REQUESTED_AT] = System.currentTimeMillis()
        // The watchdog starts before the network call, so ConfirmationUnavailable still appears
        // after 90 s even if stopDevice never returns.
        startStopConfirmationWatchdog()
        viewModelScope.launch {
            appViewModel.stopDevice(deviceId).onSuccess {
                // The result is dropped if the stop state has already moved on, for example after
                // the watchdog fired or a poll reported "stopped", or if the brew is no longer
                // InProgress.
                if (
                    shouldApplyStopSubmissionResult(
                        stopState = _stopRequestState.value,
                        brewInProgress = _brewState.value is BrewState.InProgress,
                    )
                ) {
                    // Once the device accepts the stop, command polling ends. KEY_STOP_ACCEPTED is
                    // persisted so that recovery shows Accepted without polling again.
                    cancelCommandPolling()
                    clearStopConfirmationWatchdog()
                    _statusCheckError.value = null
                    savedStateHandle[KEY_STOP_ACCEPTED] = true
                    appViewModel.invalidateDeviceReadiness(deviceId)
                    _stopRequestState.value = StopRequestState.Accepted
                    appViewModel.forceRefreshDeviceContext(refreshBeanStatus = false)
                }
            }.onFailure {
                if (
                    shouldApplyStopSubmissionResult(
                        stopState = _stopRequestState.value,
                        brewInProgress = _brewState.value is BrewState.InProgress,
                    )
                ) {
                    // Clearing the watchdog also removes the persisted request time. A failed stop
                    // therefore is not restored as AwaitingDevice, and the user can send the stop
                    // again from the Failed state.
                    clearStopConfirmationWatchdog()
                    _stopRequestState.value = StopRequestState.Failed(
                        it.toBrewOperationMessage(
                            uiText(R.string.brew_stop_operation_fallback),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Works only while InProgress with both ids known. It restarts polling from the progress
     * currently shown, which keeps the last progress event id.
     */
    fun retryCommandStatus(appViewModel: AppViewModel) {
        val progress = (_brewState.value as? BrewState.InProgress)?.progress ?: return
        val msgId = activeMsgId ?: return
        val brewId = activeBrewId ?: return
        startCommandPolling(
            appViewModel = appViewModel,
            msgId = msgId,
            brewId = brewId,
            initialProgress = progress,
        )
    }

    /**
     * Works only from Idle and only when the saved ids and order can be restored. An accepted stop
     * shows Accepted and does not poll. A pending stop shows AwaitingDevice and restarts the
     * watchdog for the time left before polling resumes.
     */
    fun recoverActiveBrew(appViewModel: AppViewModel) {
        if (_brewState.value !is BrewState.Idle) return
        activeMsgId ?: return
        activeBrewId ?: return
        val progress = recoverableProgress() ?: return
        _brewState.value = BrewState.InProgress(progress)
        if (savedStateHandle.get<Boolean>(KEY_STOP_ACCEPTED) == true) {
            _stopRequestState.value = StopRequestState.Accepted
            return
        }
        if (savedStateHandle.get<Long>(KEY_STOP_REQUESTED_AT) != null) {
            _stopRequestState.value = StopRequestState.AwaitingDevice
            startStopConfirmationWatchdog()
        }
        if (isAppInForeground) {
            startCommandPolling(
                appViewModel = appViewModel,
                msgId = activeMsgId ?: return,
                brewId = activeBrewId ?: return,
                initialProgress = progress,
            )
        }
    }

    /**
     * Rebuilds progress from saved state. For example, saved actions ["grind_beans",
     * "brew_espresso"] give two PENDING steps with those titles. No saved actions gives the three
     * estimated steps. A missing start time falls back to now, so duration is then measured from
     * recovery.
     */
    internal fun recoverableProgress(): BrewProgress? {
        val order = restoreActiveOrder() ?: return null
        val planActions: List<String>? = savedStateHandle[KEY_PLAN_ACTIONS]
        val savedPlan = planActions.orEmpty().map(String::toBrewStep).takeIf { it.isNotEmpty() }
        return BrewProgress(
            order = order,
            steps = savedPlan ?: defaultProgressSteps(),
            flavorProfile = restoreFlavorProfile(),
            currentStepIndex = 0,
            isEstimatedPlan = savedPlan == null,
            startTime = savedStateHandle.get<Long>(KEY_STARTED_AT) ?: System.currentTimeMillis(),
        )
    }

    /**
     * Going to the background stops both loops but keeps the session and confirmScreenActive.
     * Coming back resumes command polling if a brew is InProgress, and resumes availability
     * monitoring if the confirm screen is active.
     */
    fun onAppForegroundChanged(
        inForeground: Boolean,
        appViewModel: AppViewModel,
    ) {
        isAppInForeground = inForeground
        if (!inForeground) {
            cancelCommandPolling()
            cancelAvailabilityPolling()
            return
        }
        retryCommandStatus(appViewModel)
        if (confirmScreenActive) {
            startConfirmAvailabilityMonitoring(appViewModel)
        }
    }

    /**
     * Same teardown as cancelBrew, except that submissionError is left unchanged.
     */
    fun resetBrew() {
        cancelCommandPolling()
        clearStopConfirmationWatchdog()
        stopConfirmAvailabilityMonitoring()
        _showStopDialog.value = false
        _brewState.value = BrewState.Idle
        clearActiveSession()
        _stopRequestState.value = StopRequestState.Idle
        _statusCheckError.value = null
        resetFeedbackSubmission()
    }

    /**
     * Submits only from Idle or Failed, so a second tap while Submitting or after Submitted does
     * nothing. The captured session id lets a reset that happens during the call discard the
     * result.
     */
    fun submitFeedback(appViewModel: AppViewModel, brewId: String, feedback: TasteFeedback) {
        val currentState = _feedbackSubmission.value
        if (currentState !is BrewFeedbackSubmissionState.Idle &&
            currentState !is BrewFeedbackSubmissionState.Failed
        ) {
            return
        }
        val sessionId = feedbackSessionId
        _feedbackSubmission.value = BrewFeedbackSubmissionState.Submitting
        feedbackJob = viewModelScope.launch {
            appViewModel.submitBrewFeedback(
                brewId = brewId,
                payload = feedback.toBrewFeedbackPayload(),
            ).onSuccess { result ->
                updateFeedbackSubmission(
                    sessionId = sessionId,
                    state = BrewFeedbackSubmissionState.Submitted(
                        feedback = feedback,
                        message = feedback.toFeedbackMessage(result),
                    ),
                )
            }.onFailure { error ->
                updateFeedbackSubmission(
                    sessionId = sessionId,
                    state = if (error is ApiException && error.errorCode == "feedback_already_recorded") {
                        BrewFeedbackSubmissionState.AlreadyRecorded
                    } else {
                        BrewFeedbackSubmissionState.Failed(
                            message = (error as? ApiException)?.serverMessage
                                ?.takeUnless { it.isTechnicalDeviceMessage() }
                                ?.let(UiText::Dynamic)
                                ?: uiText(R.string.brew_feedback_submit_failed),
                        )
                    },
                )
            }
        }
    }

    fun dismissFeedbackError() {
        if (_feedbackSubmission.value is BrewFeedbackSubmissionState.Failed) {
            _feedbackSubmission.value = BrewFeedbackSubmissionState.Idle
        }
    }

    /**
     * The counter is incremented before the job is cancelled, so even a result already being
     * delivered fails the session check in updateFeedbackSubmission.
     */
    private fun resetFeedbackSubmission() {
        feedbackSessionId += 1L
        feedbackJob?.cancel()
        feedbackJob = null
        _feedbackSubmission.value = BrewFeedbackSubmissionState.Idle
    }

    private fun updateFeedbackSubmission(
        sessionId: Long,
        state: BrewFeedbackSubmissionState,
    ) {
        if (sessionId == feedbackSessionId) {
            _feedbackSubmission.value = state
        }
    }

    /**
     * The counter is incremented first. A loop that is not stopped by cancel still sees a stale id
     * at its next check and exits.
     */
    private fun cancelCommandPolling() {
        pollingSessionId += 1L
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Does nothing unless a stop request time was saved. It waits only for the time left: a
     * request at 10 000 ms checked at 40 000 ms with the 90 000 ms timeout waits 60 000 ms. It
     * changes state only if the stop is still unconfirmed.
     */
    private fun startStopConfirmationWatchdog() {
        stopConfirmationJob?.cancel()
        val requestedAt = savedStateHandle.get<Long>(KEY_STOP_REQUESTED_AT) ?: return
        stopConfirmationJob = viewModelScope.launch {
            delay(
                stopConfirmationDelayMs(
                    requestedAtMs = requestedAt,
                    nowMs = System.currentTimeMillis(),
                    timeoutMs = STOP_CONFIRMATION_TIMEOUT_MS,
                ),
            )
            if (_stopRequestState.value is StopRequestState.AwaitingDevice ||
                _stopRequestState.value is StopRequestState.Requesting
            ) {
                _stopRequestState.value = StopRequestState.ConfirmationUnavailable
            }
            stopConfirmationJob = null
        }
    }

    /**
     * Also removes the persisted request time, so a later recovery does not restore an
     * AwaitingDevice state.
     */
    private fun clearStopConfirmationWatchdog() {
        stopConfirmationJob?.cancel()
        stopConfirmationJob = null
        savedStateHandle.remove<Long>(KEY_STOP_REQUESTED_AT)
    }

    private fun isCurrentPollingSession(sessionId: Long): Boolean =
        sessionId == pollingSessionId

    /**
     * Drops the job reference only if this loop is still current. An older loop finishing late
     * cannot clear the reference to a newer job.
     */
    private fun clearCommandPolling(sessionId: Long) {
        if (isCurrentPollingSession(sessionId)) {
            pollingJob = null
        }
    }

    /**
     * viewModelScope is cancelled on clear as well. Incrementing the session here also stops a
     * loop from writing state on its way out.
     */
    override fun onCleared() {
        cancelCommandPolling()
        stopConfirmationJob?.cancel()
        super.onCleared()
    }

    /**
     * Updates are dropped unless the brew is still InProgress. After a cancel or a switch to
     * Stopped, a late poll result does not bring the progress view back.
     */
    private fun updateVisibleProgress(updated: BrewProgress) {
        val current = _brewState.value
        if (current is BrewState.InProgress) {
            _brewState.value = current.copy(progress = updated)
        }
    }

    private fun markAllDone(progress: BrewProgress) {
        val current = _brewState.value
        if (current is BrewState.InProgress) {
            _brewState.value = current.copy(progress = progress.copy(
                steps = progress.steps.map { it.copy(status = StepStatus.DONE) },
                currentStepIndex = progress.steps.lastIndex,
            ))
        }
    }

    /**
     * Reads the device name and feedback flag from the active session at completion time, not from
     * the progress object.
     */
    private fun complete(
        progress: BrewProgress,
        brewId: String,
        success: Boolean,
        totalSeconds: Int,
    ) {
        _brewState.value = BrewState.Complete(
            BrewResult(
                order = progress.order,
                deviceName = activeDeviceName,
                brewId = brewId,
                success = success,
                totalSeconds = totalSeconds,
                shouldPromptFeedback = activeShouldPromptFeedback,
            )
        )
    }

    /**
     * These steps carry titles only and no action. That is why plans built from them count as
     * estimated and are not matched against server plans.
     */
    private fun defaultProgressSteps(): List<BrewStep> = listOf(
        BrewStep(uiText(R.string.brew_step_preparing)),
        BrewStep(uiText(R.string.brew_step_brewing)),
        BrewStep(uiText(R.string.brew_step_finishing)),
    )

    /**
     * Lists are stored as ArrayList, a type SavedStateHandle can keep. The stop-accepted flag
     * resets to false for the new brew. The stop request time is written only by stopBrewing.
     */
    private fun saveActiveSession(
        order: DrinkOrder,
        startedAt: Long,
        planActions: List<String>,
        flavorProfile: BrewFlavorProfile?,
    ) {
        savedStateHandle[KEY_DEVICE_ID] = activeDeviceId
        savedStateHandle[KEY_DEVICE_NAME] = activeDeviceName
        savedStateHandle[KEY_MSG_ID] = activeMsgId
        savedStateHandle[KEY_BREW_ID] = activeBrewId
        savedStateHandle[KEY_PROMPT_FEEDBACK] = activeShouldPromptFeedback
        savedStateHandle[KEY_DRINK_TYPE] = order.drinkType.name
        savedStateHandle[KEY_COFFEE_AMOUNT] = order.coffeeAmount
        savedStateHandle[KEY_WATER_AMOUNT] = order.waterAmount
        savedStateHandle[KEY_MILK_AMOUNT] = order.milkAmount
        savedStateHandle[KEY_MILK_FOAM] = order.milkFoam?.name
        savedStateHandle[KEY_CONCENTRATION] = order.concentration.name
        savedStateHandle[KEY_TEMPERATURE] = order.temperature.name
        savedStateHandle[KEY_ESTIMATED_SECONDS] = order.estimatedSeconds
        savedStateHandle[KEY_STARTED_AT] = startedAt
        savedStateHandle[KEY_PLAN_ACTIONS] = ArrayList(planActions)
        savedStateHandle[KEY_BEAN_NAME] = flavorProfile?.beanName
        savedStateHandle[KEY_FLAVOR_KEYS] = flavorProfile?.flavorKeys?.let(::ArrayList)
        savedStateHandle[KEY_ORIGIN_KEYS] = flavorProfile?.originKeys?.let(::ArrayList)
        savedStateHandle[KEY_PROCESS_KEYS] = flavorProfile?.processKeys?.let(::ArrayList)
        savedStateHandle[KEY_ROAST_KEY] = flavorProfile?.roastKey
        savedStateHandle[KEY_STOP_ACCEPTED] = false
    }

    /**
     * A missing or blank bean name yields no profile, even if flavour, origin or process keys were
     * saved.
     */
    private fun restoreFlavorProfile(): BrewFlavorProfile? {
        val beanName: String? = savedStateHandle[KEY_BEAN_NAME]
        return beanName?.takeIf { it.isNotBlank() }?.let { name ->
            BrewFlavorProfile(
                beanName = name,
                flavorKeys = savedStateHandle[KEY_FLAVOR_KEYS] ?: emptyList(),
                originKeys = savedStateHandle[KEY_ORIGIN_KEYS] ?: emptyList(),
                processKeys = savedStateHandle[KEY_PROCESS_KEYS] ?: emptyList(),
                roastKey = savedStateHandle[KEY_ROAST_KEY],
            )
        }
    }

    /**
     * An unknown or missing drink type aborts recovery. Other unreadable enum names fall back:
     * foam becomes null, concentration MEDIUM and temperature HOT. Missing amounts become 0 or
     * null.
     */
    private fun restoreActiveOrder(): DrinkOrder? {
        val deviceId = activeDeviceId ?: return null
        val drinkTypeName = savedStateHandle.get<String>(KEY_DRINK_TYPE) ?: return null
        val drinkType = runCatching { DrinkType.valueOf(drinkTypeName) }.getOrNull() ?: return null
        return DrinkOrder(
            deviceId = deviceId,
            drinkType = drinkType,
            coffeeAmount = savedStateHandle[KEY_COFFEE_AMOUNT] ?: 0,
            waterAmount = savedStateHandle[KEY_WATER_AMOUNT],
            milkAmount = savedStateHandle[KEY_MILK_AMOUNT],
            milkFoam = savedStateHandle.get<String>(KEY_MILK_FOAM)
                ?.let { foamName -> runCatching { FoamLevel.valueOf(foamName) }.getOrNull() },
            concentration = savedStateHandle.get<String>(KEY_CONCENTRATION)
                ?.let { concentrationName ->
                    runCatching { Concentration.valueOf(concentrationName) }.getOrNull()
                } ?: Concentration.MEDIUM,
            temperature = savedStateHandle.get<String>(KEY_TEMPERATURE)
                ?.let { temperatureName -> runCatching { Temperature.valueOf(temperatureName) }.getOrNull() }
                ?: Temperature.HOT,
            estimatedSeconds = savedStateHandle[KEY_ESTIMATED_SECONDS] ?: 0,
        )
    }

    /**
     * KEY_STOP_REQUESTED_AT is not in this list. cancelBrew and resetBrew remove it through
     * clearStopConfirmationWatchdog before they call this.
     */
    private fun clearActiveSession() {
        activeDeviceId = null
        activeDeviceName = ""
        activeMsgId = null
        activeBrewId = null
        activeShouldPromptFeedback = true
        listOf(
            KEY_DEVICE_ID,
            KEY_DEVICE_NAME,
            KEY_MSG_ID,
            KEY_BREW_ID,
            KEY_PROMPT_FEEDBACK,
            KEY_DRINK_TYPE,
            KEY_COFFEE_AMOUNT,
            KEY_WATER_AMOUNT,
            KEY_MILK_AMOUNT,
            KEY_MILK_FOAM,
            KEY_CONCENTRATION,
            KEY_TEMPERATURE,
            KEY_ESTIMATED_SECONDS,
            KEY_STARTED_AT,
            KEY_PLAN_ACTIONS,
            KEY_BEAN_NAME,
            KEY_FLAVOR_KEYS,
            KEY_ORIGIN_KEYS,
            KEY_PROCESS_KEYS,
            KEY_ROAST_KEY,
            KEY_STOP_ACCEPTED,
        ).forEach { savedStateHandle.remove<Any>(it) }
    }

    /**
     * Only the device and drink type are known here, so amounts and the estimate are 0. A drink
     * type that toDrinkTypeOrNull cannot map returns null.
     */
    private fun toDisplayOrder(baselineRecipe: BeanBaselineRecipeDto, deviceId: String): DrinkOrder? {
        val drinkType = baselineRecipe.drinkType.toDrinkTypeOrNull() ?: return null
        return DrinkOrder(
            deviceId = deviceId,
            drinkType = drinkType,
            coffeeAmount = 0,
            estimatedSeconds = 0,
        )
    }

    private companion object {
        const val MAX_STATUS_CHECK_RETRIES = 3
        const val AVAILABILITY_POLL_INTERVAL_MS = 3_000L
        const val STOP_CONFIRMATION_TIMEOUT_MS = 90_000L
        const val KEY_DEVICE_ID = "brew.device_id"
        const val KEY_DEVICE_NAME = "brew.device_name"
        const val KEY_MSG_ID = "brew.msg_id"
        const val KEY_BREW_ID = "brew.brew_id"
        const val KEY_PROMPT_FEEDBACK = "brew.prompt_feedback"
        const val KEY_DRINK_TYPE = "brew.drink_type"
        const val KEY_COFFEE_AMOUNT = "brew.coffee_amount"
        const val KEY_WATER_AMOUNT = "brew.water_amount"
        const val KEY_MILK_AMOUNT = "brew.milk_amount"
        const val KEY_MILK_FOAM = "brew.milk_foam"
        const val KEY_CONCENTRATION = "brew.concentration"
        const val KEY_TEMPERATURE = "brew.temperature"
        const val KEY_ESTIMATED_SECONDS = "brew.estimated_seconds"
        const val KEY_STARTED_AT = "brew.started_at"
        const val KEY_STOP_REQUESTED_AT = "brew.stop_requested_at"
        const val KEY_PLAN_ACTIONS = "brew.plan_actions"
        const val KEY_BEAN_NAME = "brew.bean_name"
        const val KEY_FLAVOR_KEYS = "brew.flavor_keys"
        const val KEY_ORIGIN_KEYS = "brew.origin_keys"
        const val KEY_PROCESS_KEYS = "brew.process_keys"
        const val KEY_ROAST_KEY = "brew.roast_key"
        const val KEY_STOP_ACCEPTED = "brew.stop_accepted"
    }
}

/**
 * Returns the time left until the deadline, clamped so an expired deadline fires at once. For
 * example, a request at 1 000 ms checked at 100 000 ms with a 90 000 ms timeout gives -9 000,
 * which becomes 0.
 */
fun stopConfirmationDelayMs(requestedAtMs: Long, nowMs: Long, timeoutMs: Long): Long =
    (requestedAtMs + timeoutMs - nowMs).coerceAtLeast(0L)

/**
 * Holds only while the request is still Requesting and the brew still runs. Any other combination
 * means the result arrived too late to act on.
 */
fun shouldApplyStopSubmissionResult(stopState: StopRequestState, brewInProgress: Boolean): Boolean =
    stopState is StopRequestState.Requesting && brewInProgress

fun StopRequestState.canReturnHomeAfterStop(): Boolean =
    this is StopRequestState.Accepted || this is StopRequestState.Stopped

/**
 * Prefers the reported total, then the time between send and acknowledgement,
 * and finally the elapsed time since the brew started.
 */
fun resolvedBrewDurationSeconds(
    result: JsonElement?,
    sentAt: String?,
    ackedAt: String?,
    startedAtMs: Long,
    nowMs: Long = System.currentTimeMillis(),
): Int {
    // Reads a numeric total_seconds from an object result. Values that are negative, NaN or
    // infinite are ignored, and a non-numeric field counts as absent. A value of 42.9 is truncated
    // to 42.
    val totalSeconds = runCatching {
        result?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get("total_seconds")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asDouble
    }.getOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
    if (totalSeconds != null) {
        return totalSeconds.coerceAtMost(Int.MAX_VALUE.toDouble()).toInt()
    }
    val ackMillis = runCatching {
        // A null or unparsable timestamp throws inside runCatching and falls through. A gap of 45
        // 500 ms gives 45, while a negative gap is ignored.
        Duration.between(Instant.parse(sentAt), Instant.parse(ackedAt)).toMillis()
    }.getOrNull()?.takeIf { it >= 0L }
    if (ackMillis != null) {
        return (ackMillis / 1000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
    // The last resort uses local elapsed time clamped at 0, so a start time in the future gives 0
    // rather than a negative count.
    return ((nowMs - startedAtMs).coerceAtLeast(0L) / 1000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/**
 * Arguments are positional. Flavour notes are capped at 5 keys, and origins and processes at 2
 * each.
 */
fun DeviceBeanDto.toBrewFlavorProfile(): BrewFlavorProfile =
    BrewFlavorProfile(
        displayName,
        beanSnapshot.stringArray("flavor_notes").normalizedKeys(5),
        beanSnapshot.stringArray("origins").normalizedKeys(2),
        beanSnapshot.stringArray("processes").normalizedKeys(2),
        beanSnapshot.stringValue("roast_level"),
    )

/**
 * Trims, drops empty entries and removes case-insensitive duplicates while keeping the first
 * spelling. For example, [" Cocoa", "cocoa ", "", "Berry"] becomes ["Cocoa", "Berry"], before the
 * limit is applied.
 */
private fun List<String>.normalizedKeys(limit: Int): List<String> =
    asSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinctBy { it.lowercase() }
        .take(limit)
        .toList()

/**
 * Numeric and boolean primitives are also returned as their text. An empty string after trimming
 * counts as missing.
 */
private fun JsonObject?.stringValue(key: String): String? =
    this?.get(key)
        ?.takeIf { it.isJsonPrimitive }
        ?.let { element -> runCatching { element.asString.trim() }.getOrNull() }
        ?.takeIf { it.isNotEmpty() }

/**
 * A missing key or a non-array value gives an empty list. Nested objects or arrays inside the
 * array are skipped.
 */
private fun JsonObject?.stringArray(key: String): List<String> {
    val element = this?.get(key) ?: return emptyList()
    if (!element.isJsonArray) return emptyList()
    return element.asJsonArray.mapNotNull { item ->
        if (item.isJsonPrimitive) runCatching { item.asString }.getOrNull() else null
    }
}

/**
 * Merges a status poll into the current progress. A valid server plan replaces the steps only when
 * its action sequence differs, and replacement resets the step index and reported flag. A reported
 * step number is then applied. If no progress arrived but a plan did, the last reported step is
 * applied again to the possibly new plan.
 */
fun reconcileCommandProgress(current: BrewProgress, status: CommandStatusDto): BrewProgress {
    val planSteps = status.plan?.steps.orEmpty().toBrewSteps()
    val reconciled = if (planSteps != null) {
        // Comparing actions keeps the step statuses when the server repeats the same plan, so the
        // view does not reset on every poll.
        if (current.steps.map { it.action } == planSteps.map { it.action }) {
            current.copy(isCompleted = false)
        } else {
            current.copy(
                steps = planSteps,
                currentStepIndex = 0,
                hasReportedProgress = false,
                isCompleted = false,
            )
        }
    } else {
        current
    }
    val progress = status.progress
    if (progress == null) {
        // Re-apply the last reported step to a plan that was just replaced.
        if (current.hasReportedProgress && planSteps != null) {
            // Example: the current steps are [grind_beans, brew_espresso] with step 2 reported.
            // The new plan [grind_beans, brew_espresso, dispense_hot_milk] replaces them, and step
            // 2 with action brew_espresso matches, so step 1 becomes DONE and step 2 ACTIVE. If
            // the action at that position differed, the replaced plan would stay all PENDING.
            return applyReportedProgress(
                reconciled,
                current.currentStepIndex + 1,
                current.steps.getOrNull(current.currentStepIndex)?.action,
                current.progressEventId,
            )
        }
    } else {
        val step = progress.step
        if (step != null) {
            return applyReportedProgress(reconciled, step, progress.action, progress.eventId)
        }
    }
    return reconciled
}

/**
 * stepNumber is 1-based. An out-of-range step, a blank action, an action mismatch or a backwards
 * move leaves the progress unchanged. Reporting the same index again is not treated as backwards,
 * so repeated events give the same result.
 */
private fun applyReportedProgress(
    current: BrewProgress,
    stepNumber: Int,
    action: String?,
    progressEventId: String?,
): BrewProgress {
    val index = stepNumber - 1
    val step = current.steps.getOrNull(index) ?: return current
    if (action.isNullOrBlank()) return current
    // Ignore mismatched actions and progress that moves backwards.
    if (step.action != action || (current.hasReportedProgress && index < current.currentStepIndex)) {
        return current
    }
    val steps = current.steps.mapIndexed { i, brewStep ->
        when {
            i < index -> brewStep.copy(status = StepStatus.DONE)
            i == index -> brewStep.copy(status = StepStatus.ACTIVE)
            else -> brewStep.copy(status = StepStatus.PENDING)
        }
    }
    return current.copy(
        steps = steps,
        currentStepIndex = index,
        hasReportedProgress = true,
        progressEventId = progressEventId ?: current.progressEventId,
        isCompleted = false,
    )
}

/** Returns null unless steps are numbered consecutively from 1 and all have an action. */
fun List<BrewPlanStepDto>.toBrewSteps(): List<BrewStep>? {
    // An empty plan counts as no plan, so the caller keeps its own steps.
    if (isEmpty()) return null
    val actions = mapIndexed { index, dto ->
        val action = dto.action?.trim().orEmpty()
        // The return inside the inline mapIndexed lambda exits toBrewSteps itself. For example,
        // steps numbered 1 and 3 make the whole list null rather than a partial list.
        if (dto.step != index + 1 || action.isEmpty()) return null
        action
    }
    return actions.map { it.toBrewStep() }
}

/**
 * An unknown action gets the generic title but keeps its raw action string. Plan comparison and
 * progress matching therefore still work for it.
 */
fun String.toBrewStep(): BrewStep {
    val title = when (this) {
        "brew_espresso" -> R.string.brew_step_brew_espresso
        "brew_drip_coffee" -> R.string.brew_step_drip_coffee
        "dispense_hot_milk" -> R.string.brew_step_dispense_hot_milk
        "dispense_hot_water" -> R.string.brew_step_dispense_hot_water
        "make_milk_foam" -> R.string.brew_step_make_milk_foam
        "brew_cold_brew" -> R.string.brew_step_cold_brew
        "eject_grounds" -> R.string.brew_step_eject_grounds
        "grind_beans" -> R.string.brew_step_grind_beans
        else -> R.string.brew_step_unknown
    }
    return BrewStep(
        uiText(title),
        uiText(R.string.brew_step_active_description),
        this,
        StepStatus.PENDING,
    )
}

/**
 * Classifies a failure by substring over the lowercased error code and message together, and the
 * first match wins. Only the grounds-bin, busy or initialising, and offline groups are
 * DEVICE_UNAVAILABLE, which makes startBrewing resume monitoring instead of showing an error. The
 * non-ASCII literals are matched as they stand.
 */
fun Throwable.toBrewSubmissionError(): BrewSubmissionError {
    val code = (this as? ApiException)?.errorCode.orEmpty()
    val rawText = "$code ${message.orEmpty()}".lowercase()
    if ("grounds_bin_not_present" in rawText || "渣盒未放好" in rawText) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.DEVICE_UNAVAILABLE,
            uiText(R.string.brew_error_grounds_title),
            uiText(R.string.brew_error_grounds_message),
        )
    }
    // The bare "busy" entry also matches any code or message containing it. That is why this group
    // is tested before the offline and permission checks.
    if (listOf(
            "device_busy",
            "machine_busy",
            "device_not_idle",
            "device_not_ready",
            "conflict_in_progress",
            "busy",
            "初始化",
            "菜单设置",
        ).any { it in rawText }
    ) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.DEVICE_UNAVAILABLE,
            uiText(R.string.brew_error_preparing_title),
            uiText(R.string.brew_error_preparing_message),
        )
    }
    if ("device_offline" in rawText || "离线" in rawText) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.DEVICE_UNAVAILABLE,
            uiText(R.string.brew_error_offline_title),
            uiText(R.string.brew_error_offline_message),
        )
    }
    if ("device_not_bound" in rawText || "forbidden" in rawText) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.GENERAL,
            uiText(R.string.brew_error_permission_title),
            uiText(R.string.brew_error_permission_message),
        )
    }
    if ("mqtt_publish_failed" in rawText) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.GENERAL,
            uiText(R.string.brew_error_delivery_title),
            uiText(R.string.brew_error_delivery_message),
        )
    }
    if ("rate_limited" in rawText) {
        return BrewSubmissionError(
            BrewSubmissionErrorKind.GENERAL,
            uiText(R.string.brew_error_rate_title),
            uiText(R.string.brew_error_rate_message),
        )
    }
    // The last resort shows the raw message only when isTechnicalDeviceMessage rejects it as a
    // technical string; otherwise it shows the generic start text.
    return BrewSubmissionError(
        BrewSubmissionErrorKind.GENERAL,
        uiText(R.string.brew_error_start_title),
        message.orEmpty()
            .takeUnless(String::isTechnicalDeviceMessage)
            ?.let(UiText::Dynamic)
            ?: uiText(R.string.brew_error_start_message),
    )
}

/**
 * Checks in a fixed order: offline, stale, an unsupported brew method, then blocking reasons
 * relevant to the drink, then the working state. It always returns Blocked and never Ready,
 * because monitorDeviceAvailability calls it only after canBrew has failed. That is also why IDLE
 * maps to the preparing message.
 */
fun DeviceRuntimeState.toAvailabilityState(drinkType: DrinkType? = null): BrewAvailabilityState.Blocked {
    if (!online) {
        return BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_error_offline_title),
            message = uiText(R.string.brew_error_offline_message),
            disabledActionLabel = uiText(R.string.brew_wait_online),
        )
    }
    if (stale) {
        return BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_updating_title),
            message = uiText(R.string.brew_updating_message),
            disabledActionLabel = uiText(R.string.brew_updating_action),
        )
    }
    unsupportedMethodAvailability(drinkType, capabilities)?.let { return it }
    blockingReasons.relevantTo(drinkType).toAvailabilityState()?.let { return it }
    return when (working) {
        WorkingState.BREWING -> BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_busy_title),
            message = brewingAvailabilityMessage(currentDrink, remainingSeconds),
            disabledActionLabel = uiText(R.string.brew_wait_current),
        )
        WorkingState.HEATING -> BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_heating_title),
            message = uiText(R.string.brew_heating_message),
            disabledActionLabel = uiText(R.string.brew_wait_ready),
        )
        WorkingState.CLEANING -> BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_cleaning_title),
            message = uiText(R.string.brew_cleaning_message),
            disabledActionLabel = uiText(R.string.brew_wait_cleaning),
        )
        WorkingState.IDLE, WorkingState.PREPARING -> BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_error_preparing_title),
            message = uiText(R.string.brew_preparing_message),
            disabledActionLabel = uiText(R.string.brew_wait_ready),
        )
    }
}

/**
 * Polls until Ready, until a terminal Blocked state, until cancellation, or until shouldContinue
 * turns false. For example, fail, Blocked(heating), fail reports failure counts 1 and then 1
 * again, because a successful read resets the count. There is no delay after the loop exits.
 */
suspend fun monitorDeviceAvailability(
    drinkType: DrinkType? = null,
    intervalMs: Long,
    shouldContinue: () -> Boolean,
    query: suspend () -> Result<DeviceRuntimeState>,
    onAvailability: (BrewAvailabilityState) -> Unit,
    onFailure: (failureCount: Int) -> Unit,
) {
    var failureCount = 0
    while (coroutineContext.isActive && shouldContinue()) {
        val state = query().getOrNull()
        if (state != null) {
            if (state.canBrew(drinkType)) {
                onAvailability(BrewAvailabilityState.Ready)
                return
            } else {
                val availability = state.toAvailabilityState(drinkType)
                onAvailability(availability)
                // A terminal state such as an unsupported method ends monitoring. Polling further
                // would not change the answer.
                if (availability.isTerminal) return
                failureCount = 0
            }
        } else {
            failureCount += 1
            onFailure(failureCount)
        }
        // Both conditions are rechecked before sleeping, so a screen closed during the query stops
        // without waiting another interval.
        if (coroutineContext.isActive && shouldContinue()) delay(intervalMs)
    }
}

/**
 * Only cold brew and drip coffee are checked. Missing capabilities count as unsupported for those
 * two drinks, and other drinks are never blocked here.
 */
private fun unsupportedMethodAvailability(
    drinkType: DrinkType?,
    capabilities: DeviceCapabilities?,
): BrewAvailabilityState.Blocked? {
    if (drinkType == DrinkType.COLD_BREW && capabilities?.coldBrewMethod == null) {
        return unsupportedMethodAvailability(
            title = R.string.brew_cold_brew_unsupported_title,
            message = R.string.brew_cold_brew_unsupported_message,
        )
    }
    if (drinkType == DrinkType.DRIP_COFFEE && capabilities?.dripCoffeeMethod == null) {
        return unsupportedMethodAvailability(
            title = R.string.brew_drip_unsupported_title,
            message = R.string.brew_drip_unsupported_message,
        )
    }
    return null
}

private fun unsupportedMethodAvailability(title: Int, message: Int) = BrewAvailabilityState.Blocked(
    title = uiText(title),
    message = uiText(message),
    disabledActionLabel = uiText(R.string.brew_method_unsupported_action),
    // The machine cannot brew this method at all, so polling stops: another recipe is the way on.
    isTerminal = true,
)

/**
 * Each reason has its own title, message and disabled-action text. GROUNDS_BIN_NOT_PRESENT reuses
 * the submission error title, and CLEANING reuses the wait-for-cleaning action.
 */
private fun DeviceBlockingReason.toAvailabilityState(): BrewAvailabilityState.Blocked =
    when (this) {
        DeviceBlockingReason.WATER -> blocked(
            R.string.brew_block_water_title,
            R.string.brew_block_water_message,
            R.string.brew_block_water_action,
        )
        DeviceBlockingReason.BEANS -> blocked(
            R.string.brew_block_beans_title,
            R.string.brew_block_beans_message,
            R.string.brew_block_beans_action,
        )
        DeviceBlockingReason.MILK -> blocked(
            R.string.brew_block_milk_title,
            R.string.brew_block_milk_message,
            R.string.brew_block_milk_action,
        )
        DeviceBlockingReason.WASTE_BIN -> blocked(
            R.string.brew_block_waste_title,
            R.string.brew_block_waste_message,
            R.string.brew_block_waste_action,
        )
        DeviceBlockingReason.GROUNDS_BIN_NOT_PRESENT -> blocked(
            R.string.brew_error_grounds_title,
            R.string.brew_block_grounds_message,
            R.string.brew_block_grounds_action,
        )
        DeviceBlockingReason.WASTE_WATER -> blocked(
            R.string.brew_block_waste_water_title,
            R.string.brew_block_waste_water_message,
            R.string.brew_block_waste_water_action,
        )
        DeviceBlockingReason.CLEANING -> blocked(
            R.string.brew_block_clean_title,
            R.string.brew_block_clean_message,
            R.string.brew_wait_cleaning,
        )
        DeviceBlockingReason.MAINTENANCE -> blocked(
            R.string.brew_block_maintenance_title,
            R.string.brew_block_maintenance_message,
            R.string.brew_block_maintenance_action,
        )
    }

private fun blocked(title: Int, message: Int, action: Int) = BrewAvailabilityState.Blocked(
    title = uiText(title),
    message = uiText(message),
    disabledActionLabel = uiText(action),
)

/**
 * A single reason gets its specific texts. Two or more collapse into one generic "multiple" state,
 * and an empty list yields null so the working-state check runs next.
 */
private fun List<DeviceBlockingReason>.toAvailabilityState(): BrewAvailabilityState.Blocked? =
    when {
        isEmpty() -> null
        size == 1 -> first().toAvailabilityState()
        else -> BrewAvailabilityState.Blocked(
            title = uiText(R.string.brew_block_multiple_title),
            message = uiText(R.string.brew_block_multiple_message),
            disabledActionLabel = uiText(R.string.brew_block_multiple_action),
        )
    }

/**
 * A blank drink name and a non-positive time are treated as unknown. For example, ("Latte", 0)
 * uses the drink-only text and (null, 30) the time-only text.
 */
private fun brewingAvailabilityMessage(currentDrink: String?, remainingSeconds: Int?): UiText {
    val drink = currentDrink?.takeIf { it.isNotBlank() }
    val seconds = remainingSeconds?.takeIf { it > 0 }
    return when {
        drink != null && seconds != null -> uiText(R.string.brew_busy_with_drink_time, drink, seconds)
        drink != null -> uiText(R.string.brew_busy_with_drink, drink)
        seconds != null -> uiText(R.string.brew_busy_with_time, seconds)
        else -> uiText(R.string.brew_busy_message)
    }
}

/**
 * Shows the raw message unless it looks technical, then falls back to the generic
 * recipe-preparation text.
 */
fun Throwable.toBrewPreparationMessage(): UiText =
    message.orEmpty().takeUnless(String::isTechnicalDeviceMessage)?.let { UiText.Dynamic(it) }
        ?: uiText(R.string.brew_prepare_recipe_failed)

/**
 * Works the same way but with a fallback chosen by the caller, such as the stop-operation text
 * used by stopBrewing.
 */
internal fun Throwable.toBrewOperationMessage(fallback: UiText): UiText =
    message.orEmpty().takeUnless(String::isTechnicalDeviceMessage)?.let { UiText.Dynamic(it) } ?: fallback

/**
 * Matching ignores case. Null and unknown codes share the not-ready text with "device_not_ready".
 */
fun String?.toBrewFailureMessage(): UiText =
    when (this?.lowercase()) {
        "timeout", "command_timeout" -> uiText(R.string.brew_failure_timeout)
        "device_offline" -> uiText(R.string.brew_failure_offline)
        "device_not_ready" -> uiText(R.string.brew_failure_not_ready)
        "mqtt_publish_failed" -> uiText(R.string.brew_failure_delivery)
        else -> uiText(R.string.brew_failure_not_ready)
    }

/**
 * The (?i) flag applies to the whole pattern, so any underscore-joined word in either case also
 * counts as technical. For example, "Device busy", "HTTP 500", "" and "bean_missing" are
 * technical, while "Please refill the water" is not.
 */
internal fun String.isTechnicalDeviceMessage(): Boolean =
    isBlank() ||
        contains(Regex("(?i)\\b(busy|exception|undefined|null)\\b|HTTP\\s*\\d+|[a-z]+_[a-z]+"))

/**
 * GOOD always gives the same noted text, whatever tuning status the server returned.
 */
internal fun TasteFeedback.toFeedbackMessage(tuningStatus: String?): UiText =
    when (this) {
        TasteFeedback.GOOD -> uiText(R.string.brew_feedback_noted)
        else -> tuningStatus.toAdjustmentFeedbackMessage()
    }

/**
 * Every "recorded_" status without an adjustment shares one text. A null or unrecognised status
 * falls back to the full noted text.
 */
private fun String?.toAdjustmentFeedbackMessage(): UiText = when (this) {
    "applied" -> uiText(R.string.brew_feedback_adjusted)
    "recorded_at_adjustment_limit" -> uiText(R.string.brew_feedback_limit)
    "recorded_capability_unsupported",
    "recorded_no_adjustable_parameter",
    "recorded_no_recipe_context",
    "recorded_stale_version",
    -> uiText(R.string.brew_feedback_no_adjustment)
    else -> uiText(R.string.brew_feedback_noted_full)
}
