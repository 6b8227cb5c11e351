/*
 * Lets the user name a device right after it has been bound, then saves that name. The text field,
 * the location chips and the Complete button share three pieces of state: the name, the selected
 * tag and a saving flag. A chip tap selects that tag and, only while the name is blank, fills the
 * name from the tag's label. Complete launches appViewModel.renameDevice in the composition's
 * coroutine scope. On success it hands control to onCompleted; on failure it shows the error in a
 * snackbar and leaves the user on the screen.
 */
package com.lorvilia.ui.screen.device.bind

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.network.userMessageOr
import com.lorvilia.ui.theme.OnPrimary as onPrimary
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SecondaryContainer as secondaryContainer
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.launch

/**
 * 绑定成功 → 设备命名（可选标签）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BindSuccessScreen(
    deviceId: String,
    appViewModel: AppViewModel,
    onCompleted: () -> Unit
) {
    val context = LocalContext.current
    // Held with remember, so the typed name survives recomposition but not a configuration change.
    var deviceName by remember { mutableStateOf("") }
    // Holds the chip's resolved label text, not a resource id, and null means no chip is chosen.
    // It only drives the chip highlight; renameDevice receives only deviceName.
    var selectedTag by remember { mutableStateOf<String?>(null) }
    // Set while the rename request is in flight. It disables the button, blocks a second submit
    // and swaps the button label for a spinner.
    var isSaving by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so leaving the screen cancels a pending rename
    // coroutine.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Resource ids are turned into localized strings during composition. Chip selection then
    // compares these strings, so two resources with identical text would highlight together.
    val tags = listOf(
        R.string.device_location_home,
        R.string.device_location_office,
        R.string.device_location_upstairs,
        R.string.device_location_downstairs,
        R.string.device_location_meeting_room
    ).map { stringResource(it) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.device_bind_success_title)) })
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground()
                .padding(padding)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(32.dp))
            Icon(
                Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                tint = secondaryContainer
            )
            Spacer(Modifier.height(24.dp))
            Text(
                stringResource(R.string.device_bind_success_title),
                color = primary,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.device_name_prompt),
                color = onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(24.dp))

            OutlinedTextField(
                value = deviceName,
                onValueChange = { deviceName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.device_name_label)) },
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.device_location_tags),
                color = onSurface,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.align(Alignment.Start)
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                tags.forEach { tag ->
                    FilterChip(
                        selected = selectedTag == tag,
                        onClick = {
                            selectedTag = tag
                            if (deviceName.isBlank()) {
                                // Autofill runs only while the name is blank, so a typed name is
                                // never overwritten. Example: tapping the home chip on an empty
                                // field fills in the formatted home name. Tapping office
                                // afterwards moves the highlight but keeps the home-based name,
                                // because the field is no longer blank.
                                deviceName = context.getString(
                                    R.string.device_name_from_location,
                                    tag
                                )
                            }
                        },
                        label = { Text(tag) },
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }

            // The weighted spacer takes the remaining height, which pins the Complete button to
            // the bottom of the column.
            Spacer(Modifier.weight(1f))

            Button(
                onClick = {
                    if (deviceName.isBlank() || isSaving) return@Button
                    isSaving = true
                    scope.launch {
                        val result = appViewModel.renameDevice(deviceId, deviceName)
                        // isSaving is cleared before folding the result. On failure, the button is
                        // therefore usable again while the snackbar shows, since showSnackbar
                        // suspends until the snackbar is dismissed.
                        isSaving = false
                        // Success just calls onCompleted, so where the user goes next is decided
                        // by the caller. Failure picks a message through userMessage, falling back
                        // to the generic operation-failed string.
                        result.fold(
                            onSuccess = { onCompleted() },
                            onFailure = { err ->
                                snackbarHostState.showSnackbar(err.userMessage(context.getString(R.string.error_operation_failed)))
                            }
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = deviceName.isNotBlank() && !isSaving,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    contentColor = onPrimary
                )
            ) {
                // While saving, the spinner replaces the text, which keeps the button at its 56 dp
                // height.
                if (isSaving) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp))
                } else {
                    Text(
                        stringResource(R.string.button_complete),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }
    }
}

/**
 * A private wrapper that passes the fallback text on to userMessageOr, keeping the snackbar call
 * shorter.
 */
private fun Throwable.userMessage(defaultMessage: String): String =
    userMessageOr(defaultMessage)
