/*
 * Supplies ready-made button contents for the card shown when a brew finishes. Each is a RowScope
 * lambda that drops straight into a button's content slot. The card chooses which lambda goes
 * where; this object fixes only their text and layout.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R

/**
 * Each lambda is built once, on first use of this object, and every caller shares it. None
 * captures state, so all text comes from string resources. In the brew-again content, the refresh
 * icon has a null content description because the label beside it already names the action. The
 * icon is 18.dp, followed by a 6.dp gap before the label.
 */
internal object BrewCompleteCardSlots {
    /**
     * labelMedium is set here and in brewAgainContent, so those two buttons share one text size.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.brew_done),
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * The three children sit in the caller's Row in order: icon, gap, label. In right-to-left
     * layouts the Row mirrors, so the icon moves to the right of the label.
     */
    internal val brewAgainContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            Modifier.size(18.dp)
        )

        Spacer(
            Modifier.width(6.dp)
        )

        Text(
            text = stringResource(R.string.brew_again),
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * This label and the three below set no style, so their text takes whatever style the
     * enclosing button supplies.
     */
    internal val feedbackActionLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.brew_feedback_action))
    }

    internal val returnNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.brew_return_now))
    }

    internal val feedbackGoodLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.brew_feedback_good))
    }

    internal val feedbackLaterLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.brew_feedback_later))
    }
}
