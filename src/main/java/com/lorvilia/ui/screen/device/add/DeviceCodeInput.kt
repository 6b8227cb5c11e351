/*
 * Draws the pair-code field as one centred line in a large headline style with wide letter
 * spacing, so the digits read as separate characters. The field keeps nothing of its own: the
 * caller passes the current code and the enabled flag, and gets each edit and the Done key back.
 * With an empty code, the placeholder shows the code description, centred like the digits.
 */
package com.lorvilia.ui.screen.device.add

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvilia.R
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OutlineVariant as outlineVariant
import com.lorvilia.ui.theme.Primary as primary

/**
 * One wide field for the machine's pair code. It holds no state: every keystroke goes to
 * onCodeChange, which decides what is kept, and the keyboard's Done key calls onDone.
 */
@Composable
internal fun DeviceCodeInput(
    code: String,
    enabled: Boolean,
    onCodeChange: (String) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // KeyboardType.Number only asks for a digit keyboard; typed or pasted non-digits still reach
    // onCodeChange, so filtering is left to the caller. The caller's modifier is applied first,
    // then fillMaxWidth.
    OutlinedTextField(
        value = code,
        onValueChange = onCodeChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        textStyle = MaterialTheme.typography.headlineMedium.copy(
            color = onSurface,
            letterSpacing = 8.sp,
            textAlign = TextAlign.Center,
        ),
        placeholder = {
            Text(
                text = stringResource(R.string.device_pairing_code_description),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = primary,
            unfocusedBorderColor = outlineVariant,
        ),
    )
}
