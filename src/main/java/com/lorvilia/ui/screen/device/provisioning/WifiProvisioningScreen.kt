package com.lorvilia.ui.screen.device.provisioning

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.BluetoothSearching
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvilia.R
import com.lorvilia.provisioning.WifiAuth
import com.lorvilia.provisioning.WifiProvisioningError
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.onSurface
import com.lorvilia.ui.theme.onSurfaceVariant
import com.lorvilia.ui.theme.primary
import com.lorvilia.ui.theme.surfaceBright
import com.lorvilia.ui.theme.surfaceVariant

@Composable
fun WifiProvisioningScreen(
    onNavigateBack: () -> Unit,
    isNewDevice: Boolean,
    onContinueBinding: () -> Unit,
    model: WifiProvisioningViewModel = viewModel(),
) {
    val state = model.state.collectAsState()
    val machines = model.machines.collectAsState()
    // Held with remember, not rememberSaveable, so the password is not written to saved state and
    // is empty again after activity recreation. The manual SSID and password flag below do survive
    // recreation.
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val manualSsid = rememberSaveable { mutableStateOf("") }
    val manualRequiresPassword = rememberSaveable { mutableStateOf(true) }
    // Manual entry offers only two auth types: WPA2_PSK when a password is required, OPEN
    // otherwise.
    val manualAuth = if (manualRequiresPassword.value) WifiAuth.WPA2_PSK else WifiAuth.OPEN
    val showLeaveConfirmation = remember { mutableStateOf(false) }
    // Clear the password input whenever another network is chosen
    LaunchedEffect((state.value as? WifiProvisioningState.EnteringPassword)?.network?.ssid) {
        password.value = ""; passwordVisible.value = false
    }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // On Android 12 (API 31) and up, Bluetooth scanning uses the runtime Bluetooth permissions.
    // Older versions require fine location for Bluetooth scans. Remembered so the same array is
    // both checked and requested.
    val requiredPermissions = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
    // Checks every permission again through the context instead of relying on the launcher result,
    // and starts the search only when all are granted.
    fun startDiscoveryAfterPermission() {
        val granted = requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) model.showSearch() else model.showError(
            WifiProvisioningError.PermissionDenied,
        )
    }
    // all on an empty result map is true, so a result with no entries still goes on to
    // startDiscoveryAfterPermission, whose own check then reports PermissionDenied. Any denied
    // entry reports PermissionDenied directly.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.all { it }) startDiscoveryAfterPermission() else model.showError(
            WifiProvisioningError.PermissionDenied,
        )
    }
    // Keyed on the lifecycle owner, so the observer is re-registered if the owner changes. The
    // host's stop and start tell the model the app went to background or foreground. Removing it
    // on dispose stops calls into the model once the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_STOP -> model.onAppBackground()
                    Lifecycle.Event.ON_START -> model.onAppForeground()
                    else -> Unit
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(R.string.provisioning_screen_title))
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (state.value.isInteractionLocked) {
                                // While interaction is locked, back asks for confirmation instead
                                // of leaving at once.
                                showLeaveConfirmation.value =
                                    true
                            } else {
                                onNavigateBack()
                            }
                        },
                        modifier = Modifier.semantics { role = Role.Button },
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription =
                                stringResource(R.string.provisioning_close),
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = surfaceBright,
                    ),
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .appScreenBackground()
                    .padding(padding)
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            val currentState = state.value
            // SelectingWifi and EnteringPassword share the router icon. Every other state except
            // Success and Error uses the Bluetooth search icon.
            Icon(
                when (currentState) {
                    is WifiProvisioningState.Success -> Icons.Default.CheckCircle
                    is WifiProvisioningState.Error -> Icons.Default.ErrorOutline
                    is WifiProvisioningState.SelectingWifi -> Icons.Default.Router
                    is WifiProvisioningState.EnteringPassword -> Icons.Default.Router
                    else -> Icons.AutoMirrored.Filled.BluetoothSearching
                },
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = primary,
            )
            // PreparingDevice and any state not listed fall to the preparing title.
            val title = when (state.value) {
                WifiProvisioningState.SearchingDevice ->
                    stringResource(R.string.provisioning_title_searching_device)

                is WifiProvisioningState.ConfirmingDevice ->
                    stringResource(R.string.provisioning_title_confirming_device)

                WifiProvisioningState.EstablishingEncryptedSession ->
                    stringResource(R.string.provisioning_title_secure_session)

                WifiProvisioningState.ScanningWifi -> stringResource(R.string.provisioning_title_scanning_wifi)
                is WifiProvisioningState.SelectingWifi -> stringResource(R.string.provisioning_title_selecting_wifi)
                is WifiProvisioningState.EnteringPassword ->
                    stringResource(R.string.provisioning_title_entering_password)

                is WifiProvisioningState.ConnectingWifi ->
                    stringResource(R.string.provisioning_title_connecting_wifi)

                is WifiProvisioningState.Success -> stringResource(R.string.provisioning_title_success)
                is WifiProvisioningState.Error -> stringResource(R.string.provisioning_title_error)
                else -> stringResource(R.string.provisioning_title_preparing)
            }
            Text(
                title,
                color = onSurface,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = description(state.value),
                style = MaterialTheme.typography.bodyMedium,
                color = onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            ProvisioningStepIndicator(state = state.value)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                color = surfaceBright,
                tonalElevation = 1.dp,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Bound to current so each branch can read its state's fields after the smart
                    // cast.
                    when (val current = state.value) {
                        WifiProvisioningState.PreparingDevice ->
                            CircularProgressIndicator()

                        // Requests permissions only when at least one is missing. With all
                        // granted, the search starts directly.
                        WifiProvisioningState.SearchingDevice -> Button(
                            onClick = {
                                val missing =
                                    requiredPermissions.any { permission ->
                                        ContextCompat.checkSelfPermission(
                                            context,
                                            permission,
                                        ) != PackageManager.PERMISSION_GRANTED
                                    }
                                if (missing) permissionLauncher.launch(requiredPermissions)
                                else model.showSearch()
                            },
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .semantics { role = Role.Button },
                        ) {
                            Text(
                                stringResource(R.string.provisioning_searchSpoolMe),
                            )
                        }

                        is WifiProvisioningState.ConfirmingDevice -> {
                            Text(
                                text =
                                    stringResource(
                                        R.string.provisioning_claim_question,
                                        current.machine.displaySuffix,
                                    ),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }

                        WifiProvisioningState.EstablishingEncryptedSession -> {
                            CircularProgressIndicator()
                        }

                        WifiProvisioningState.ScanningWifi -> CircularProgressIndicator()
                        is WifiProvisioningState.SelectingWifi -> current.networks.forEach { network ->
                            val isPreviouslyUsedNetwork =
                                model.hasSuccessfullyUsedWifi(
                                    network.ssid,
                                )
                            // Networks already used successfully go straight through
                            // rememberedNetwork without the password step. Others clear the
                            // password field and open the password state. Unsupported networks
                            // stay listed but disabled.
                            OutlinedButton(
                                onClick = {
                                    if (isPreviouslyUsedNetwork) {
                                        model.rememberedNetwork(network)
                                    } else {
                                        password.value = ""; passwordVisible.value = false
                                        model.chooseNetwork(network)
                                    }
                                },
                                enabled = network.supported,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .semantics { contentDescription = "WLAN auswählen: ${network.ssid}" },
                            ) {
                                Column(
                                    Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(
                                        network.ssid,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // For supported networks the detail line shows auth type and
                                    // visibility. The visibility words are literals, not string
                                    // resources.
                                    val detail =
                                        if (
                                            network.supported
                                        ) {
                                            "${network.auth.displayName()} · ${if (network.hidden) "versteckt" else "sichtbar"}"
                                        } else stringResource(R.string.provisioning_wifi_not_supported)
                                    Text(
                                        detail,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }

                        is WifiProvisioningState.EnteringPassword -> {
                            // Networks that need no password skip the field. The open button
                            // submits an empty string with no length check.
                            if (current.network.requiresPassword) {
                                // WPA/WPA2 passphrases are 8 to 63 characters. The field error is
                                // cleared as soon as the length enters that range: 7 characters
                                // keep it, 8 clear it, 64 keep it. length counts UTF-16 units, not
                                // bytes. The field is drawn as an error only when the error text
                                // contains "Passwort"; other field errors appear as supporting
                                // text without error styling.
                                OutlinedTextField(
                                    value = password.value,
                                    onValueChange = {
                                        password.value = it; if (it.length >= 8 && it.length <= 63) model.clearFieldError()
                                    },
                                    label = { Text(stringResource(R.string.provisioning_wlan_password)) },
                                    singleLine = true,
                                    visualTransformation =
                                        if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                                    keyboardOptions =
                                        KeyboardOptions(
                                            keyboardType = KeyboardType.Password,
                                            imeAction = ImeAction.Go,
                                        ),
                                    keyboardActions =
                                        KeyboardActions(
                                            onGo = {
                                                if (
                                                    password.value.length in 8..63 &&
                                                    !current.isSubmitting
                                                ) {
                                                    // The Go action repeats the button's guard, so the
                                                    // keyboard cannot submit a short or overlong
                                                    // password, or submit again while a request is
                                                    // running.
                                                    model.submitPassword(password.value)
                                                }
                                            },
                                        ),
                                    trailingIcon =
                                        {
                                            IconButton(
                                                onClick = {
                                                    passwordVisible.value =
                                                        !passwordVisible.value
                                                },
                                                modifier =
                                                    Modifier.semantics {
                                                        role = Role.Button
                                                    },
                                            ) {
                                                Icon(
                                                    imageVector =
                                                        if (passwordVisible.value) {
                                                            Icons.Default.VisibilityOff
                                                        } else {
                                                            Icons.Default.Visibility
                                                        },
                                                    contentDescription =
                                                        if (
                                                            passwordVisible.value
                                                        ) {
                                                            stringResource(R.string.provisioning_hidePassword)
                                                        } else {
                                                            stringResource(R.string.provisioning_showPassword)
                                                        },
                                                )
                                            }
                                        },
                                    isError = current.fieldError?.contains("Passwort") == true,
                                    supportingText = current.fieldError?.let { error -> { Text(error) } },
                                    enabled = !current.isSubmitting,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                Button(
                                    onClick = {
                                        model.submitPassword(password.value)
                                    },
                                    enabled =
                                        password.value.length in 8..63 &&
                                            !current.isSubmitting,
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .semantics { role = Role.Button },
                                ) {
                                    Text(
                                        if (
                                            current.isSubmitting
                                        ) {
                                            stringResource(R.string.provisioning_testWifi)
                                        } else {
                                            stringResource(R.string.provisioning_continue)
                                        },
                                    )
                                }
                            } else OutlinedButton(
                                onClick = { model.submitPassword("") },
                                enabled = !current.isSubmitting,
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .semantics { role = Role.Button },
                            ) {
                                Text(
                                    if (
                                        current.isSubmitting
                                    ) {
                                        stringResource(R.string.provisioning_testWifi)
                                    } else {
                                        stringResource(R.string.provisioning_open)
                                    },
                                )
                            }
                        }

                        is WifiProvisioningState.ConnectingWifi -> {
                            CircularProgressIndicator()
                            ConnectionProgress(current.phase)
                        }

                        is WifiProvisioningState.Success ->
                            SuccessActions(
                                isNewDevice,
                                current.ssid,
                                current.savedForNextUse,
                                onContinueBinding,
                                onNavigateBack,
                            )

                        is WifiProvisioningState.Error -> {
                            // locationStage decides the body. Before the router is confirmed, the
                            // troubleshooting hints show. After it, the success actions show with
                            // savedForNextUse forced to true. UNKNOWN adds nothing here.
                            when (current.error.locationStage) {
                                WifiLocationStage.BEFORE_ROUTER_CONFIRMED ->
                                    WifiTroubleshooting(current.error)

                                // selectedSsid may be null here, in which case the literal
                                // "Router" is shown as the network name.
                                WifiLocationStage.AFTER_ROUTER_CONFIRMED ->
                                    SuccessActions(
                                        isNewDevice,
                                        model.selectedSsid.value ?: "Router",
                                        true,
                                        onContinueBinding,
                                        onNavigateBack,
                                    )

                                WifiLocationStage.UNKNOWN -> {}
                            }
                            // SessionFailed, DeviceNotFound and ConnectionFailed restart the whole
                            // search. Every other error except BluetoothDisabled offers a retry of
                            // the current step. BluetoothDisabled gets neither button.
                            if (
                                current.error in
                                listOf(
                                    WifiProvisioningError.SessionFailed,
                                    WifiProvisioningError.DeviceNotFound,
                                    WifiProvisioningError.ConnectionFailed,
                                )
                            ) {
                                Button(
                                    onClick = { model.resetSearch() },
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .semantics { role = Role.Button },
                                ) {
                                    Text(
                                        stringResource(R.string.provisioning_restart),
                                    )
                                }
                            } else if (current.error !is WifiProvisioningError.BluetoothDisabled) {
                                TextButton(
                                    onClick = { model.retryCurrentStep() },
                                    modifier = Modifier.semantics { role = Role.Button },
                                ) {
                                    Text(
                                        stringResource(R.string.provisioning_retry),
                                    )
                                }
                            }
                            // Cancel appears only before the router is confirmed. After it, the
                            // offer is to pick another network. That reuses the last SSID and
                            // auth, falling back to an empty SSID and UNSUPPORTED when none is
                            // stored. UNKNOWN gets neither button.
                            if (
                                current.error.locationStage ==
                                WifiLocationStage.BEFORE_ROUTER_CONFIRMED
                            ) {
                                TextButton(
                                    onClick = onNavigateBack,
                                    modifier = Modifier.semantics { role = Role.Button },
                                ) {
                                    Text(
                                        stringResource(R.string.provisioning_cancel),
                                    )
                                }
                            } else if (
                                current.error.locationStage ==
                                WifiLocationStage.AFTER_ROUTER_CONFIRMED
                            ) {
                                TextButton(
                                    onClick = {
                                        model.useManualSsid(
                                            model.selectedSsid.value ?: "",
                                            model.lastAuth.value ?: WifiAuth.UNSUPPORTED,
                                        )
                                    },
                                    modifier = Modifier.semantics { role = Role.Button },
                                ) {
                                    Text(
                                        stringResource(R.string.provisioning_choose_other_wifi),
                                    )
                                }
                            }
                        }
                    }
                    // Shown in any state whose showSpoolManagerLink is set. It leaves the screen
                    // through onNavigateBack.
                    if (state.value.showSpoolManagerLink)
                        TextButton(
                            onClick =
                                onNavigateBack,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .semantics { role = Role.Button },
                        ) {
                            Text(
                                stringResource(R.string.provisioning_goToSpools),
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    // The machine list shows while searching, while selecting Wi-Fi, on error and
                    // while confirming a device. It counts as searching in all of these but
                    // ConfirmingDevice, and only ConfirmingDevice passes a selected machine key.
                    // Confirm and connect both call selectMachine.
                    if (
                        state.value is WifiProvisioningState.SearchingDevice ||
                        state.value is WifiProvisioningState.SelectingWifi ||
                        state.value is WifiProvisioningState.Error ||
                        state.value is WifiProvisioningState.ConfirmingDevice
                    ) {
                        WifiProvisioningMachineList(
                            machines = machines.value,
                            searching =
                                state.value is WifiProvisioningState.SearchingDevice ||
                                    state.value is WifiProvisioningState.SelectingWifi ||
                                    state.value is WifiProvisioningState.Error,
                            selectedMachineKey = (state.value as? WifiProvisioningState.ConfirmingDevice)?.machine?.key,
                            onConfirm = model::selectMachine,
                            onConnect = model::selectMachine,
                            onManualScan = model::showManualScan,
                            onManualConnect = { model.connectManual(manualSsid.value, manualAuth) },
                            manualSsid = manualSsid.value,
                            onManualSsidChange = { manualSsid.value = it },
                            manualRequiresPassword = manualRequiresPassword.value,
                            onManualRequiresPasswordChange = {
                                manualRequiresPassword.value = it
                            },
                            error = (state.value as? WifiProvisioningState.Error)?.error,
                        )
                    }
                }
            }
        }
    }
    // Confirming leaves through onNavigateBack without clearing the flag. Dismissing, or the
    // continue button, only closes the dialog.
    if (showLeaveConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showLeaveConfirmation.value = false },
            title =
                { Text(
                    stringResource(R.string.provisioning_leaveSetup),
                    modifier = Modifier.semantics { heading() },
                ) },
            text = {
                Text(
                    stringResource(R.string.provisioning_setupMayOngoing),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = onNavigateBack,
                ) {
                    Text(
                        stringResource(R.string.provisioning_leaveAnyway),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showLeaveConfirmation.value = false },
                ) {
                    Text(stringResource(R.string.provisioning_continueSetup))
                }
            },
        )
    }
}

@Composable
private fun ProvisioningStepIndicator(state: WifiProvisioningState) {
    // Maps the state to step index 0 to 2. Errors map to the step where they arose. For example,
    // WifiAuthFailed gives 1, so step 1 is filled, step 2 is drawn in the error colour and step 3
    // stays grey. ConnectingWifi, Success and any unlisted error fall to 2.
    val stage =
        when (state) {
            WifiProvisioningState.PreparingDevice,
            WifiProvisioningState.SearchingDevice,
            is WifiProvisioningState.ConfirmingDevice,
            WifiProvisioningState.EstablishingEncryptedSession,
                -> 0

            WifiProvisioningState.ScanningWifi,
            is WifiProvisioningState.SelectingWifi,
            is WifiProvisioningState.EnteringPassword,
                -> 1

            is WifiProvisioningState.Error ->
                when (state.error) {
                    WifiProvisioningError.DeviceNotFound,
                    WifiProvisioningError.PermissionDenied,
                    WifiProvisioningError.BluetoothDisabled,
                        -> 0

                    WifiProvisioningError.WifiScanFailed,
                    WifiProvisioningError.WifiAuthFailed,
                    WifiProvisioningError.WifiApNotFound,
                        -> 1

                    else -> 2
                }

            else -> 2
        }
    val hasSuccess = state is WifiProvisioningState.Success
    val hasError = state is WifiProvisioningState.Error
    // The third label reads as connecting only during ConnectingWifi and as done in every other
    // state.
    val steps =
        listOf(
            stringResource(R.string.provisioning_step_find_machine),
            stringResource(R.string.provisioning_step_choose_wifi),
            stringResource(
                if (state is WifiProvisioningState.ConnectingWifi) R.string.provisioning_step_connecting
                else R.string.provisioning_step_done,
            ),
        )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        steps.forEachIndexed { index, label ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                val errorHere = hasError && index == stage
                val circleColor =
                    when {
                        // Order matters. A finished step, or the current step on success, is
                        // filled first, so Success at stage 2 draws all three circles in primary.
                        // Only after that is the current step coloured as an error.
                        index < stage || hasSuccess && index == stage -> primary
                        index == stage && hasError -> MaterialTheme.colorScheme.error
                        index == stage -> primary
                        else -> surfaceVariant
                    }
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = RoundedCornerShape(50),
                    color = circleColor,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // Numbers on filled circles, up to and including the current step, use the
                        // light surface colour so they stand out against the fill.
                        Text(
                            text = (index + 1).toString(),
                            style = MaterialTheme.typography.labelMedium,
                            color =
                                if (index <= stage) surfaceBright else onSurfaceVariant,
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall,
                    color =
                        when {
                            errorHere -> MaterialTheme.colorScheme.error
                            index == stage -> primary
                            else -> onSurfaceVariant
                        },
                )
            }
        }
    }
}

@Composable
fun ConnectionProgress(phase: WifiConnectionPhase) {
    // Only three of the seven phases are listed. During RESTORING_RESULT, CONNECTING,
    // CHECKING_RESULT or RESTORING_PREVIOUS_WIFI, no row is marked active.
    val items =
        listOf(
            WifiConnectionPhase.SENDING_CREDENTIALS to stringResource(R.string.provisioning_progress_sending),
            WifiConnectionPhase.CONNECTING_ROUTER to stringResource(R.string.provisioning_progress_router),
            WifiConnectionPhase.OBTAINING_IP to stringResource(R.string.provisioning_progress_address),
        )
    // No progress value is passed, so the bar is indeterminate. It shows activity, not how far the
    // phases have got.
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth(),
        color = primary
    )
    Spacer(Modifier.height(12.dp))
    items.forEach { (itemPhase, label) ->
        val active = phase == itemPhase
        // The active row gets a bullet as well as the primary colour, so the active step is not
        // marked by colour alone.
        Text(
            text = if (active) "• $label" else label,
            style = MaterialTheme.typography.bodyMedium,
            color =
                if (active) primary else onSurfaceVariant,
        )
        Spacer(Modifier.height(4.dp))
    }
    Spacer(Modifier.height(8.dp))
    Text(
        text = stringResource(R.string.provisioning_progress_hint),
        style = MaterialTheme.typography.bodySmall,
        color = onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}

/**
 * Object states are matched with ==, classes with is. EstablishingEncryptedSession and
 * ScanningWifi are not listed and fall to the keep-nearby text.
 */
@Composable
private fun description(state: WifiProvisioningState): String =
    when {
        state == WifiProvisioningState.PreparingDevice ->
            stringResource(R.string.provisioning_description_preparing)

        state == WifiProvisioningState.SearchingDevice ->
            stringResource(R.string.provisioning_description_searching)

        state is WifiProvisioningState.ConfirmingDevice ->
            stringResource(R.string.provisioning_description_confirming, state.machine.displaySuffix)

        state is WifiProvisioningState.SelectingWifi ->
            stringResource(R.string.provisioning_description_selecting)

        // A blank SSID is replaced by the manual network label.
        state is WifiProvisioningState.EnteringPassword ->
            stringResource(
                R.string.provisioning_description_entering,
                state.network.ssid.ifBlank { stringResource(R.string.provisioning_manual_network) },
            )

        state is WifiProvisioningState.ConnectingWifi -> state.phase.displayText()
        state is WifiProvisioningState.Success ->
            stringResource(R.string.provisioning_description_success, state.ssid)

        state is WifiProvisioningState.Error -> state.error.displayText()
        else -> stringResource(R.string.provisioning_description_keep_nearby)
    }

/**
 * There is no else branch, so adding a phase fails compilation until it is given a text here.
 */
@Composable
private fun WifiConnectionPhase.displayText(): String =
    stringResource(
        when (this) {
            WifiConnectionPhase.RESTORING_RESULT -> R.string.provisioning_phase_restoring
            WifiConnectionPhase.CONNECTING -> R.string.provisioning_phase_connecting
            WifiConnectionPhase.SENDING_CREDENTIALS -> R.string.provisioning_phase_sending
            WifiConnectionPhase.CONNECTING_ROUTER -> R.string.provisioning_phase_router
            WifiConnectionPhase.CHECKING_RESULT -> R.string.provisioning_phase_checking
            WifiConnectionPhase.OBTAINING_IP -> R.string.provisioning_phase_address
            WifiConnectionPhase.RESTORING_PREVIOUS_WIFI -> R.string.provisioning_phase_restoring_wifi
        },
    )

/**
 * Exhaustive over the error type. Other shows its own message as given, without a string resource.
 */
@Composable
private fun WifiProvisioningError.displayText(): String =
    when (this) {
        WifiProvisioningError.BluetoothNotSupported -> stringResource(R.string.provisioning_error_bluetooth_unsupported)
        WifiProvisioningError.PermissionDenied -> stringResource(R.string.provisioning_error_permission)
        WifiProvisioningError.BluetoothDisabled -> stringResource(R.string.provisioning_error_bluetooth_disabled)
        WifiProvisioningError.DeviceNotFound -> stringResource(R.string.provisioning_error_device_not_found)
        WifiProvisioningError.ConnectionFailed -> stringResource(R.string.provisioning_error_connection)
        WifiProvisioningError.SessionFailed -> stringResource(R.string.provisioning_error_session)
        WifiProvisioningError.WifiScanFailed -> stringResource(R.string.provisioning_error_wifi_scan)
        WifiProvisioningError.WifiAuthFailed -> stringResource(R.string.provisioning_error_wifi_auth)
        WifiProvisioningError.WifiApNotFound -> stringResource(R.string.provisioning_error_wifi_not_found)
        WifiProvisioningError.WifiDhcpFailed -> stringResource(R.string.provisioning_error_dhcp)
        WifiProvisioningError.Generic -> stringResource(R.string.provisioning_error_generic)
        WifiProvisioningError.DeviceReenteredSetup -> stringResource(R.string.provisioning_error_device_reentered)
        WifiProvisioningError.ResultUnavailable -> stringResource(R.string.provisioning_error_result_unavailable)
        is WifiProvisioningError.Other -> message
    }

/**
 * The WPA labels are fixed literals. Only open, mixed and unsupported come from string resources.
 */
@Composable
private fun WifiAuth.displayName(): String =
    when (this) {
        WifiAuth.OPEN -> stringResource(R.string.provisioning_auth_open)
        WifiAuth.WPA2_PSK -> "WPA/WPA2"
        WifiAuth.WPA3_SAE -> "WPA3"
        WifiAuth.WPA2_WPA3_MIXED -> stringResource(R.string.provisioning_auth_mixed)
        WifiAuth.UNSUPPORTED -> stringResource(R.string.provisioning_auth_unsupported)
    }
