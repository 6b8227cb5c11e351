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

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the brew flow from confirmation to completion. The active session is mirrored into
 * savedStateHandle, so recoverActiveBrew can rebuild an in-progress brew when the ViewModel is
 * created again with the same handle.
 */
class BrewViewModel(
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    private val _brewState = MutableStateFlow<BrewState>(BrewState.Idle)
    val brewState: StateFlow<BrewState> = _brewState.asStateFlow()

    private val _showStopDialog = MutableStateFlow(false)
    val showStopDialog: StateFlow<Boolean> = _showStopDialog.asStateFlow()

    private val _submissionError = MutableStateFlow<BrewSubmissionError?>(null)
    val submissionError: StateFlow<BrewSubmissionError?> = _submissionError.asStateFlow()

    private val _availabilityState = MutableStateFlow<BrewAvailabilityState>(BrewAvailabilityState.Checking)
    val availabilityState: StateFlow<BrewAvailabilityState> = _availabilityState.asStateFlow()

    private val _stopRequestState = MutableStateFlow<StopRequestState>(StopRequestState.Idle)
    val stopRequestState: StateFlow<StopRequestState> = _stopRequestState.asStateFlow()

    private val _statusCheckError = MutableStateFlow<UiText?>(null)
    val statusCheckError: StateFlow<UiText?> = _statusCheckError.asStateFlow()

    private val _feedbackSubmission = MutableStateFlow<BrewFeedbackSubmissionState>(BrewFeedbackSubmissionState.Idle)
    val feedbackSubmission: StateFlow<BrewFeedbackSubmissionState> = _feedbackSubmission.asStateFlow()

    /**
     * These start from whatever saveActiveSession last wrote. If nothing was saved, they are null,
     * empty, or true for the feedback prompt.
     */
    private var activeDeviceId: String? = savedStateHandle[KEY_DEVICE_ID]
    private var activeDeviceName: String = savedStateHandle.get<String>(KEY_DEVICE_NAME).orEmpty()
    private var activeMsgId: String? = savedStateHandle[KEY_MSG_ID]
    private var activeBrewId: String? = savedStateHandle[KEY_BREW_ID]
    private var activeShouldPromptFeedback: Boolean = savedStateHandle[KEY_PROMPT_FEEDBACK] ?: true
    private var pollingJob: Job? = null
    /**
     * Every call to cancelCommandPolling increments this. A polling loop captures the value at
     * launch and stops writing state once the value has moved on.
     */
    private var pollingSessionId: Long = 0L
    private var availabilityPollingJob: Job? = null
    private var feedbackJob: Job? = null
    /**
     * This works like pollingSessionId for feedback. resetFeedbackSubmission increments it so a
     * late result from an older submission is dropped.
     */
    private var feedbackSessionId: Long = 0L
    private var stopConfirmationJob: Job? = null
    /**
     * This stays true while the app is in the background, so that onAppForegroundChanged can
     * restart availability monitoring when the app returns.
     */
    private var confirmScreenActive: Boolean = false
    private var isAppInForeground: Boolean = true

    fun activeBrewDeviceName(): String = activeDeviceName

    fun showConfirm(
        device: Device,
        recipe: BeanBaselineRecipeDto,
        bean: DeviceBeanDto? = null,
    ): Boolean {
        // toDisplayOrder returns null when the recipe's drink type is not recognised. Any previous
        // confirmation is then cleared and the unsupported error is shown instead.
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
        // Each new confirmation starts with fresh availability, stop, status and feedback state,
        // so nothing carries over from an earlier brew.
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
        // Brewing can only start from a Confirm state whose availability check has reached Ready.
        // Any other call does nothing.
        val confirmState = _brewState.value as? BrewState.Confirm ?: return
        if (_availabilityState.value !is BrewAvailabilityState.Ready) return
        val order = confirmState.order
        val baselineRecipe = confirmState.baselineRecipe ?: run {
            _submissionError.value = BrewSubmissionError(
                kind = BrewSubmissionErrorKind.GENERAL,
                title = uiText(R.string.brew_prepare_failed_title),
                message = uiText(R.string.brew_error_no_current_recipe),
            )
            return
        }
        // This is built before the request is sent. Its default steps serve as the fallback when
        // the accepted response carries no usable steps.
        val initialProgress = BrewProgress(
            order = order,
            steps = defaultProgressSteps().map { it.copy(status = StepStatus.PENDING) },
            flavorProfile = confirmState.flavorProfile,
            currentIndex = 0,
        )
        _submissionError.value = null
        cancelAvailabilityPolling()
        _brewState.value = BrewState.Submitting(order)
        viewModelScope.launch {
            appViewModel.startBrew(
                deviceId = order.deviceId,
                request = BrewRequest(beanRecipeId = baselineRecipe.id),
            ).onSuccess { accepted ->
                val backendSteps = accepted.steps.toBrewSteps()
                val brewingProgress = initialProgress.copy(
                    steps = backendSteps ?: initialProgress.steps,
                    currentIndex = 0,
                    isPaused = false,
                    isEstimatedPlan = backendSteps == null,
                )
                // The active ids must be set before saveActiveSession, because that function reads
                // these fields rather than taking them as parameters.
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
                _brewState.value = BrewState.InProgress(brewingProgress)
                onAccepted()
                // When the app is in the background, polling is not started here.
                // onAppForegroundChanged starts it later through retryCommandStatus.
                if (isAppInForeground) {
                    startCommandPolling(
                        appViewModel = appViewModel,
                        msgId = accepted.msgId,
                        brewId = accepted.brewId,
                        initialProgress = brewingProgress,
                    )
                }
            }.onFailure {
                val submissionError = it.toBrewSubmissionError()
                // On failure the Confirm state is restored so the user can try again. Availability
                // polling was cancelled before submitting, so DEVICE_UNAVAILABLE restarts it
                // instead of showing an error.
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

    fun startConfirmAvailabilityMonitoring(appViewModel: AppViewModel) {
        val confirmState = _brewState.value as? BrewState.Confirm ?: return
        // The flag is set before the foreground check. This way a call made while the app is in
        // the background is still honoured when the app comes back.
        confirmScreenActive = true
        if (!isAppInForeground) return
        cancelAvailabilityPolling()
        _availabilityState.value = BrewAvailabilityState.Checking
        availabilityPollingJob = viewModelScope.launch {
            monitorDeviceAvailability(
                drinkType = confirmState.order.drinkType,
                intervalMs = AVAILABILITY_POLL_INTERVAL_MS,
                shouldContinue = { confirmScreenActive && isAppInForeground },
                refresh = { appViewModel.refreshDeviceRuntimeState(confirmState.order.deviceId) },
                publish = { state ->
                    _availabilityState.value = state
                    if (state is BrewAvailabilityState.Ready) {
                        // Once the device is Ready the job is only forgotten. A later
                        // cancelAvailabilityPolling therefore no longer cancels it.
                        cancelAvailabilityPollingFromCurrentJob()
                    }
                },
                publishError = { attempt ->
                    _availabilityState.value = BrewAvailabilityState.Blocked(
                        title = uiText(R.string.brew_availability_check_failed_title),
                        message = if (attempt == 1) {
                            // The first failed check says it is retrying. Every later failure
                            // switches to the waiting message.
                            uiText(R.string.brew_availability_check_retrying)
                        } else {
                            uiText(R.string.brew_availability_check_waiting)
                        },
                        actionLabel = uiText(R.string.brew_checking_status),
                    )
                },
            )
        }
    }

    fun stopConfirmAvailabilityMonitoring() {
        confirmScreenActive = false
        cancelAvailabilityPolling()
    }

    private fun cancelAvailabilityPolling() {
        availabilityPollingJob?.cancel()
        availabilityPollingJob = null
    }

    // Called from inside the polling job itself, so the job is only forgotten, not cancelled.
    private fun cancelAvailabilityPollingFromCurrentJob() {
        availabilityPollingJob = null
    }

    private fun startCommandPolling(
        appViewModel: AppViewModel,
        msgId: String,
        brewId: String,
        initialProgress: BrewProgress,
    ) {
        cancelCommandPolling()
        _statusCheckError.value = null
        // cancelCommandPolling has just incremented the session id, so the value captured here
        // belongs to this loop alone.
        val sessionId = pollingSessionId
        pollingJob = viewModelScope.launch {
            var consecutiveFailures = 0
            var progress = initialProgress
            // Polling ends silently once a newer session has replaced this one.
            while (isCurrentPollingSession(sessionId)) {
                val result = appViewModel.pollCommand(
                    msgId,
                    3000,
                    progress.progressEventId ?: "0",
                )
                // The poll suspends, and the session may be replaced during that time. A stale
                // loop exits here before it touches any state.
                if (!isCurrentPollingSession(sessionId)) return@launch

                result.onSuccess { status ->
                    consecutiveFailures = 0
                    _statusCheckError.value = null
                    progress = progress.reconcileCommandProgress(status)
                    // Only a plan supplied by the backend is persisted. recoverableProgress treats
                    // any saved non-empty plan as real, so persisting an estimated plan would make
                    // recovery treat it as real.
                    if (!progress.isEstimatedPlan) {
                        savedStateHandle[KEY_PLAN_ACTIONS] = ArrayList(progress.steps.mapNotNull { it.action })
                    }
                    updateVisibleProgress(progress)
                    // Status is matched case-insensitively. Any status not listed below keeps the
                    // loop polling.
                    when (status.status.orEmpty().lowercase()) {
                        "completed" -> {
                            clearStopConfirmationWatchdog()
                            _showStopDialog.value = false
                            // All steps are marked done first. complete then replaces the
                            // InProgress state with Complete.
                            markAllDone(progress)
                            complete(
                                progress = progress,
                                brewId = brewId,
                                success = true,
                                totalSeconds = status.result.resolvedBrewDurationSeconds(
                                    sentAt = status.sentAt,
                                    ackedAt = status.ackedAt,
                                    fallbackStartedAt = progress.startTime,
                                ),
                            )
                            appViewModel.forceRefreshDeviceContext(refreshBeanStatus = false)
                            clearCommandPolling(sessionId)
                            return@launch
                        }

                        "stopped" -> {
                            clearStopConfirmationWatchdog()
                            _showStopDialog.value = false
                            // A stopped command leaves brewState as InProgress. Only the stop
                            // request state reports the outcome.
                            _stopRequestState.value = StopRequestState.Stopped
                            appViewModel.forceRefreshDeviceContext(refreshBeanStatus = false)
                            clearCommandPolling(sessionId)
                            return@launch
                        }

                        "timeout", "failed" -> {
                            clearStopConfirmationWatchdog()
                            _showStopDialog.value = false
                            // Both timeout and failed end the brew with a failure message built
                            // from the error code.
                            _brewState.value = BrewState.Stopped(status.errorCode.toBrewFailureMessage())
                            appViewModel.forceRefreshDeviceContext(refreshBeanStatus = false)
                            clearCommandPolling(sessionId)
                            return@launch
                        }
                    }
                }.onFailure {
                    // The backoff grows linearly, and a success resets the counter. With
                    // MAX_STATUS_CHECK_RETRIES = 3, the loop waits 1 s after the first failure and
                    // 2 s after the second, then gives up on the third.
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
                    // After a successful check, the loop waits 300 ms before the next poll.
                    delay(300)
                }
            }
        }
    }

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

    fun stopBrewing(appViewModel: AppViewModel) {
        // A stop request that is already in flight, or already waiting for the device, ignores
        // further taps.
        if (_stopRequestState.value is StopRequestState.Requesting ||
            _stopRequestState.value is StopRequestState.AwaitingDevice
        ) {
            return
        }
        val deviceId = activeDeviceId ?: return
        _showStopDialog.value = false
        _stopRequestState.value = StopRequestState.Requesting
        viewModelScope.launch {
            appViewModel.stopDevice(deviceId).onSuccess {
                // The outcome is applied only if shouldApplyStopSubmissionResult accepts the
                // current stop state and whether a brew is still in progress. Otherwise a late
                // response is discarded.
                if (
                    shouldApplyStopSubmissionResult(
                        stopRequestState = _stopRequestState.value,
                        hasActiveBrew = _brewState.value is BrewState.InProgress,
                    )
                ) {
                    cancelCommandPolling()
                    clearStopConfirmationWatchdog()
                    _statusCheckError.value = null
                    // This flag is persisted so that recovery shows Accepted without starting
                    // command polling again.
                    savedStateHandle[KEY_STOP_ACCEPTED] = true
                    appViewModel.invalidateDeviceReadiness(deviceId)
                    _stopRequestState.value = StopRequestState.Accepted
                    appViewModel.forceRefreshDeviceContext(refreshBeanStatus = false)
                }
            }.onFailure {
                if (
                    shouldApplyStopSubmissionResult(
                        stopRequestState = _stopRequestState.value,
                        hasActiveBrew = _brewState.value is BrewState.InProgress,
                    )
                ) {
                    _stopRequestState.value = StopRequestState.Failed(
                        it.toBrewOperationMessage(
                            uiText(R.string.brew_stop_operation_fallback),
                        ),
                    )
                }
            }
        }
    }

    fun retryCommandStatus(appViewModel: AppViewModel) {
        // This does nothing unless a brew is in progress and both ids are known. It is also called
        // on every return to the foreground.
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

    fun recoverActiveBrew(appViewModel: AppViewModel) {
        // Recovery only runs from Idle, so it never overwrites a flow that is already live.
        if (_brewState.value !is BrewState.Idle) return
        activeMsgId ?: return
        activeBrewId ?: return
        val progress = recoverableProgress() ?: return
        _brewState.value = BrewState.InProgress(progress)
        // Once a stop has been accepted, recovery shows that state and does not poll again.
        if (savedStateHandle.get<Boolean>(KEY_STOP_ACCEPTED) == true) {
            _stopRequestState.value = StopRequestState.Accepted
            return
        }
        // If a stop was requested but never confirmed, the watchdog is re-armed and polling still
        // resumes below.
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

    internal fun recoverableProgress(): BrewProgress? {
        val order = restoreActiveOrder() ?: return null
        val planActions: List<String>? = savedStateHandle[KEY_PLAN_ACTIONS]
        // An empty saved plan is treated the same as no plan. In both cases the default steps are
        // used and the plan is marked as estimated.
        val savedPlan = planActions.orEmpty().map(::toBrewStep).takeIf { it.isNotEmpty() }
        return BrewProgress(
            order = order,
            steps = savedPlan ?: defaultProgressSteps(),
            flavorProfile = restoreFlavorProfile(),
            currentIndex = 0,
            isEstimatedPlan = savedPlan == null,
            startTime = savedStateHandle.get<Long>(KEY_STARTED_AT) ?: System.currentTimeMillis(),
        )
    }

    fun onAppForegroundChanged(
        inForeground: Boolean,
        appViewModel: AppViewModel,
    ) {
        isAppInForeground = inForeground
        // Going to the background stops both pollers. confirmScreenActive is kept so that
        // monitoring can resume later.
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

    fun submitFeedback(appViewModel: AppViewModel, brewId: String, feedback: TasteFeedback) {
        val currentState = _feedbackSubmission.value
        // Submission is only allowed from Idle or Failed. Taps while a submission is running or
        // after it succeeded are ignored.
        if (currentState !is BrewFeedbackSubmissionState.Idle &&
            currentState !is BrewFeedbackSubmissionState.Failed
        ) {
            return
        }
        // The session is captured so that a reset during the request discards its result.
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
                        // If the server reports that feedback was already recorded, this is shown
                        // as its own state rather than as a failure.
                        BrewFeedbackSubmissionState.AlreadyRecorded
                    } else {
                        // The server's message is shown unless isTechnicalDeviceMessage flags it.
                        // Otherwise a generic failure text is used.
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

    private fun resetFeedbackSubmission() {
        // The id is incremented before the job is cancelled, so a result that is already being
        // delivered is still dropped.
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

    private fun cancelCommandPolling() {
        // The id is incremented first, so a loop that is suspended in pollCommand sees the new id
        // when it resumes.
        pollingSessionId += 1L
        pollingJob?.cancel()
        pollingJob = null
    }

    private fun startStopConfirmationWatchdog() {
        stopConfirmationJob?.cancel()
        val requestedAt = savedStateHandle.get<Long>(KEY_STOP_REQUESTED_AT) ?: return
        stopConfirmationJob = viewModelScope.launch {
            // The wait is computed from the persisted request time and the current time, not as a
            // fixed 90 s from now.
            delay(
                stopConfirmationDelayMs(
                    requestedAtMillis = requestedAt,
                    nowMillis = System.currentTimeMillis(),
                    timeoutMs = STOP_CONFIRMATION_TIMEOUT_MS,
                ),
            )
            // The state only changes to ConfirmationUnavailable if it is still waiting. Accepted,
            // Stopped or Failed are left untouched.
            if (_stopRequestState.value is StopRequestState.AwaitingDevice ||
                _stopRequestState.value is StopRequestState.Requesting
            ) {
                _stopRequestState.value = StopRequestState.ConfirmationUnavailable
            }
            stopConfirmationJob = null
        }
    }

    private fun clearStopConfirmationWatchdog() {
        stopConfirmationJob?.cancel()
        stopConfirmationJob = null
        // Removing the request time keeps recovery from re-arming the watchdog. clearActiveSession
        // does not remove this key.
        savedStateHandle.remove<Long>(KEY_STOP_REQUESTED_AT)
    }

    private fun isCurrentPollingSession(sessionId: Long): Boolean =
        sessionId == pollingSessionId

    private fun clearCommandPolling(sessionId: Long) {
        if (isCurrentPollingSession(sessionId)) {
            pollingJob = null
        }
    }

    override fun onCleared() {
        cancelCommandPolling()
        stopConfirmationJob?.cancel()
        super.onCleared()
    }

    /**
     * The update only applies while the brew is still InProgress. A cancel or reset made during a
     * poll is therefore not overwritten.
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
                currentIndex = progress.steps.lastIndex,
            ))
        }
    }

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

    private fun defaultProgressSteps(): List<BrewStep> = listOf(
        BrewStep(uiText(R.string.brew_step_preparing)),
        BrewStep(uiText(R.string.brew_step_brewing)),
        BrewStep(uiText(R.string.brew_step_finishing)),
    )

    /**
     * KEY_STOP_ACCEPTED is reset to false for each new session, so that a stop accepted in an
     * earlier brew is not restored.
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

    private fun restoreFlavorProfile(): BrewFlavorProfile? {
        val beanName: String? = savedStateHandle[KEY_BEAN_NAME]
        // A missing or blank bean name means no flavour profile is restored at all, even if other
        // keys are present.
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

    private fun restoreActiveOrder(): DrinkOrder? {
        // Recovery needs a device id and a drink type name that still matches DrinkType. Without
        // either, no brew is recovered.
        val deviceId = activeDeviceId ?: return null
        val drinkTypeName = savedStateHandle.get<String>(KEY_DRINK_TYPE) ?: return null
        val drinkType = runCatching { DrinkType.valueOf(drinkTypeName) }.getOrNull() ?: return null
        // Missing values fall back to defaults: 0 for amounts and seconds, MEDIUM concentration,
        // HOT temperature, and null for an unknown foam level.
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
     * Both cancelBrew and resetBrew call clearStopConfirmationWatchdog first, and that is where
     * KEY_STOP_REQUESTED_AT is removed.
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
     * Only the device and drink type come from the recipe. The amounts and estimate are left at 0.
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
        /**
         * Every 3 s the runtime state is refreshed while the confirm screen waits for the device.
         */
        const val AVAILABILITY_POLL_INTERVAL_MS = 3_000L
        /**
         * A stop request waits 90 s for the device to confirm before it becomes
         * ConfirmationUnavailable.
         */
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
