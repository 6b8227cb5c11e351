/*
 * Drives Bluetooth provisioning of a coffee machine: discover machines, open a session, scan
 * Wi-Fi, send credentials, then poll the device for the join result, publishing each step as a
 * WifiProvisioningState. Control runs from showSearch through confirm and connectSelected to
 * scanWifi, then select and submitPassword, which hands off to recoverSubmittedAttempt when the
 * outcome is not known at once. The chosen machine and the submitted attempt are mirrored into
 * SavedStateHandle, so a recreated instance restores a checking state and onAppForeground resumes
 * polling. Three jobs (discovery, setup, attempt) are cancelled or replaced by new actions, by
 * backgrounding and on clearing.
 */
package com.lorvilia.ui.screen.device.provisioning

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.lorvilia.provisioning.BleProvisioningClient
import com.lorvilia.provisioning.EspBleProvisioningClient
import com.lorvilia.provisioning.NearbyCoffeeMachine
import com.lorvilia.provisioning.WifiNetwork
import com.lorvilia.provisioning.WifiProvisioningError
import com.lorvilia.provisioning.provisioningError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class WifiProvisioningViewModel(
    application: Application,
    private val savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {
    /**
     * Every Bluetooth operation here goes through this one client, which is disconnected on reset,
     * on backgrounding, on clearing and between reconnects during status recovery.
     */
    internal val client: BleProvisioningClient = EspBleProvisioningClient(application)
    /**
     * Starts at PreparingDevice, and init may switch it to RESTORING_RESULT before any observer
     * reads it.
     */
    private val _state = MutableStateFlow<WifiProvisioningState>(WifiProvisioningState.PreparingDevice)
    val state: StateFlow<WifiProvisioningState> = _state.asStateFlow()
    /**
     * Latest discovery snapshot, emptied by each showSearch and then overwritten by every list the
     * client emits.
     */
    internal val _machines = MutableStateFlow<List<NearbyCoffeeMachine>>(emptyList())
    val machines: StateFlow<List<NearbyCoffeeMachine>> = _machines.asStateFlow()
    /**
     * recoverSubmittedAttempt reconnects to this machine, and if it is null the attempt ends as
     * ResultUnavailable.
     */
    private var selectedMachine: NearbyCoffeeMachine? = null
    private var selectedNetwork: WifiNetwork? = null
    /**
     * Kept sorted strongest-first so returnToWifiSelection can show the list again without a
     * rescan.
     */
    private var discoveredNetworks: List<WifiNetwork> = emptyList()
    /**
     * True from the moment credentials are sent until a final result or reset. While it is true,
     * backgrounding keeps the current state and foregrounding resumes polling.
     */
    private var credentialsSubmitted = false
    /**
     * Set only for an attempt restored in init, and cleared once that machine is found again by
     * peripheral id.
     */
    private var requiresDeviceRediscovery = false
    /**
     * Session id that was current when credentials were sent. A reconnect that yields a different
     * id means the device restarted setup.
     */
    private var submittedSessionId: String? = null
    private var submittedSsid: String? = null
    private var discoverJob: Job? = null
    private var setupJob: Job? = null
    private var attemptJob: Job? = null
    private var connectedSessionId: String? = null

    /**
     * A missing saved name falls back to the peripheral id, and a missing rssi falls back to 0.
     */
    init {
        selectedMachine = savedStateHandle
            .get<String>("provisioning_machine_id")
            ?.let { peripheralId ->
                NearbyCoffeeMachine(
                    peripheralId = peripheralId,
                    name = savedStateHandle.get<String>("provisioning_machine_name") ?: peripheralId,
                    rssi = savedStateHandle.get<Int>("provisioning_machine_rssi") ?: 0
                )
            }
        discoveredNetworks = emptyList()
        credentialsSubmitted = savedStateHandle.get<Boolean>("provisioning_credentials_submitted") == true
        submittedSessionId = savedStateHandle.get<String>("provisioning_session_id")
        submittedSsid = savedStateHandle.get<String>("provisioning_ssid")
        // An attempt restored here came from an earlier instance, so its machine is looked up
        // again before any reconnect.
        requiresDeviceRediscovery = credentialsSubmitted
        if (credentialsSubmitted) {
            // This only sets the state; polling starts when onAppForeground runs.
            _state.value = WifiProvisioningState.ConnectingWifi(WifiConnectionPhase.RESTORING_RESULT)
        }
    }

    fun showSearch() {
        // The previous discovery is cancelled and the list emptied, so machines from an older
        // search never show under the new one.
        discoverJob?.cancel()
        _machines.value = emptyList()
        _state.value = WifiProvisioningState.SearchingDevice
        discoverJob = viewModelScope.launch {
            // runCatching also catches cancellation, so onFailure rethrows plain cancellation
            // (showSearch, confirm, connectSelected, background). Only the 20 s timeout becomes
            // DeviceNotFound, even when machines were already listed.
            runCatching {
                withTimeout(DISCOVERY_TIMEOUT_MS) {
                    client.discover().collect { machines ->
                        _machines.value = machines
                    }
                }
            }.onFailure { error ->
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                // Any other non-cancellation failure thrown by the discovery flow also ends here
                // as DeviceNotFound.
                showError(WifiProvisioningError.DeviceNotFound)
            }
        }
    }

    fun confirm(machine: NearbyCoffeeMachine) {
        // Choosing a machine stops discovery, so its timeout cannot replace this state with
        // DeviceNotFound.
        discoverJob?.cancel()
        _state.value = WifiProvisioningState.ConfirmingDevice(machine)
    }

    fun connectSelected(machine: NearbyCoffeeMachine) {
        // Only one setup job runs at a time, so a new call cancels the previous connect or scan.
        setupJob?.cancel()
        setupJob = viewModelScope.launch {
            // Cancelling discovery here stops a still-running search from timing out into
            // DeviceNotFound over the session states.
            discoverJob?.cancel()
            // The machine is saved before connecting, so recovery after process death knows which
            // peripheral to reach.
            rememberMachine(machine)
            _state.value = WifiProvisioningState.EstablishingEncryptedSession
            client.connect(machine)
                .onSuccess { session ->
                    connectedSessionId = session.sessionId
                    scanWifi()
                }
                .onFailure { showError(it.toProvisioningError()) }
        }
    }

    private suspend fun scanWifi() {
        _state.value = WifiProvisioningState.ScanningWifi
        // Every scan failure maps to WifiScanFailed, whatever its cause.
        client.scanNetworks()
            .onSuccess { networks -> showNetworks(networks) }
            .onFailure { showError(WifiProvisioningError.WifiScanFailed) }
    }

    fun select(network: WifiNetwork) {
        // Remembered in memory only, so editSubmittedPassword can reopen this network's password
        // screen.
        selectedNetwork = network
        _state.value = WifiProvisioningState.EnteringPassword(network)
    }

    fun showNetworks(networks: List<WifiNetwork>) {
        // Strongest signal comes first, e.g. rssi -40 before -70.
        discoveredNetworks = networks
            .sortedByDescending { it.rssi }
        _state.value = WifiProvisioningState.SelectingWifi(discoveredNetworks)
    }

    fun returnToWifiSelection() {
        _state.value = WifiProvisioningState.SelectingWifi(discoveredNetworks)
    }

    fun editSubmittedPassword() {
        // Does nothing when no network was chosen, e.g. for an attempt restored from saved state.
        selectedNetwork?.let(::select)
    }

    fun rescanWifi() {
        // Runs under setupJob, so reset and backgrounding cancel it like the first scan.
        setupJob = viewModelScope.launch {
            scanWifi()
        }
    }

    fun showError(error: WifiProvisioningError) {
        _state.value = WifiProvisioningState.Error(error)
    }

    fun showConnecting() {
        _state.value = WifiProvisioningState.ConnectingWifi(WifiConnectionPhase.CONNECTING)
    }

    fun showSuccess(ssid: String) {
        _state.value = WifiProvisioningState.Success(ssid)
    }

    fun submitPassword(ssid: String, password: String) {
        // A new submission cancels any attempt that is still sending or polling.
        attemptJob?.cancel()
        attemptJob = viewModelScope.launch {
            _state.value = WifiProvisioningState.ConnectingWifi(WifiConnectionPhase.SENDING_CREDENTIALS)
            // The attempt is persisted before sending, so a later instance still polls for the
            // result if the process dies mid-send.
            rememberSubmittedAttempt(connectedSessionId, ssid)
            // A failed send is not treated as a failure, because the device may still have
            // received the credentials; the result is polled instead.
            if (client.provision(ssid, password).isSuccess) {
                _state.value = WifiProvisioningState.ConnectingWifi(WifiConnectionPhase.CONNECTING_ROUTER)
                // One immediate status read. A null read, or any status other than success or
                // failed, hands off to the polling loop.
                val status = client.getStatus().getOrNull()
                when {
                    status == null -> recoverSubmittedAttempt(ssid)
                    status.status == "success" -> {
                        // Only this immediate path acknowledges success with the attempt id; the
                        // polling loop shows success without it.
                        client.acknowledgeSuccess(status.attemptId)
                        clearSubmittedAttempt()
                        showSuccess(ssid)
                    }
                    status.status == "failed" -> {
                        clearSubmittedAttempt()
                        showError(status.errorCode.provisioningError())
                    }
                    else -> recoverSubmittedAttempt(ssid)
                }
            } else {
                recoverSubmittedAttempt(ssid)
            }
        }
    }

    fun reset() {
        // Cancels setup and attempt work and drops the session, the attempt and the machine from
        // memory and saved state before returning to the start state.
        setupJob?.cancel()
        attemptJob?.cancel()
        connectedSessionId = null
        clearSubmittedAttempt()
        forgetMachine()
        client.disconnect()
        _state.value = WifiProvisioningState.PreparingDevice
    }

    fun onAppBackground() {
        discoverJob?.cancel()
        setupJob?.cancel()
        attemptJob?.cancel()
        client.disconnect()
        // A submitted attempt keeps its state and saved data, so onAppForeground can resume
        // polling it.
        if (!credentialsSubmitted) {
            _state.value = WifiProvisioningState.PreparingDevice
        }
    }

    fun onAppForeground() {
        // Resumes only a pending attempt with no job already running, so repeated foreground
        // events never start parallel polls.
        if (!credentialsSubmitted || attemptJob?.isActive == true) return
        attemptJob = viewModelScope.launch {
            // A machine restored from saved state is looked up again before polling the result.
            if (requiresDeviceRediscovery) rediscoverSubmittedMachine()
            // The success screen shows the label Wi-Fi when no SSID was saved.
            recoverSubmittedAttempt(submittedSsid ?: "Wi-Fi")
        }
    }

    override fun onCleared() {
        discoverJob?.cancel()
        setupJob?.cancel()
        attemptJob?.cancel()
        client.disconnect()
        super.onCleared()
    }

    companion object {
        /**
         * Limits both showSearch and the lookup of a restored machine.
         */
        private const val DISCOVERY_TIMEOUT_MS = 20_000L
        /**
         * Total wall time for the polling loop, measured with elapsedRealtime so it keeps counting
         * while the device sleeps.
         */
        private const val STATUS_RECOVERY_DEADLINE_MS = 60_000L
    }

    /**
     * Polls status every 1.5 s for up to 60 s. A null read triggers a disconnect and a reconnect,
     * and a final status clears the saved attempt before it is shown.
     */
    private suspend fun recoverSubmittedAttempt(ssid: String) {
        // With no machine there is nothing to reconnect to, so the attempt ends as
        // ResultUnavailable.
        val machine = selectedMachine ?: run {
            showResultUnavailable()
            return
        }
        _state.value = WifiProvisioningState.ConnectingWifi(WifiConnectionPhase.CHECKING_RESULT)
        val deadlineMs = SystemClock.elapsedRealtime() + STATUS_RECOVERY_DEADLINE_MS
        var reconnectAttempts = 0
        while (SystemClock.elapsedRealtime() < deadlineMs) {
            val status = client.getStatus().getOrNull()
            when {
                status == null -> {
                    // The counter never resets. Null reads 1 and 2 reconnect (0 then 1, each ≠ 2),
                    // and the third null read in total gives up.
                    if (reconnectAttempts++ == 2) {
                        showResultUnavailable()
                        return
                    }
                    client.disconnect()
                    delay(1_000)
                    // A failed reconnect or the same session id falls through to the next poll. If
                    // no session id was saved, any successful reconnect counts as a new session.
                    client.connect(machine).getOrNull()?.sessionId
                        ?.takeIf { it != submittedSessionId }
                        ?.let {
                            clearSubmittedAttempt()
                            client.disconnect()
                            // A different session id means the machine has re-entered setup.
                            showError(WifiProvisioningError.DeviceReenteredSetup)
                            return
                        }
                }
                // Unknown phase strings show as CONNECTING. Statuses other than these three only
                // wait for the next poll.
                status.status == "connecting" ->
                    _state.value = WifiProvisioningState.ConnectingWifi(status.phase.toConnectionPhase())
                status.status == "success" -> {
                    clearSubmittedAttempt()
                    showSuccess(ssid)
                    return
                }
                status.status == "failed" -> {
                    clearSubmittedAttempt()
                    showError(status.errorCode.provisioningError())
                    return
                }
            }
            delay(1_500)
        }
        // The deadline passed without a final status.
        showResultUnavailable()
    }

    /**
     * Keeps the machine so a retry can reach the same device. connectedSessionId is also cleared,
     * so a later submitPassword saves a null session id unless connectSelected runs again.
     */
    private fun clearSubmittedAttempt() {
        credentialsSubmitted = false
        connectedSessionId = null
        submittedSessionId = null
        submittedSsid = null
        savedStateHandle.remove<Boolean>("provisioning_credentials_submitted")
        savedStateHandle.remove<String>("provisioning_session_id")
        savedStateHandle.remove<String>("provisioning_ssid")
    }

    private fun rememberMachine(machine: NearbyCoffeeMachine) {
        selectedMachine = machine
        savedStateHandle["provisioning_machine_id"] = machine.peripheralId
        savedStateHandle["provisioning_machine_name"] = machine.name
        savedStateHandle["provisioning_machine_rssi"] = machine.rssi
    }

    private suspend fun rediscoverSubmittedMachine() {
        // Waits for the first discovery snapshot that contains the saved peripheral id, then takes
        // that entry. After 20 s without it, the saved machine is kept and the flag stays set.
        val submittedMachine = selectedMachine ?: return
        val peripheralId = submittedMachine.peripheralId
        val refreshedMachine = withTimeoutOrNull(DISCOVERY_TIMEOUT_MS) {
            client.discover()
                .first { machines -> machines.any { it.peripheralId == peripheralId } }
                .first { it.peripheralId == peripheralId }
        }
        if (refreshedMachine != null) {
            rememberMachine(refreshedMachine)
            requiresDeviceRediscovery = false
        }
    }

    private fun rememberSubmittedAttempt(sessionId: String?, ssid: String) {
        // Written to both memory and saved state, so a recreated instance restores the attempt in
        // init.
        credentialsSubmitted = true
        submittedSessionId = sessionId
        submittedSsid = ssid
        savedStateHandle["provisioning_credentials_submitted"] = true
        savedStateHandle["provisioning_session_id"] = sessionId
        savedStateHandle["provisioning_ssid"] = ssid
    }

    private fun forgetMachine() {
        // Only reset calls this. Failed attempts keep the machine.
        selectedMachine = null
        savedStateHandle.remove<String>("provisioning_machine_id")
        savedStateHandle.remove<String>("provisioning_machine_name")
        savedStateHandle.remove<Int>("provisioning_machine_rssi")
    }

    private fun showResultUnavailable() {
        // Clears the attempt so a later foreground event does not poll it again.
        clearSubmittedAttempt()
        showError(WifiProvisioningError.ResultUnavailable)
    }

}

/**
 * Maps a phase string reported by the device, e.g. "obtaining_ip" gives OBTAINING_IP. Any unknown
 * or empty string gives CONNECTING.
 */
internal fun String.toConnectionPhase(): WifiConnectionPhase =
    when (this) {
        "connecting_ap" -> WifiConnectionPhase.CONNECTING_ROUTER
        "obtaining_ip" -> WifiConnectionPhase.OBTAINING_IP
        "restoring_previous_wifi" -> WifiConnectionPhase.RESTORING_PREVIOUS_WIFI
        else -> WifiConnectionPhase.CONNECTING
    }

/**
 * Classifies a connect failure by its message text: a message containing any listed marker becomes
 * SessionFailed, and any other message, or a null one, becomes ConnectionFailed.
 */
internal fun Throwable.toProvisioningError(): WifiProvisioningError =
    when {
        message?.contains("App 暂不支持") == true -> WifiProvisioningError.SessionFailed
        message?.contains("不是支持") == true -> WifiProvisioningError.SessionFailed
        message?.contains("proto-ver") == true -> WifiProvisioningError.SessionFailed
        message?.contains("Security") == true -> WifiProvisioningError.SessionFailed
        else -> WifiProvisioningError.ConnectionFailed
    }
