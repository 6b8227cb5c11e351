/*
 * Shows a titled, padded column of four cleaning choices, each drawn as a rounded card holding a
 * label, a short description and an arrow button. Tapping the card or its arrow passes that
 * choice's label to onSelect, so the caller gets the text resolved from the string resource in the
 * current language, not a fixed key. The choices come from the private CleanOption pairs built
 * during composition.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest

/**
 * Has no state of its own: the choices are rebuilt and shown in list order on every composition,
 * and the only output is the onSelect call.
 */
@Composable
fun CleanSelectorSheet(
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Built here because stringResource can only be called during composition; the order of this
    // list is the order the cards appear in, top to bottom.
    val options =
        listOf(
            CleanOption(
                type = stringResource(R.string.clean_coffee_path),
                description = stringResource(R.string.clean_coffee_path_description)
            ),
            CleanOption(
                type = stringResource(R.string.clean_milk_path),
                description = stringResource(R.string.clean_milk_path_description)
            ),
            CleanOption(
                type = stringResource(R.string.clean_deep),
                description = stringResource(R.string.clean_deep_description)
            ),
            CleanOption(
                type = stringResource(R.string.clean_descale),
                description = stringResource(R.string.clean_descale_description)
            )
        )

    // The caller's modifier is applied first, then full width and 20dp padding are added after it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(20.dp),
    ) {
        // The title's bottom padding and each card's 4dp vertical padding together set the gap
        // between the header and the first choice.
        Text(
            text = stringResource(R.string.clean_select_title),
            color = onSurface,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // Options
        options.forEach { option ->
            Surface(
                onClick = {
                    onSelect(option.type)
                },
                color = surfaceContainerLowest,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
            ) {
                // Card content is centred vertically, so the arrow stays level with a text block
                // of one to three lines.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text all the width the arrow button leaves, so long
                    // text is shortened with an ellipsis instead of pushing the button out of the
                    // row.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 12.dp)
                    ) {
                        // The label is kept to one line; if it is cut short on screen, onSelect
                        // still receives the full string.
                        Text(
                            text = option.type,
                            color = onSurface,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The description is capped at two lines, so each card is at most three
                        // text lines tall.
                        Text(
                            text = option.description,
                            color = onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // Calls onSelect with the same value as the card click, so both targets lead
                    // to the same result; widthIn(min = 48.dp) keeps the button at least 48dp
                    // wide.
                    TextButton(
                        onClick = { onSelect(option.type) },
                        modifier = Modifier.widthIn(min = 48.dp)
                    ) {
                        // The arrow is a literal glyph rather than a string resource, so it looks
                        // the same in every language.
                        Text(
                            text = "→",
                            color = onSurface,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            }
        }
    }
}

/** One cleaning choice: the label passed to onSelect, and the line under it. */
private data class CleanOption(
    val type: String,
    val description: String,
)
