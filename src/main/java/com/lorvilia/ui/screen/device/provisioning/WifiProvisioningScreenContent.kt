/*
 * Draws the Wi-Fi provisioning screen as a Compose column whose body is chosen by the current
 * WifiProvisioningState in stateHolder, and turns taps into calls on WifiProvisioningViewModel.
 * The steps go from a permission check and a device search, through confirming a nearby coffee
 * machine and picking or typing a network, to a password form, then progress, success or an error
 * view. Typed text and toggles live in MutableState objects handed in by the caller, so the screen
 * reads and writes them but does not own them. The manual SSID and password are read back only
 * when Connect is tapped, through onSubmitPassword. The private helpers hold click bodies that
 * need casts or permission checks.
 */
package com.lorvilia.ui.screen.device.provisioning

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lorvilia.R
import com.lorvilia.provisioning.NearbyCoffeeMachine
import com.lorvilia.provisioning.WifiAuth
import com.lorvilia.provisioning.WifiNetwork
import com.lorvilia.provisioning.WifiProvisioningError
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary

/**
 * Holds every input the screen needs as constructor fields, so the caller builds one instance and
 * calls it like a composable. The MutableState fields (manualSsid, manualRequiresPassword,
 * password, passwordVisible) belong to the caller. Writes made here show up wherever else those
 * states are read, and they keep their values when the state changes.
 */
internal class WifiProvisioningScreenContent(
    private val requiredPermissions: Array<String>,
    private val context: Context,
    private val viewModel: WifiProvisioningViewModel,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val manualAuth: WifiAuth,
    private val manualSsid: MutableState<String>,
    private val isNewDevice: Boolean,
    private val onContinueBinding: () -> Unit,
    private val onNavigateBack: () -> Unit,
    private val stateHolder: State<WifiProvisioningState>,
    private val machinesHolder: State<List<NearbyCoffeeMachine>>,
    private val manualRequiresPassword: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val passwordVisible: MutableState<Boolean>,
) {

    /**
     * As an operator, invoke lets the caller write content() inside its own composition.
     */
    @Composable
    operator fun invoke() {
        // Reading stateHolder.value inside the composable subscribes this scope to it, so any new
        // state recomposes the column. Holding it in a local val lets the when branches below
        // smart-cast it to the matching subclass.
        val state = stateHolder.value
        // The by delegate reads machinesHolder.value when machines is used, which is only in the
        // SearchingDevice branch.
        val machines by machinesHolder

        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A subject-less when is used because the branches mix equality checks on object
            // states with is checks on data-carrying states. The first branch that matches wins.
            when {
                state == WifiProvisioningState.PreparingDevice -> {
                    // Keyed on the four values the handler captures, so the same lambda instance
                    // is reused across recompositions until one of them changes.
                    val onStartSearchClick = remember(
                        requiredPermissions,
                        context,
                        viewModel,
                        permissionLauncher
                    ) {
                        {
                            onPermissionButtonClick(
                                requiredPermissions,
                                viewModel,
                                permissionLauncher,
                                context,
                            )
                        }
                    }
                    Button(
                        onClick = onStartSearchClick,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.provisioning_start_search))
                    }
                }

                // Machines come from machinesHolder, not from the state, so the list can grow
                // while the state stays SearchingDevice. An empty list draws no rows, and only the
                // search progress block below the when shows.
                state == WifiProvisioningState.SearchingDevice -> {
                    machines.forEach { machine ->
                        val onMachineClick = remember(viewModel, machine) {
                            { viewModel.confirm(machine) }
                        }
                        ListItem(
                            headlineContent = { Text(machine.name) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = onMachineClick),
                            supportingContent = { Text(machine.peripheralId) },
                        )
                    }
                }

                state is WifiProvisioningState.ConfirmingDevice -> {
                    // Keyed on the state instance, so a new ConfirmingDevice with another machine
                    // rebuilds the handler instead of reusing one that would connect the old
                    // machine.
                    val onConnectMachineClick = remember(viewModel, state) {
                        { connectConfirmedMachine(viewModel, state) }
                    }
                    Button(
                        onClick = onConnectMachineClick,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.provisioning_connect_to_machine, state.machine.name))
                    }
                }

                state is WifiProvisioningState.SelectingWifi -> {
                    state.networks.forEach { network ->
                        val enabled = network.auth != WifiAuth.UNSUPPORTED
                        val onNetworkClick = remember(viewModel, network) {
                            { viewModel.select(network) }
                        }
                        ListItem(
                            headlineContent = { Text(network.ssid) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = enabled, onClick = onNetworkClick),
                            supportingContent = { Text("${network.rssi} dBm") },
                            leadingContent = { Text(network.auth.displayName()) },
                        )
                    }
                    // Opens the password form with an empty-SSID network, and the blank SSID is
                    // what switches that form into manual mode.
                    val onAddManualNetworkClick = remember(viewModel, manualAuth) {
                        { onManualNetworkClick(viewModel, manualAuth) }
                    }
                    OutlinedButton(
                        onClick = onAddManualNetworkClick,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.provisioning_manual_network))
                    }
                }

                state is WifiProvisioningState.EnteringPassword -> {
                    // The back button is a bound reference to returnToWifiSelection, remembered per
                    // viewModel.
                    val onBackToNetworksClick = remember(viewModel) {
                        viewModel::returnToWifiSelection
                    }
                    OutlinedButton(
                        onClick = onBackToNetworksClick,
                        modifier = Modifier.align(Alignment.Start),
                    ) {
                        Text(stringResource(R.string.common_back))
                    }
                    Spacer(Modifier.height(12.dp))
                    // A blank SSID marks manual entry. That covers the placeholder from
                    // onManualNetworkClick and also any scanned network whose SSID is blank or
                    // only whitespace.
                    if (state.network.ssid.isBlank()) {
                        // Writes each keystroke straight into the caller's manualSsid state. The
                        // field shows manualSsid.value, so the text survives recomposition.
                        val onManualNetworkNameChange = remember(manualSsid) {
                            { value: String -> manualSsid.value = value }
                        }
                        OutlinedTextField(
                            value = manualSsid.value,
                            onValueChange = onManualNetworkNameChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.provisioning_ssid_label)) },
                            singleLine = true,
                        )
                        Text(
                            stringResource(R.string.provisioning_password_required_question),
                            color = onSurface,
                            style = MaterialTheme.typography.labelLarge
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                            // The two radio rows write opposite values into the same state, so
                            // exactly one of them shows as selected. Both the row and the
                            // RadioButton itself call the same handler.
                            val onNoPasswordClick = remember(manualRequiresPassword) {
                                { manualRequiresPassword.value = false }
                            }
                            Row(
                                modifier = Modifier.clickable(onClick = onNoPasswordClick),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RadioButton(
                                    selected = !manualRequiresPassword.value,
                                    onClick = onNoPasswordClick,
                                )
                                Text(
                                    stringResource(R.string.common_no),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                            val onPasswordRequiredClick =
                                remember(manualRequiresPassword) {
                                    { manualRequiresPassword.value = true }
                                }
                            Row(
                                modifier = Modifier.clickable(onClick = onPasswordRequiredClick),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RadioButton(
                                    selected = manualRequiresPassword.value,
                                    onClick = onPasswordRequiredClick,
                                )
                                Text(
                                    stringResource(R.string.common_yes),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                    // A scanned network brings its own auth; a manually entered one uses manualAuth.
                    val auth = if (state.network.ssid.isBlank()) manualAuth else state.network.auth
                    // With OPEN auth the password field is not drawn at all, but password keeps
                    // whatever was typed before.
                    if (auth != WifiAuth.OPEN) {
                        // The length is counted in UTF-8 bytes, not characters. For example,
                        // "abcdefg" is 7 bytes and flagged, while "éééé" is 4 characters but 8
                        // bytes, so it passes.
                        val passwordBytes = password.value.encodeToByteArray()
                        // Passphrases must be 8..63 bytes; an empty field is not flagged.
                        val passwordError = password.value.isNotEmpty() && passwordBytes.size !in 8..63
                        // Masking follows passwordVisible, which the trailing Show/Hide button
                        // toggles. The label text flips with the same value.
                        val passwordTransformation = if (passwordVisible.value) {
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        }
                        // Has no keys, so the first lambda is kept for the whole time this call
                        // site stays in the composition. It writes into the password state field.
                        val onPasswordChange = remember {
                            { value: String -> password.value = value }
                        }
                        OutlinedTextField(
                            value = password.value,
                            onValueChange = onPasswordChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.provisioning_password_label)) },
                            trailingIcon = {
                                TextButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                                    Text(
                                        stringResource(
                                            if (passwordVisible.value) R.string.provisioning_hide_password
                                            else R.string.provisioning_show_password
                                        )
                                    )
                                }
                            },
                            supportingText = {
                                if (passwordError) {
                                    Text(stringResource(R.string.provisioning_password_length_hint))
                                }
                            },
                            isError = passwordError,
                            visualTransformation = passwordTransformation,
                            singleLine = true,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // A manual SSID must be 1..32 bytes without NUL characters.
                    val ssidValid = state.network.ssid.isNotBlank() ||
                        (manualSsid.value.encodeToByteArray().size in 1..32 && !manualSsid.value.contains('\u0000'))
                    // Connect is enabled only when both checks pass. For example, a scanned WPA
                    // network with a 5-byte password stays disabled. A manual network with SSID
                    // "Cafe" and OPEN manualAuth is enabled whatever the password field holds.
                    val canSubmit = ssidValid &&
                        (auth == WifiAuth.OPEN || password.value.encodeToByteArray().size in 8..63)
                    // Keyed on state and manualSsid. password is not a key because the lambda
                    // reads password.value only when clicked, so it always sends the current text.
                    val onConnectClick = remember(viewModel, state, manualSsid) {
                        { onSubmitPassword(viewModel, state, manualSsid, password) }
                    }
                    Button(
                        onClick = onConnectClick,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canSubmit,
                    ) {
                        Text(stringResource(R.string.provisioning_connect))
                    }
                }

                state is WifiProvisioningState.ConnectingWifi -> {
                    // Only the phase carried by ConnectingWifi is passed on, and
                    // ConnectionProgress decides how each phase looks.
                    ConnectionProgress(phase = state.phase)
                }

                // state.ssid is the network name this state carries, and it is filled into the
                // connected message.
                state is WifiProvisioningState.Success -> {
                    Text(
                        text = stringResource(R.string.provisioning_connected_message, state.ssid),
                        color = onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(16.dp))
                    // A new device gets two choices: continue to binding, or Later, which only
                    // navigates back. An existing device gets a single Done that also navigates
                    // back.
                    if (isNewDevice) {
                        Button(
                            onClick = onContinueBinding,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(stringResource(R.string.provisioning_continue_binding))
                        }
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = onNavigateBack,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(stringResource(R.string.common_later))
                        }
                    } else {
                        Button(
                            onClick = onNavigateBack,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(stringResource(R.string.common_done))
                        }
                    }
                }

                state is WifiProvisioningState.Error -> {
                    // Each error gets its own recovery action. Any error not listed gets a plain
                    // Retry that calls viewModel.reset().
                    when (state.error) {
                        is WifiProvisioningError.DeviceNotFound -> {
                            Text(
                                text = stringResource(R.string.provisioning_check_title),
                                color = onSurface,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = stringResource(R.string.provisioning_device_not_found_checks),
                                color = onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(Modifier.height(16.dp))

                            // Unlike the other errors, this one restarts the search through
                            // showSearch instead of calling viewModel.reset().
                            val onRetrySearchClick = remember(
                                requiredPermissions,
                                context,
                                viewModel,
                            ) {
                                { retrySearch(requiredPermissions, context, viewModel) }
                            }
                            // Shown after the check list, so the user reads the hints before
                            // retrying.
                            Button(
                                onClick = onRetrySearchClick,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(stringResource(R.string.common_retry))
                            }
                        }

                        is WifiProvisioningError.WifiAuthFailed -> {
                            // A rejected password can be retried or abandoned. returnToWifiSelection
                            // leads away from this network so another can be chosen.
                            val onRetryPasswordClick = remember(viewModel) {
                                {
                                    viewModel.editSubmittedPassword()
                                }
                            }
                            // Calls viewModel.editSubmittedPassword, which is a different path
                            // from returnToWifiSelection used by the outlined button below.
                            Button(
                                onClick = onRetryPasswordClick,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(stringResource(R.string.provisioning_retry_password))
                            }
                            Spacer(Modifier.height(8.dp))
                            val onChooseOtherNetworkClick = remember(viewModel) {
                                {
                                    viewModel.returnToWifiSelection()
                                }
                            }
                            OutlinedButton(
                                onClick = onChooseOtherNetworkClick,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(stringResource(R.string.provisioning_choose_other_network))
                            }
                        }

                        is WifiProvisioningError.WifiScanFailed -> {
                            // A failed Wi-Fi scan is retried through viewModel.rescanWifi instead
                            // of viewModel.reset.
                            val onRescanClick = remember(viewModel) {
                                { viewModel.rescanWifi() }
                            }
                            Button(
                                onClick = onRescanClick,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(stringResource(R.string.provisioning_rescan))
                            }
                        }

                        else -> {
                            val onRetryClick = remember(viewModel) {
                                { viewModel.reset() }
                            }
                            Button(
                                onClick = onRetryClick,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(stringResource(R.string.common_retry))
                            }
                        }
                    }
                }

                else -> {
                    // Any state that no branch above matches shows an indeterminate progress bar
                    // as a waiting view.
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = primary,
                    )
                }
            }

            // Reads the state again after the when, so the search bar and hint sit below the
            // machine list in the same column. It is true exactly when the SearchingDevice branch
            // ran.
            if (stateHolder.value is WifiProvisioningState.SearchingDevice) {
                Spacer(Modifier.height(16.dp))
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = primary)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.provisioning_searching_nearby),
                    color = onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    /**
     * The parameters shadow the fields of the same names, and the call site passes those fields
     * in. If every permission is already granted, the search starts at once. Otherwise the
     * launcher asks for the whole array, and its result goes to whatever callback owns the
     * launcher. An empty array counts as all granted, because all() returns true on no elements.
     */
    fun onPermissionButtonClick(
        requiredPermissions: Array<String>,
        viewModel: WifiProvisioningViewModel,
        permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        context: Context
    ) {
        val granted = requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) viewModel.showSearch() else permissionLauncher.launch(
            requiredPermissions
        )
    }

    /**
     * The cast throws if state is not ConfirmingDevice. It holds only because this is called from
     * the lambda built inside the ConfirmingDevice branch with that same state.
     */
    private fun connectConfirmedMachine(
        viewModel: WifiProvisioningViewModel,
        state: WifiProvisioningState
    ) {
        viewModel.connectSelected(
            (state as WifiProvisioningState.ConfirmingDevice).machine,
        )
    }

    /**
     * Builds a network with an empty SSID and the given auth and passes it to select, just like
     * tapping a scanned row. The empty SSID later makes the EnteringPassword branch show the SSID
     * field and the password-required question.
     */
    private fun onManualNetworkClick(
        viewModel: WifiProvisioningViewModel,
        manualAuth: WifiAuth
    ) {
        viewModel.select(
            WifiNetwork(
                ssid = "",
                rssi = -100,
                auth = manualAuth,
            )
        )
    }

    /**
     * The cast matches the EnteringPassword branch that builds this handler. A non-blank network
     * SSID is sent as is. A blank one is replaced by the typed manualSsid, which canSubmit has
     * already limited to 1..32 bytes with no NUL. The password is sent exactly as held in the
     * state.
     */
    private fun onSubmitPassword(
        viewModel: WifiProvisioningViewModel,
        state: WifiProvisioningState,
        manualSsid: MutableState<String>,
        password: MutableState<String>
    ) {
        val networkSsid = (state as WifiProvisioningState.EnteringPassword).network.ssid
        viewModel.submitPassword(
            ssid = networkSsid.ifBlank { manualSsid.value },
            password = password.value,
        )
    }

    /**
     * Goes straight to viewModel.showSearch, with none of the permission checks that
     * onPermissionButtonClick makes.
     */
    private fun retrySearch(
        requiredPermissions: Array<String>,
        context: Context,
        viewModel: WifiProvisioningViewModel
    ) {
        viewModel.showSearch()
    }
}
