/*
 * Shows a screen for renaming one device. It finds the device by id in the view model's device
 * list, falling back to the current device, and lets the user type a name or pick a preset chip.
 * Saving calls the view model's rename. On success it updates the stored list, replaces the
 * current device when the ids match, shows a toast and navigates back. On failure it shows a
 * snackbar, and the isSaving flag locks the button and swaps its label for a spinner while the
 * request runs.
 */
package com.lorvilia.ui.screen.device.rename

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.network.userMessageOr
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnPrimary as onPrimary
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.launch

/**
 * onNavigateBack is called both by the top bar's back icon and after a successful rename.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RenameDeviceScreen(
    deviceId: String,
    appViewModel: AppViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val devices by appViewModel.devices.collectAsState()
    val currentDevice by appViewModel.currentDevice.collectAsState()
    // Fall back to the current device when the id is not in the device list
    val device = devices.find { it.id == deviceId } ?: currentDevice.takeIf { it.id == deviceId }
    
    // Keyed on the resolved device id, so the field is reseeded when the device first resolves: if
    // the list is empty on first composition the field starts as "", then becomes the device's
    // name once a matching device arrives. While the id stays the same, typed text survives
    // recomposition.
    var newName by remember(device?.id) { mutableStateOf(device?.name ?: "") }
    // Not keyed on the device, so the saving lock persists across recompositions until the
    // coroutine clears it.
    var isSaving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Rebuilt from string resources on each composition; list order is the order the chips appear
    // in.
    val presetNames = listOf(
        stringResource(R.string.device_location_home),
        stringResource(R.string.device_location_office),
        stringResource(R.string.device_location_upstairs),
        stringResource(R.string.device_location_downstairs),
        stringResource(R.string.device_location_meeting_room)
    )
    
    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                            tint = onSurface
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surfaceBright
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground()
                .padding(paddingValues)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Current name
            Text(
                text = stringResource(R.string.device_current_name),
                style = MaterialTheme.typography.labelMedium,
                color = onSurfaceVariant
            )
            // Shows the not-found text when neither the device list nor the current device matches
            // deviceId.
            Text(
                text = device?.name ?: stringResource(R.string.device_not_found),
                style = MaterialTheme.typography.bodyLarge,
                color = onSurface
            )
            
            Spacer(modifier = Modifier.height(24.dp))

            // New name (custom or typed)
            OutlinedTextField(
                value = newName,
                onValueChange = { newName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.device_new_name)) },
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = stringResource(R.string.device_common_names),
                style = MaterialTheme.typography.labelMedium,
                color = onSurface
            )
            Spacer(modifier = Modifier.height(8.dp))
            // All preset chips sit in a single row with 8dp gaps between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                presetNames.forEach { preset ->
                    FilterChip(
                        selected = newName == preset,
                        onClick = { newName = preset },
                        label = {
                            Column {
                                Text(text = preset)
                            }
                        },
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }

            // Takes all remaining column height, which pushes the save button to the bottom of the
            // screen.
            Spacer(modifier = Modifier.weight(1f))
            
            // Rename button
            Button(
                onClick = {
                    if (device != null && newName.isNotBlank() && !isSaving) {
                        isSaving = true
                        scope.launch {
                            // The name is sent as typed, without trimming. isNotBlank only rejects
                            // all-whitespace input, so " Office " is sent with its spaces.
                            appViewModel.renameDevice(device.id, newName)
                                .onSuccess { updated ->
                                    appViewModel.updateDevice(updated)
                                    // Reads currentDevice.value at completion time rather than the
                                    // value captured during composition, so the comparison uses
                                    // whichever device is current when the response arrives.
                                    if (appViewModel.currentDevice.value.id == updated.id) {
                                        appViewModel.setCurrentDevice(updated)
                                    }
                                    // Uses the LocalContext captured at composition for both the
                                    // toast and its string.
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.device_rename_success),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // Called before isSaving is reset, so the flag is cleared only
                                    // after navigation has been requested.
                                    onNavigateBack()
                                }
                                .onFailure {
                                    // showSnackbar suspends until the snackbar is dismissed or
                                    // times out. Until then isSaving stays true and the button
                                    // keeps showing the spinner.
                                    snackbarHostState.showSnackbar(
                                        it.userMessage(context.getString(R.string.device_rename_failed))
                                    )
                                }
                            // Runs after either the success or the failure branch has finished,
                            // re-enabling the button for another attempt.
                            isSaving = false
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = device != null && newName.isNotBlank() && !isSaving,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    contentColor = onPrimary
                )
            ) {
                // The spinner replaces the label, so the button keeps its 56dp height and does not
                // shift the layout.
                if (isSaving) {
                    // The 12dp padding keeps the indicator inside the 56dp-tall button.
                    CircularProgressIndicator(
                        modifier = Modifier.padding(12.dp),
                        color = onPrimary
                    )
                } else {
                    Text(stringResource(R.string.device_save))
                }
            }
        }
    }
}

/**
 * Delegates to userMessageOr, passing the localized rename-failed text as the fallback message for
 * the snackbar.
 */
private fun Throwable.userMessage(defaultMessage: String): String = userMessageOr(defaultMessage)
