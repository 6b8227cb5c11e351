/*
 * Builds the pair-code card's body as a lambda over the screen's two states: a header row, the
 * code field, a status line and, while binding, a progress bar. Typing writes only filtered digits
 * into inputCode, so pasting "12-34 567" stores "123456". The Done key calls the same
 * submitBinding as the screen's button, so both paths keep the same guard.
 */
package com.lorvilia.ui.screen.device.add

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.PrimaryFixed as primaryFixed

/**
 * The lambda reads the MutableState values directly, so changes to the code or binding flag
 * recompose it.
 */
internal fun pairCodeCardContent(
    inputCode: MutableState<String>,
    isBinding: MutableState<Boolean>,
    submitBinding: () -> Unit,
): @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // SpaceBetween puts the pairing-code label at the start and the six-digit note at the far
        // end of the full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.device_pairing_code),
                color = onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            // Primary colour and the smaller label style set the six-digit rule apart from the
            // title beside it.
            Text(
                stringResource(R.string.device_six_digits),
                color = primary,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // Input is disabled while binding so the code cannot change during a request in progress.
        DeviceCodeInput(
            code = inputCode.value,
            enabled = !isBinding.value,
            onCodeChange = {
                // Keep only digits, at most six of them
                inputCode.value = it.filter(Char::isDigit).take(6)
            },
            onDone = submitBinding
        )
        // One text slot shows the hint when idle and the binding status during a request.
        Text(
            stringResource(
                if (isBinding.value) {
                    R.string.device_binding
                } else {
                    R.string.device_pairing_hint
                }
            ),
            color = onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The indeterminate bar appears only while binding and is removed once the flag is
        // cleared.
        if (isBinding.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = primary,
                trackColor = primaryFixed
            )
        }
    }
}
