/*
 * Pairs a machine from a typed code. The screen holds the code and a binding flag as MutableState
 * objects and shares them with the card from pairCodeCardContent, which filters typing and locks
 * the field while the flag is set. The connect button and the keyboard's Done key both go through
 * one submit lambda, which starts at most one bindDeviceAndReport at a time. The screen's own
 * snackbar host is handed to that bind.
 */
package com.lorvilia.ui.screen.device.add

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.OnPrimary as onPrimary
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.launch

/**
 * Binds a machine by the 6-digit pair code shown on it. The new machine's id goes to onSuccess; a
 * failure shows its message and keeps the code for another try.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddDeviceScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onSuccess: (String) -> Unit,
) {
    // Captured during composition and passed to the bind, which runs in a coroutine where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Tied to this screen's composition, so a bind that is still running is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // rememberSaveable restores the typed code across configuration changes, but isBinding below
    // uses plain remember, so it starts false again after recreation.
    val inputCode = rememberSaveable { mutableStateOf("") }
    val isBinding = remember { mutableStateOf(false) }
    // Drives only the button's enabled state; for example "12345" gives false, and so does any
    // code while a bind runs.
    val canSubmit = inputCode.value.length == 6 && !isBinding.value
    // The keyboard's Done key and the button share this, so neither starts a bind for a short code
    // or a second bind while one runs.
    val submitBinding: () -> Unit = {
        if (inputCode.value.length == 6 && !isBinding.value) {
            // The flag is set before the launch, so a second tap in the same frame finds it true
            // and returns without starting another bind.
            isBinding.value = true
            scope.launch {
                // This screen never sets isBinding back to false itself, so the flag is handed
                // over along with the pair code, the snackbar host and onSuccess.
                bindDeviceAndReport(
                    appViewModel = viewModel,
                    pairCode = inputCode.value,
                    onBindSuccess = onSuccess,
                    snackbarHostState = snackbarHostState,
                    context = context,
                    isBinding = isBinding,
                )
            }
        }
    }

    // The snackbar host here is the same one that bindDeviceAndReport receives.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.device_add_title)) },
                navigationIcon = navigateBackIcon(onBack),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceBright),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .appScreenBackground()
                .padding(padding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = stringResource(R.string.device_pairing_instructions),
                style = MaterialTheme.typography.bodyMedium,
                color = onSurfaceVariant,
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = surfaceContainerLowest,
                shadowElevation = 1.dp,
            ) {
                // pairCodeCardContent returns a composable lambda, so the trailing () invokes it
                // here inside the Surface.
                pairCodeCardContent(
                    inputCode = inputCode,
                    isBinding = isBinding,
                    submitBinding = submitBinding,
                )()
            }
            // Takes all the free height of the full-size column, which pins the connect button to
            // the bottom.
            Spacer(Modifier.weight(1f))
            Button(
                onClick = submitBinding,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    contentColor = onPrimary,
                ),
            ) {
                Text(
                    text = stringResource(R.string.device_connect_title),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
