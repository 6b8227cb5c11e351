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
internal object `ComposableSingletons$BrewCompleteCardKt1` {
    // Start Lambda: 30674403 (ui/component/BrewCompleteCard.kt)
    internal val `lambda$30674403`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.brew_done),
            style = MaterialTheme.typography.labelMedium
        )
    }
    // End Lambda: 30674403

    // Start Lambda: 464137462 (ui/component/BrewCompleteCard.kt)
    internal val `lambda$464137462`: @Composable RowScope.() -> Unit = {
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
    // End Lambda: 464137462

    // Start Lambda: -596035199 (ui/component/BrewCompleteCard.kt)
    internal val `lambda$-596035199`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.brew_feedback_action))
    }
    // End Lambda: -596035199

    // Start Lambda: -1106164865 (ui/component/BrewCompleteCard.kt)
    internal val `lambda$-1106164865`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.brew_return_now))
    }
    // End Lambda: -1106164865

    // Start Lambda: 1532527813 (ui/component/BrewCompleteCard.kt)
    internal val `lambda$1532527813`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.brew_feedback_good))
    }
    // End Lambda: 1532527813

    // Start Lambda: 1729713607 (ui/component/BrewCompleteCard.kt)
    internal val `lambda$1729713607`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.brew_feedback_later))
    }
    // End Lambda: 1729713607
}
