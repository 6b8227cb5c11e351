/*
 * Shows the home's heading: a greeting line and, below it, a fixed subtitle, spaced 4 dp apart
 * with 4 dp above.
 */
package com.lorvilia.ui.screen.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant

/** Greets the signed-in user by nickname; a blank nickname gets the plain greeting. */
@Composable
internal fun HomeGreeting(nickname: String) {
    Column(
        modifier = Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A nickname made only of spaces counts as blank, so the greeting never shows an empty
        // name. Any other nickname fills the home_greeting format argument as given.
        Text(
            text = if (nickname.isBlank()) {
                stringResource(R.string.home_greeting_default)
            } else {
                stringResource(R.string.home_greeting, nickname)
            },
            style = MaterialTheme.typography.headlineSmall,
            color = onSurface,
        )
        Text(
            text = stringResource(R.string.home_greeting_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = onSurfaceVariant,
        )
    }
}
