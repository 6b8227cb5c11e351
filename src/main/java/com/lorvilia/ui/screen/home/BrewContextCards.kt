/*
 * Lays out the home's two context cards in one row: the bean now loaded in the machine, and the
 * machine paired with the recommended recipe. BrewContextCards reads the roast level out of the
 * bean's JSON snapshot. It picks fallback text for a missing bean or recommendation and hands each
 * card a label, a value and an optional detail. ContextCard builds the same text column for both
 * cards. It wraps that column in a clickable Surface only when it gets a click handler, so only
 * the bean card responds to taps.
 */
package com.lorvilia.ui.screen.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonPrimitive
import com.lorvilia.R
import com.lorvilia.localization.asString
import com.lorvilia.model.Device
import com.lorvilia.model.readinessLabel
import com.lorvilia.model.toDrinkTypeOrNull
import com.lorvilia.network.BeanBaselineRecipeDto
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.ui.component.beanRoastLabel
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest

/**
 * Two cards side by side: the bean in the machine (tap for its details) and whether the machine can
 * brew the recommended drink right now.
 */
@Composable
internal fun BrewContextCards(
    device: Device,
    bean: DeviceBeanDto?,
    recommendation: BeanBaselineRecipeDto?,
    onOpenCurrentBean: () -> Unit,
) {
    // The snapshot is free-form JSON, so a roast level that is not a string is left out.
    val roastKey = (bean?.beanSnapshot?.get("roast_level") as? JsonPrimitive)?.takeIf { it.isString }?.asString
    // IntrinsicSize.Min gives the row one fixed height, the taller card's minimum content height.
    // ContextCard's fillMaxHeight then fills that height on both cards.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With no bean, the value falls back to the no-beans string and the detail is null, so the
        // card shows only two lines. A bean whose snapshot has no string roast_level also gets no
        // detail line. Tapping always calls onOpenCurrentBean, even when there is no bean.
        ContextCard(
            label = stringResource(R.string.home_context_beans),
            value = bean?.displayName ?: stringResource(R.string.beans_none),
            detail = roastKey?.let { beanRoastLabel(it) },
            onClick = onOpenCurrentBean,
            modifier = Modifier.weight(1f),
        )
        // The recommended recipe's name wins over the device name. Readiness is asked for the
        // drink type that toDrinkTypeOrNull derives from the recipe's drinkType, which is itself
        // null when there is no recommendation. onClick is null, so this card takes no taps.
        ContextCard(
            label = stringResource(R.string.home_context_machine),
            value = recommendation?.name ?: device.name,
            detail = device.readinessLabel(recommendation?.drinkType.toDrinkTypeOrNull()).asString(),
            onClick = null,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Shared body for both context cards: a small primary label, a value of up to two lines ending in
 * an ellipsis, and an optional detail line. The caller passes weight(1f) in modifier, so each card
 * takes half of the row's width left after the 12 dp gap.
 */
@Composable
private fun ContextCard(
    label: String,
    value: String,
    detail: String?,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The content lambda is built once and handed to whichever Surface overload is used below, so
    // clickable and static cards render the same text.
    val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(text = label, style = MaterialTheme.typography.labelSmall, color = primary)
            Text(
                text = value,
                style = MaterialTheme.typography.titleSmall,
                color = onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A null detail drops the third Text entirely, so no empty line takes the column's 4
            // dp spacing.
            if (detail != null) {
                Text(text = detail, style = MaterialTheme.typography.bodySmall, color = onSurfaceVariant)
            }
        }
    }
    val shape = RoundedCornerShape(18.dp)
    // Both cards fill the row's height, so they line up whatever their text.
    if (onClick != null) {
        // The Material3 Surface overload with onClick makes the whole card the click target. The
        // else branch uses the plain overload, so the card gets no click behaviour at all.
        Surface(onClick = onClick, modifier = modifier.fillMaxHeight(), shape = shape, color = surfaceContainerLowest, content = content)
    } else {
        Surface(modifier = modifier.fillMaxHeight(), shape = shape, color = surfaceContainerLowest, content = content)
    }
}
