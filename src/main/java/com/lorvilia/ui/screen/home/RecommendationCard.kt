/*
 * Draws the home's main card in two parts split by a divider. The top part turns the Device into
 * badge text and colours through machineCardVisualState. It also adds buttons to switch machine,
 * manage machines, and check again when the machine is offline. The bottom part shows one of three
 * states, tested in order: the bean is loading, there is no bean, or there is a bean with its
 * recommendation. Every recipe button reports a recipe id through onOpenRecommendedRecipe. The
 * bean title and the set-beans button both call onOpenCurrentBean.
 */
package com.lorvilia.ui.screen.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CoffeeMaker
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.localization.asString
import com.lorvilia.model.Device
import com.lorvilia.model.readinessLabel
import com.lorvilia.network.BeanBaselineRecipeDto
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.ui.theme.CaramelGold as caramelGold
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.OutlineVariant as outlineVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SecondaryContainer as secondaryContainer
import com.lorvilia.ui.theme.StatusOffline as statusOffline
import com.lorvilia.ui.theme.StatusOnline as statusOnline
import com.lorvilia.ui.theme.SurfaceContainerHigh as surfaceContainerHigh
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.ui.theme.TertiaryFixed as tertiaryFixed

/**
 * The home's main card: the current machine and its state on top, then the recipe recommended for
 * the current bean with a button that opens it. [otherRecommendations] may hold the current
 * recommendation as well; the card lists it only once, as the main one.
 */
@Composable
internal fun RecommendationCard(
    device: Device,
    bean: DeviceBeanDto?,
    currentRecommendation: BeanBaselineRecipeDto?,
    otherRecommendations: List<BeanBaselineRecipeDto>,
    isLoadingBean: Boolean,
    onOpenRecommendedRecipe: (String) -> Unit,
    onOpenCurrentBean: () -> Unit,
    hasMultipleDevices: Boolean,
    onSwitchDevice: () -> Unit,
    onOpenDevices: () -> Unit,
    onSyncDevice: () -> Unit,
) {
    // Computed from device on every composition. It is composable because it reads string
    // resources.
    val visual = machineCardVisualState(device)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = surfaceContainerLowest,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The circle and the badge share containerColor and accentColor, so the icon and
                // the badge always change colour together.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(visual.containerColor),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.CoffeeMaker, contentDescription = null, tint = visual.accentColor)
                }
                // weight(1f) keeps the badge on the row when the machine's name is long.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                ) {
                    Text(
                        text = device.name,
                        style = MaterialTheme.typography.titleMedium,
                        color = onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The message is the device's readiness text in all three visual states; only
                    // the badge text and the colours differ between them.
                    Text(
                        text = visual.message,
                        style = MaterialTheme.typography.labelSmall,
                        color = visual.messageColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Corner radii are clamped to half the shorter side, so 99 dp rounds the short
                // badge into a pill whatever its height.
                Surface(shape = RoundedCornerShape(99.dp), color = visual.containerColor) {
                    Text(
                        text = visual.badge,
                        style = MaterialTheme.typography.labelSmall,
                        color = visual.accentColor,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Switch appears only when hasMultipleDevices is true, while Manage is always
                // shown.
                if (hasMultipleDevices) {
                    TextButton(onClick = onSwitchDevice) { Text(stringResource(R.string.device_switch)) }
                }
                TextButton(onClick = onOpenDevices) { Text(stringResource(R.string.device_manage)) }
                // The weighted Spacer pushes the check-again button to the right end of the row.
                Spacer(modifier = Modifier.weight(1f))
                // An offline machine may only have missed an update, so the user can ask again.
                if (!device.online) {
                    OutlinedButton(onClick = onSyncDevice, content = homeCheckAgainLabel)
                }
            }
            HorizontalDivider(color = outlineVariant)
            // Branch order matters. Loading wins even when a bean is already held, so that bean is
            // hidden while a load runs. Only once loading ends does a null bean mean no bean is
            // set.
            when {
                isLoadingBean -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text(
                        text = stringResource(R.string.home_recommendation_loading),
                        style = MaterialTheme.typography.bodyMedium,
                        color = onSurfaceVariant,
                    )
                }
                bean == null -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = stringResource(R.string.beans_none),
                        style = MaterialTheme.typography.titleMedium,
                        color = onSurface,
                    )
                    Text(
                        text = stringResource(R.string.home_no_bean_description),
                        style = MaterialTheme.typography.bodyMedium,
                        color = onSurfaceVariant,
                    )
                    // With no bean, this button calls onOpenCurrentBean, the same callback the
                    // bean title uses in the next branch.
                    Button(onClick = onOpenCurrentBean) { Text(stringResource(R.string.home_set_beans)) }
                }
                else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = stringResource(R.string.home_recommendation_title, bean.displayName),
                        style = MaterialTheme.typography.labelMedium,
                        color = primary,
                        modifier = Modifier.clickable(onClick = onOpenCurrentBean),
                    )
                    // A bean with no recommended recipe shows only the none text, so
                    // otherRecommendations are not listed in that case either.
                    if (currentRecommendation == null) {
                        Text(
                            text = stringResource(R.string.home_recommendation_none),
                            style = MaterialTheme.typography.bodyMedium,
                            color = onSurfaceVariant,
                        )
                    } else {
                        Text(
                            text = currentRecommendation.name,
                            style = MaterialTheme.typography.titleLarge,
                            color = onSurface,
                        )
                        // A null or blank reason is skipped, so no empty line is added under the
                        // recipe name.
                        currentRecommendation.reason?.takeIf { it.isNotBlank() }?.let {
                            Text(text = it, style = MaterialTheme.typography.bodyMedium, color = onSurfaceVariant)
                        }
                        Button(
                            onClick = { onOpenRecommendedRecipe(currentRecommendation.id) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(stringResource(R.string.home_brew_recommended))
                        }
                        // The main recommendation is already shown above, so it is left out here.
                        val others = otherRecommendations.filter { it.id != currentRecommendation.id }
                        // For example, with main recipe A, a list [A] leaves others empty, so no
                        // heading appears. The list [A, B] gives the heading and one button for B.
                        if (others.isNotEmpty()) {
                            Text(
                                text = stringResource(R.string.home_more_recipes),
                                style = MaterialTheme.typography.labelMedium,
                                color = onSurfaceVariant,
                            )
                            others.forEach { recipe ->
                                TextButton(onClick = { onOpenRecommendedRecipe(recipe.id) }) { Text(recipe.name) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Badge and colours of the machine row: offline first, then ready, else not ready. */
@Composable
private fun machineCardVisualState(device: Device): MachineCardVisualState {
    // readinessLabel is called here with no drink type, unlike the machine context card, which
    // passes the recommended recipe's type, so the two texts can differ.
    val message = device.readinessLabel().asString()
    // online is checked first, so an offline device gets the offline badge even when
    // isReadyForBrew is true. Online with ready false falls through to not ready.
    return when {
        !device.online -> MachineCardVisualState(
            message = message,
            badge = stringResource(R.string.home_badge_offline),
            accentColor = statusOffline,
            containerColor = surfaceContainerHigh,
        )
        device.isReadyForBrew -> MachineCardVisualState(
            message = message,
            badge = stringResource(R.string.home_badge_ready),
            accentColor = statusOnline,
            containerColor = secondaryContainer,
        )
        else -> MachineCardVisualState(
            message = message,
            badge = stringResource(R.string.home_badge_not_ready),
            accentColor = caramelGold,
            containerColor = tertiaryFixed,
        )
    }
}
