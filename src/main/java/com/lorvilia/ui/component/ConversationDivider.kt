/*
 * Draws a full-width row with a label between two dividers. The dividers split the leftover width
 * equally, which keeps the label centred. The label joins the new-conversation string and the
 * formatted start time with a middle dot.
 */
package com.lorvilia.ui.component

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.model.ChatMessage
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.OutlineVariant as outlineVariant

/** The line between two chat conversations, with the time the new one began. */
@Composable
fun ConversationDivider(
    data: ChatMessage.ConversationDivider,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // timestamp is taken as epoch milliseconds. FORMAT_SHOW_TIME gives only the clock time, in the
    // device's 12- or 24-hour setting, so a conversation from another day shows no date.
    val time = DateUtils.formatDateTime(context, data.timestamp, DateUtils.FORMAT_SHOW_TIME)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = outlineVariant)
        Text(
            text = "${stringResource(R.string.chat_new_conversation)} · $time",
            color = onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = outlineVariant)
    }
}
