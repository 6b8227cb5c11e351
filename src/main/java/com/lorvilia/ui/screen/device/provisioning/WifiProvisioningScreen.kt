/*
 * Renders a Compose screen that walks a machine through Wi-Fi setup: it needs Bluetooth scan and
 * connect permissions (fine location before Android 12), then finds the machine, picks a network
 * and joins it. The screen collects the view model's state and machine flows. Each state drives
 * the header icon, title, description and a three-step indicator, while the controls for each
 * state come from WifiProvisioningScreenContent. The screen forwards lifecycle stop and start
 * events to the view model and asks for confirmation before leaving while the machine is joining
 * Wi-Fi. Private helpers turn connection phases, errors and auth kinds into display strings.
 */
package com.lorvilia.ui.screen.device.provisioning

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.BluetoothSearching
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.ui.theme.SurfaceVariant as surfaceVariant

/**
 * Holds only UI-local input; all provisioning progress lives in the view model, which is read
 * through two collected State holders and driven by calls such as showSearch, showError and the
 * lifecycle callbacks below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WifiProvisioningScreen(
    onNavigateBack: () -> Unit,
    isNewDevice: Boolean,
    onContinueBinding: () -> Unit,
    model: WifiProvisioningViewModel = viewModel(),
) {
    // Kept as State holders rather than read into values, so the content below can be handed the
    // holders and read the latest value each time it recomposes.
    val state = model.state.collectAsState()
    val machines = model.machines.collectAsState()
    // The password and its visibility use plain remember and are reset when the activity is
    // recreated, while the manual SSID and its password flag use rememberSaveable and are
    // restored.
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val manualSsid = rememberSaveable { mutableStateOf("") }
    val manualRequiresPassword = rememberSaveable { mutableStateOf(true) }
    // Recomputed on every recomposition from the checkbox-like flag: true gives WPA2_PSK, false
    // gives OPEN, and there is no way to pick WPA3 or mixed for a manual network here.
    val manualAuth = if (manualRequiresPassword.value) WifiAuth.WPA2_PSK else WifiAuth.OPEN
    // Shared by the system back handler and the top bar's back button; the dialog below is shown
    // for as long as this is true, whatever the state is by then.
    val showLeaveConfirmation = remember { mutableStateOf(false) }
    // Clear the password input whenever another network is chosen
    LaunchedEffect((state.value as? WifiProvisioningState.EnteringPassword)?.network?.ssid) {
        // The effect key is the SSID while in EnteringPassword and null in every other state, so
        // the fields are also cleared when leaving that state, for example ssid "Home" to
        // ConnectingWifi gives key null and a rerun. Two networks with the same SSID keep the
        // typed password.
        password.value = ""; passwordVisible.value = false
    }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Chosen once per composition: on API 31 (S) and later the two Bluetooth runtime permissions,
    // earlier only fine location, which older Android versions require for Bluetooth scanning.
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
    // Rechecks every required permission against the system instead of trusting the launcher
    // result, so discovery starts only when all of them are granted; any missing one reports
    // PermissionDenied.
    fun startDiscoveryAfterPermission() {
        val granted = requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) model.showSearch() else model.showError(
            WifiProvisioningError.PermissionDenied,
        )
    }
    // The launcher's map is checked with all, which is true for an empty map; an empty or
    // cancelled result therefore falls through to startDiscoveryAfterPermission, whose recheck
    // then decides.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.all { it }) startDiscoveryAfterPermission() else model.showError(
            WifiProvisioningError.PermissionDenied,
        )
    }
    // Keyed on the lifecycle owner so the observer is moved if the owner changes, and removed on
    // dispose so a left screen stops forwarding events. Adding an observer to an already started
    // lifecycle replays ON_CREATE and ON_START, so onAppForeground also runs on first composition.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    // Only stop and start are forwarded; pause, resume and destroy are ignored
                    // here.
                    Lifecycle.Event.ON_STOP -> model.onAppBackground()
                    Lifecycle.Event.ON_START -> model.onAppForeground()
                    else -> Unit
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The system back asks for the same confirmation as the top bar's back while joining Wi-Fi.
    BackHandler(enabled = state.value is WifiProvisioningState.ConnectingWifi) {
        // When the handler is disabled, the system back press goes to the next enabled handler,
        // normally popping the screen without a prompt.
        showLeaveConfirmation.value = true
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
                            if (state.value is WifiProvisioningState.ConnectingWifi) {
                                // While the machine is joining Wi-Fi, back asks for confirmation
                                // instead of leaving at once.
                                showLeaveConfirmation.value =
                                    true
                            } else {
                                // In every state other than ConnectingWifi the back button leaves
                                // at once, including Success and Error.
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
            // Snapshotted once so the icon choice below works on a single value; the title and
            // description read state.value again, which is the same value within this composition.
            val currentState = state.value
            // Success and Error get their own icons, both network-choosing states show the router
            // icon, and every other state, including ConnectingWifi, shows the Bluetooth search
            // icon.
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
            // PreparingDevice has no branch of its own and gets the preparing title through else,
            // as would any state not listed.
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
            // Takes the raw state; the indicator derives its own stage number from it.
            ProvisioningStepIndicator(state = state.value)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                color = surfaceBright,
                tonalElevation = 1.dp,
            ) {
                // WifiProvisioningScreenContent is called with the screen's holders, and the value
                // it returns is invoked at once by the trailing (), so the state-specific body is
                // emitted inside this Column.
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The body for each state: its controls come from WifiProvisioningScreenContent,
                    // which takes the locals declared above.
                    WifiProvisioningScreenContent(
                        requiredPermissions = requiredPermissions,
                        context = context,
                        viewModel = model,
                        permissionLauncher = permissionLauncher,
                        manualAuth = manualAuth,
                        manualSsid = manualSsid,
                        isNewDevice = isNewDevice,
                        onContinueBinding = onContinueBinding,
                        onNavigateBack = onNavigateBack,
                        stateHolder = state,
                        machinesHolder = machines,
                        manualRequiresPassword = manualRequiresPassword,
                        password = password,
                        passwordVisible = passwordVisible,
                    )()
                }
            }
        }
    }
    // Dismissing by tapping outside or with the continue button only clears the flag; the confirm
    // button calls onNavigateBack directly and leaves the flag set.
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
                    // Limited to three lines with an ellipsis so a long translation cannot push
                    // the dialog's buttons out of shape.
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

/**
 * Maps the state to a stage from 0 to 2 and draws three numbered circles with labels. For example,
 * Error(WifiAuthFailed) gives stage 1: step 1 is filled primary, step 2 uses the error colour for
 * both circle and label, and step 3 stays surfaceVariant. Success falls to stage 2 with every
 * circle primary.
 */
@Composable
private fun ProvisioningStepIndicator(state: WifiProvisioningState) {
    val stage =
        when (state) {
            // Everything up to and including the encrypted session counts as finding the machine.
            WifiProvisioningState.PreparingDevice,
            WifiProvisioningState.SearchingDevice,
            is WifiProvisioningState.ConfirmingDevice,
            WifiProvisioningState.EstablishingEncryptedSession,
                -> 0

            // Scanning, choosing a network and typing its password count as the Wi-Fi step.
            WifiProvisioningState.ScanningWifi,
            is WifiProvisioningState.SelectingWifi,
            is WifiProvisioningState.EnteringPassword,
                -> 1

            is WifiProvisioningState.Error ->
                when (state.error) {
                    // Errors are placed on the step where they arise so the failing step is the
                    // one drawn in the error colour; the errors listed here mark step 1.
                    WifiProvisioningError.DeviceNotFound,
                    WifiProvisioningError.PermissionDenied,
                    WifiProvisioningError.BluetoothDisabled,
                        -> 0

                    // Wi-Fi scan, authentication and missing access point errors mark step 2;
                    // every other error, and every state not matched above such as ConnectingWifi
                    // and Success, uses stage 2.
                    WifiProvisioningError.WifiScanFailed,
                    WifiProvisioningError.WifiAuthFailed,
                    WifiProvisioningError.WifiApNotFound,
                        -> 1

                    else -> 2
                }

            else -> 2
        }
    // Success and Error are exclusive, so at most one of these flags is true.
    val hasSuccess = state is WifiProvisioningState.Success
    val hasError = state is WifiProvisioningState.Error
    // The third label reads as connecting only while in ConnectingWifi and as done in every other
    // state, including errors that land on stage 2.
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
                // Branch order matters: finished steps and the current step on success are caught
                // first, then the current step on error, then the current step in progress; later
                // steps stay surfaceVariant.
                val circleColor =
                    when {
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
                        // Numbers on filled circles (index up to stage) use surfaceBright for
                        // contrast, numbers on unfilled circles use onSurfaceVariant.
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
                            // Only the label of the current step turns red on error, matching the
                            // circle colour above.
                            errorHere -> MaterialTheme.colorScheme.error
                            index == stage -> primary
                            else -> onSurfaceVariant
                        },
                )
            }
        }
    }
}

/**
 * Shows an indeterminate bar, since no progress value is passed, and three phase lines. Only
 * SENDING_CREDENTIALS, CONNECTING_ROUTER and OBTAINING_IP can be highlighted; in any other phase,
 * such as CONNECTING or CHECKING_RESULT, no line is marked.
 */
@Composable
fun ConnectionProgress(phase: WifiConnectionPhase) {
    val items =
        listOf(
            WifiConnectionPhase.SENDING_CREDENTIALS to stringResource(R.string.provisioning_progress_sending),
            WifiConnectionPhase.CONNECTING_ROUTER to stringResource(R.string.provisioning_progress_router),
            WifiConnectionPhase.OBTAINING_IP to stringResource(R.string.provisioning_progress_address),
        )
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth(),
        color = primary
    )
    Spacer(Modifier.height(12.dp))
    // The active phase is marked by a leading bullet and primary colour, for example OBTAINING_IP
    // turns only the third line into "• " plus its label.
    items.forEach { (itemPhase, label) ->
        val active = phase == itemPhase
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
 * Objects are matched by equality and data-carrying states by type checks that smart-cast state to
 * reach its fields; EstablishingEncryptedSession and ScanningWifi have no branch and show the
 * keep-nearby text through else.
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

        state is WifiProvisioningState.EnteringPassword ->
            stringResource(
                R.string.provisioning_description_entering,
                state.network.ssid.ifBlank { stringResource(R.string.provisioning_manual_network) },
            )

        // While connecting, the description follows the current phase, so it changes as the view
        // model advances the phase.
        state is WifiProvisioningState.ConnectingWifi -> state.phase.displayText()
        state is WifiProvisioningState.Success ->
            stringResource(R.string.provisioning_description_success, state.ssid)

        state is WifiProvisioningState.Error -> state.error.displayText()
        else -> stringResource(R.string.provisioning_description_keep_nearby)
    }

/**
 * The when has no else branch, so adding a phase constant fails compilation until it is mapped
 * here.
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
 * Each fixed error maps to one localised string; Other is the only case carrying data and shows
 * its own message as given, without translation.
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
 * OPEN, mixed and unsupported are localised, while the two WPA names are fixed literals shown the
 * same in every language.
 */
@Composable
internal fun WifiAuth.displayName(): String =
    when (this) {
        WifiAuth.OPEN -> stringResource(R.string.provisioning_auth_open)
        WifiAuth.WPA2_PSK -> "WPA/WPA2"
        WifiAuth.WPA3_SAE -> "WPA3"
        WifiAuth.WPA2_WPA3_MIXED -> stringResource(R.string.provisioning_auth_mixed)
        WifiAuth.UNSUPPORTED -> stringResource(R.string.provisioning_auth_unsupported)
    }
