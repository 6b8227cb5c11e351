/*
 * Holds the pure rules that AppViewModel relies on. They drop responses whose request context has
 * changed, find which persisted chat messages are new compared with what is on screen, and judge
 * whether a voice turn finished or failed with an uncertain outcome. They also merge device
 * runtime data from two sources. Cloud list entries go through mergeDeviceListRuntimeState, and
 * state snapshots go through mergeDeviceRuntimeState. Both combine blocking reasons through
 * mergeBlockingReasonState and compare telemetry timestamps. expireReadinessIfNeeded and
 * shouldRefreshRuntimeState then decide when a reading must be fetched again. Nothing here holds
 * state; every result is a new copy.
 */
package com.lorvilia.viewmodel

import com.lorvilia.model.ChatMessage
import com.lorvilia.model.Device
import com.lorvilia.model.DeviceBlockingReason
import com.lorvilia.model.DeviceCapabilities
import com.lorvilia.model.DeviceRuntimeState
import com.lorvilia.model.ReadinessSource
import com.lorvilia.model.WorkingState
import com.lorvilia.network.ApiException
import com.lorvilia.network.ChatHistory

import java.io.IOException

/**
 * A response is applied only if session generation, device and language are all unchanged since
 * the request. Otherwise it is dropped.
 */
internal fun shouldApplyCurrentBeanResponse(
    requestedSessionGeneration: Long,
    requestedDeviceId: String,
    requestedLanguageTag: String,
    currentSessionGeneration: Long,
    currentDeviceId: String,
    currentLanguageTag: String
): Boolean =
    requestedSessionGeneration == currentSessionGeneration &&
        requestedDeviceId == currentDeviceId &&
        requestedLanguageTag == currentLanguageTag

/**
 * Builds the baseline that persistedChatMessagesAfterBaseline later compares against: up to the
 * last 50 text messages after the most recent divider. For example, 60 texts after the divider
 * leave the last 50.
 */
internal fun displayedChatMessageSignatures(messages: List<ChatMessage>): List<PersistedChatMessageSignature> {
    // With no divider this is -1, so every message is kept.
    val latestDividerIndex = messages.indexOfLast { it is ChatMessage.ConversationDivider }
    val currentPage = messages
        .drop(latestDividerIndex + 1)
        .filterIsInstance<ChatMessage.Text>()
        .takeLast(50)

    // A signature holds only the sender side and the text, so two identical texts from the same
    // side compare as equal.
    return currentPage.map { PersistedChatMessageSignature(it.isUser, it.text) }
}

internal fun persistedChatMessagesAfterBaseline(
    history: ChatHistory,
    baselineConversationId: String?,
    baselineMessages: List<PersistedChatMessageSignature>
): List<ChatMessage.Text> {
    // Dividers and other non-text entries are removed first, so the overlap search lines up text
    // messages only.
    val textMessages = history.messages.filterIsInstance<ChatMessage.Text>()
    // A different conversation means nothing in the history was shown before.
    if (history.conversationId != baselineConversationId) return textMessages

    val currentMessages = textMessages.map {
        PersistedChatMessageSignature(it.isUser, it.text)
    }
    // The overlap cannot be longer than either list. For example, a baseline of 50 and a history
    // of 3 start the search at 3.
    val baselineLength = minOf(baselineMessages.size, currentMessages.size)
    // Largest k where the last k baseline messages equal the first k persisted ones. k = 0 always
    // matches, so first() never throws. Example: baseline [A, B, C], history [B, C, D] gives
    // overlap 2 and returns [D].
    val overlap = (baselineLength downTo 0).first { overlap ->
        baselineMessages.takeLast(overlap) == currentMessages.take(overlap)
    }

    // The drop uses the overlap found on the signatures; textMessages is index-aligned with
    // currentMessages, so the overlap indexes both.
    return textMessages.drop(overlap)
}

internal fun containsPersistedVoiceTurn(
    messages: List<ChatMessage.Text>,
    expectedUserText: String?
): Boolean {
    // Only the first user message is checked, and it must be answered before another user message.
    val userIndex = messages.indexOfFirst { it.isUser }
    // A list with no user message cannot hold a voice turn.
    if (userIndex < 0) return false
    // A null expectedUserText skips the text check, so any first user message counts.
    if (expectedUserText != null && messages[userIndex].text != expectedUserText) return false

    // The turn is complete once a reply without tool calls follows the user message.
    for (message in messages.drop(userIndex + 1)) {
        if (message.isUser) return false
        when (message.hasToolCalls) {
            false -> return true
            true -> {}
            // Unknown tool-call status is not taken as a finished reply.
            null -> return false
        }
    }
    // Reached when only tool-call replies follow the user message, or when nothing follows it. For
    // example, [user, reply with tool calls] gives false.
    return false
}

/**
 * True for any IOException and for the two listed ApiException codes. Every other error, including
 * other ApiException codes, is treated as a certain outcome.
 */
internal fun isUncertainVoiceOutcome(error: Throwable): Boolean =
    when (error) {
        is ApiException -> error.errorCode in setOf("voice_timeout", "voice_stream_incomplete")
        is IOException -> true
        else -> false
    }

/**
 * Thirty seconds, in milliseconds. Both expireReadinessIfNeeded and shouldRefreshRuntimeState use
 * it as the age at which a STATE reading expires.
 */
internal const val READINESS_VERIFICATION_TTL_MS = 30_000L

/**
 * Combines a cloud list entry with the device already held. With no existing device, the cloud
 * entry is taken as it stands.
 */
internal fun mergeDeviceListRuntimeState(
    cloudDevice: Device,
    existingDevice: Device?,
    acceptRuntimeSnapshot: Boolean = true
): Device {
    if (existingDevice == null) return cloudDevice
    // Keeps the existing runtime fields and takes the cloud entry's other fields.
    if (!acceptRuntimeSnapshot || cloudDevice.isTelemetryOlderThan(existingDevice.lastTelemetryAt)) {
        return cloudDevice.withRuntimeStateFrom(existingDevice)
    }

    // Readiness from a non-list source is merged, not replaced.
    if (existingDevice.readinessSource != ReadinessSource.LIST) {
        return cloudDevice.mergeListIntoAuthoritativeState(existingDevice)
    }

    // A list entry with neither readiness nor a complete reason list is treated as stale.
    val incomingIsUnknown = cloudDevice.ready == null && !cloudDevice.blockingReasonsComplete
    // A stale or unknown entry may add reasons through this merge but never remove any.
    val blocking = mergeBlockingReasonState(
        existingReasons = existingDevice.blockingReasons,
        existingObserved = existingDevice.observedBlockingReasons,
        incomingReasons = cloudDevice.blockingReasons,
        incomingObserved = cloudDevice.observedBlockingReasons,
        incomingComplete = cloudDevice.blockingReasonsComplete,
        incomingReady = cloudDevice.ready,
        incomingStale = cloudDevice.stale || incomingIsUnknown,
    )
    // A missing value keeps the earlier reading. Once seen, ready stays observed.
    val ready = cloudDevice.ready ?: existingDevice.ready
    val readyObserved = cloudDevice.ready != null || existingDevice.readyObserved
    val stale = when {
        // Staleness is carried over unless the entry reports readiness itself.
        cloudDevice.ready == null -> cloudDevice.stale || existingDevice.stale
        else -> cloudDevice.stale
    }

    // Capabilities and telemetry time fall back to the existing device when the list entry lacks
    // them.
    return cloudDevice.copy(
        ready = ready,
        readyObserved = readyObserved,
        stale = stale,
        blockingReasons = blocking.activeReasons,
        observedBlockingReasons = blocking.observedReasons,
        blockingReasonsComplete = if (incomingIsUnknown) {
            // An unknown entry leaves completeness as it was; otherwise completeness comes from
            // the merged reason state.
            existingDevice.blockingReasonsComplete
        } else {
            blocking.complete
        },
        capabilities = cloudDevice.capabilities ?: existingDevice.capabilities,
        lastTelemetryAt = cloudDevice.lastTelemetryAt ?: existingDevice.lastTelemetryAt,
    )
}

/**
 * Keeps the receiver's non-runtime fields, including online, and takes the runtime fields from
 * existingDevice. For example, existing offline and cloud online set both stale and
 * readinessRefreshRequired to true.
 */
private fun Device.withRuntimeStateFrom(existingDevice: Device): Device {
    // Runtime kept across an offline-to-online change predates the reconnect, so it is marked
    // stale and due for refresh.
    val justCameOnline = !existingDevice.online && online
    return copy(
        ready = existingDevice.ready,
        readyObserved = existingDevice.readyObserved,
        readinessSource = existingDevice.readinessSource,
        readinessVerifiedAt = existingDevice.readinessVerifiedAt,
        readinessRefreshRequired = existingDevice.readinessRefreshRequired || justCameOnline,
        stale = existingDevice.stale || justCameOnline,
        working = existingDevice.working,
        rawState = existingDevice.rawState,
        currentDrink = existingDevice.currentDrink,
        remainingSeconds = existingDevice.remainingSeconds,
        blockingReasons = existingDevice.blockingReasons,
        observedBlockingReasons = existingDevice.observedBlockingReasons,
        blockingReasonsComplete = existingDevice.blockingReasonsComplete,
        capabilities = capabilities ?: existingDevice.capabilities,
        lastTelemetryAt = existingDevice.lastTelemetryAt,
    )
}

/**
 * The list never removes an authoritative blocker; it can only add to it. Readiness stays
 * authoritative, and any disagreement is flagged for a refresh instead.
 */
private fun Device.mergeListIntoAuthoritativeState(authoritativeDevice: Device): Device {
    // The list's active reasons count as everything the list itself saw.
    val incomingObserved = blockingReasons.toSet()
    val authoritativeBlocking = authoritativeDevice.blockingReasons.toSet()
    // Filtering over the enum entries gives a union in declaration order with no duplicates.
    val blocking = DeviceBlockingReason.entries.filter {
        it in authoritativeBlocking || it in incomingObserved
    }
    // The list saw a reason that is still active here but did not report it as active.
    val publishesMissingActiveReason = authoritativeDevice.blockingReasons.any {
        it in observedBlockingReasons && it !in incomingObserved
    }
    // A ready value from the list that disagrees with the authoritative one; a null from the list
    // never counts as disagreement.
    val changesObservedReadiness = ready != null && ready != authoritativeDevice.ready
    // A complete list whose reason set differs from the authoritative set.
    val recordsAuthoritativeList = blockingReasonsComplete && incomingObserved != authoritativeBlocking

    // A non-idle list entry carries the working state.
    val ownsWorkingState = working != WorkingState.IDLE
    // An idle entry after BREWING or CLEANING still flags a refresh, even though it does not
    // replace the working fields.
    val publishesWorkingTransition = working != authoritativeDevice.working &&
        (ownsWorkingState ||
            authoritativeDevice.working == WorkingState.BREWING ||
            authoritativeDevice.working == WorkingState.CLEANING)
    val reconnectedDuringList = !authoritativeDevice.online && online
    // Includes the existing flag, so this merge never clears a pending refresh.
    val listOwnsReadiness =
        (authoritativeDevice.readinessRefreshRequired ||
            changesObservedReadiness ||
            recordsAuthoritativeList ||
            publishesMissingActiveReason ||
            incomingObserved.any { it !in authoritativeBlocking } ||
            publishesWorkingTransition ||
            reconnectedDuringList)

    // ready, readyObserved, the source and the verification time all stay authoritative; from the
    // list, only the refresh flag and staleness can rise.
    return copy(
        ready = authoritativeDevice.ready,
        readyObserved = authoritativeDevice.readyObserved,
        readinessSource = authoritativeDevice.readinessSource,
        readinessVerifiedAt = authoritativeDevice.readinessVerifiedAt,
        readinessRefreshRequired = listOwnsReadiness,
        stale = authoritativeDevice.stale || stale || reconnectedDuringList,
        working = if (ownsWorkingState) working else authoritativeDevice.working,
        rawState = if (ownsWorkingState) rawState else authoritativeDevice.rawState,
        currentDrink = if (ownsWorkingState) currentDrink else authoritativeDevice.currentDrink,
        remainingSeconds = if (ownsWorkingState) remainingSeconds else authoritativeDevice.remainingSeconds,
        blockingReasons = blocking,
        observedBlockingReasons = authoritativeDevice.observedBlockingReasons +
            observedBlockingReasons +
            incomingObserved,
        blockingReasonsComplete = authoritativeDevice.blockingReasonsComplete,
        capabilities = capabilities ?: authoritativeDevice.capabilities,
        lastTelemetryAt = lastTelemetryAt ?: authoritativeDevice.lastTelemetryAt,
    )
}

/**
 * Applies a STATE snapshot. The source becomes STATE and the refresh flag is cleared, unless the
 * snapshot's telemetry is older.
 */
internal fun mergeDeviceRuntimeState(
    device: Device,
    snapshot: DeviceRuntimeState,
    readinessVerifiedAt: Long? = null
): Device {
    // Missing timestamps on either side count as newer.
    if (
        snapshot.telemetryAt != null &&
        device.lastTelemetryAt != null &&
        snapshot.telemetryAt < device.lastTelemetryAt
    ) {
        // Older telemetry only updates connectivity.
        return device.copy(
            online = snapshot.online,
        )
    }

    val blocking = mergeBlockingReasonState(
        existingReasons = device.blockingReasons,
        existingObserved = device.observedBlockingReasons,
        incomingReasons = snapshot.blockingReasons,
        incomingObserved = snapshot.observedBlockingReasons,
        incomingComplete = snapshot.blockingReasonsComplete,
        incomingReady = snapshot.ready,
        incomingStale = snapshot.stale,
    )
    // brewAcceptance overrides thermalBrewAcceptance. With no snapshot capabilities it patches the
    // existing ones, or defaults.
    val mergedCapabilities = snapshot.capabilities?.let { snapshotCapabilities ->
        snapshot.brewAcceptance?.let { acceptance ->
            snapshotCapabilities.copy(thermalBrewAcceptance = acceptance)
        } ?: snapshotCapabilities
    } ?: snapshot.brewAcceptance?.let { acceptance ->
        (device.capabilities ?: DeviceCapabilities()).copy(thermalBrewAcceptance = acceptance)
    } ?: device.capabilities

    // readyObserved reflects only this snapshot. A null readinessVerifiedAt keeps the previous
    // verification time.
    return device.copy(
        online = snapshot.online,
        ready = snapshot.ready ?: device.ready,
        readyObserved = snapshot.ready != null,
        readinessSource = ReadinessSource.STATE,
        readinessVerifiedAt = readinessVerifiedAt ?: device.readinessVerifiedAt,
        readinessRefreshRequired = false,
        working = snapshot.working,
        rawState = snapshot.rawState,
        currentDrink = snapshot.currentDrink,
        remainingSeconds = snapshot.remainingSeconds,
        blockingReasons = blocking.activeReasons,
        observedBlockingReasons = blocking.observedReasons,
        blockingReasonsComplete = blocking.complete,
        capabilities = mergedCapabilities,
        stale = snapshot.stale,
        lastTelemetryAt = snapshot.telemetryAt ?: device.lastTelemetryAt,
    )
}

/**
 * Converts the device back into a runtime snapshot. ready is reported only if it was observed, and
 * is null otherwise. Capabilities, brew acceptance and telemetry time fall back to the values in
 * source.
 */
internal fun Device.toRuntimeState(source: DeviceRuntimeState): DeviceRuntimeState =
    source.copy(
        online = online,
        ready = ready.takeIf { readyObserved },
        working = working,
        rawState = rawState,
        currentDrink = currentDrink,
        remainingSeconds = remainingSeconds,
        blockingReasons = blockingReasons,
        observedBlockingReasons = observedBlockingReasons,
        blockingReasonsComplete = blockingReasonsComplete,
        brewAcceptance = capabilities?.thermalBrewAcceptance ?: source.brewAcceptance,
        capabilities = capabilities ?: source.capabilities,
        stale = stale,
        telemetryAt = lastTelemetryAt ?: source.telemetryAt,
    )

/**
 * Combines the current blocking reasons with an incoming report, giving the active reasons, every
 * reason seen so far, and whether the list is complete.
 */
internal fun mergeBlockingReasonState(
    existingReasons: List<DeviceBlockingReason>,
    existingObserved: Set<DeviceBlockingReason>,
    incomingReasons: List<DeviceBlockingReason>,
    incomingObserved: Set<DeviceBlockingReason>,
    incomingComplete: Boolean,
    incomingReady: Boolean?,
    incomingStale: Boolean
): BlockingReasonState {
    val active = incomingReasons.toSet()
    // Active reasons are always counted as observed.
    val observed = incomingObserved + active
    // A fresh, explicit ready marks every reason observed and the list complete.
    if (!incomingStale && incomingReady == true && active.isEmpty()) {
        // A fresh, explicit ready report without reasons clears every blocker.
        return BlockingReasonState(
            emptyList(),
            DeviceBlockingReason.entries.toSet(),
            complete = true
        )
    }

    // With a complete fresh report the result is exactly the active set. With an incomplete one
    // only reasons it mentions as inactive are dropped. Example: existing {A, B}, active {C},
    // observed {B} gives {A, C}.
    val merged = existingReasons.toMutableSet()
    // A stale reading may add reasons but never removes them.
    if (!incomingStale) {
        if (incomingComplete) merged.clear()
        merged.removeAll(observed - active)
    }
    // Incoming active reasons are added in every case, stale or fresh.
    merged.addAll(active)

    // observedReasons only ever grows. complete holds only for a report that is both fresh and
    // complete.
    return BlockingReasonState(
        activeReasons = DeviceBlockingReason.entries.filter { it in merged },
        observedReasons = existingObserved + existingReasons + observed,
        complete = !incomingStale && incomingComplete,
    )
}

/**
 * A missing timestamp on either side gives false, so an unknown time is never treated as older.
 */
internal fun Device.isTelemetryOlderThan(existingTelemetryAt: Long?): Boolean =
    lastTelemetryAt != null && existingTelemetryAt != null && lastTelemetryAt < existingTelemetryAt

/**
 * Same rule for snapshots: null on either side never counts as older.
 */
internal fun DeviceRuntimeState.isTelemetryOlderThan(existingTelemetryAt: Long?): Boolean =
    telemetryAt != null && existingTelemetryAt != null && telemetryAt < existingTelemetryAt

/**
 * Blocking reasons are left as they are. Only readiness is dropped, so the next check must fetch
 * state.
 */
internal fun Device.invalidatedForPhysicalCommand(): Device = copy(
    ready = null,
    readyObserved = false,
    readinessSource = ReadinessSource.UNVERIFIED,
    readinessVerifiedAt = null,
    readinessRefreshRequired = true,
    stale = true,
)

internal fun Device.expireReadinessIfNeeded(now: Long): Device {
    // Any source other than STATE and UNVERIFIED is always downgraded.
    val mustVerifyAgain = when (readinessSource) {
        // A STATE reading expires once refresh is flagged, it has no timestamp, or 30 s have
        // passed. Example: verified at 1000 and now 31000 gives 30000, which is at least the TTL,
        // so it expires.
        ReadinessSource.STATE -> readinessRefreshRequired || readinessVerifiedAt?.let {
            now - it >= READINESS_VERIFICATION_TTL_MS
        } ?: true
        ReadinessSource.UNVERIFIED -> {
            // Returns unchanged only when already in the fully invalidated shape, so repeated
            // calls are no-ops. Any leftover verified field forces the downgrade.
            readyObserved ||
                readinessVerifiedAt != null ||
                blockingReasonsComplete ||
                !readinessRefreshRequired ||
                !stale
        }
        else -> true
    }
    if (!mustVerifyAgain) return this
    // Unlike invalidatedForPhysicalCommand, this keeps ready itself and the blocking reasons; only
    // the verification fields and completeness are reset.
    return copy(
        readyObserved = false,
        readinessSource = ReadinessSource.UNVERIFIED,
        readinessVerifiedAt = null,
        readinessRefreshRequired = true,
        stale = true,
        blockingReasonsComplete = false,
    )
}

/**
 * Example: a STATE reading verified at 1000, checked at 20000, is 19000 old, below the TTL. It
 * still refreshes if the device is not ready for brew or a refresh is flagged.
 */
internal fun Device.shouldRefreshRuntimeState(force: Boolean, now: Long): Boolean {
    val verificationExpired = readinessSource == ReadinessSource.STATE &&
        (readinessVerifiedAt == null ||
            now - readinessVerifiedAt >= READINESS_VERIFICATION_TTL_MS)
    val brewBlockedByOlderWitness = readinessSource != ReadinessSource.STATE
    // Never refreshes blank-id or offline devices, even when forced. Any source other than STATE
    // always triggers a refresh.
    return id.isNotBlank() && online && (
        force ||
            ready == null ||
            !isReadyForBrew ||
            readinessRefreshRequired ||
            verificationExpired ||
            brewBlockedByOlderWitness
    )
}

/**
 * Never true for the currently selected device.
 */
internal fun Device.shouldRefreshForSelector(currentDeviceId: String, now: Long): Boolean =
    id != currentDeviceId && shouldRefreshRuntimeState(force = false, now = now)
