/*
 * Renders one flavor word as a single-line pill. Its text colour comes from flavorColor for the
 * given key, and a word too long for the space ends in an ellipsis instead of wrapping.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvilia.ui.theme.MilkWhite

/**
 * A still flavor word on the dark flavor card, drawn in the flavor's own colour; used when the
 * words do not float.
 */
@Composable
internal fun FlavorChip(
    label: String,
    flavorKey: String,
    modifier: Modifier = Modifier,
) {
    // The background comes before the padding, so the 12% MilkWhite pill covers the text plus its
    // 12dp by 6dp inset. The 99dp corner radius is larger than half of any chip height here, so
    // the ends are fully round.
    Text(
        text = label,
        modifier = modifier
            .background(MilkWhite.copy(alpha = 0.12f), RoundedCornerShape(99.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = flavorColor(flavorKey),
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
