/*
 * Draws a chat compose row: a text field that grows up to four lines, with a send button to its
 * right. The caller owns the text: every keystroke goes out through onTextChange and comes back as
 * text, and onSend fires only on a tap. While isSending is true, a small spinner replaces the send
 * arrow.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceBright as surfaceBright

/**
 * The chat's text field and send button. The button is off while a message is being sent and
 * while the text is blank; the caller still guards onSend itself.
 */
@Composable
fun ChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    isSending: Boolean,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier.fillMaxWidth(), color = surfaceBright, shadowElevation = 4.dp) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the field all the width left after the 8.dp gap and the button.
            // Past four lines the field stops growing and scrolls inside.
            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.chat_input_placeholder)) },
                shape = RoundedCornerShape(24.dp),
                maxLines = 4,
            )
            // Whitespace-only text such as "   " counts as blank, so the button stays disabled for
            // it.
            IconButton(onClick = onSend, enabled = !isSending && text.isNotBlank()) {
                if (isSending) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    // The arrow dims to 38% alpha while the text is blank, matching the disabled
                    // button. isSending is not checked here because the spinner takes the arrow's
                    // place then.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = stringResource(R.string.chat_send),
                        tint = if (text.isNotBlank()) primary else primary.copy(alpha = 0.38f),
                    )
                }
            }
        }
    }
}
