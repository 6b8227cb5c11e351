/*
 * Builds the cards of the beans tab and a helper that reloads the current machine's bean. Every
 * card is drawn inside the private BeanCard shell, so they all share one rounded surface, padding
 * and spacing. refreshCurrentBean reports a failure through a MutableState, which can be passed to
 * CurrentBeanCard as errorMessage, and the card's retry action goes to its onRefresh callback.
 * BeanContent draws the recommendation and history cards from only the bean and brews handed to
 * it.
 */
package com.lorvilia.ui.screen.beans

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.model.Device
import com.lorvilia.network.DeviceBeanDto
import com.lorvilia.network.RecentBrewDto
import com.lorvilia.network.baselineRecipes
import com.lorvilia.network.userMessageOr
import com.lorvilia.ui.component.InlineNoticeCard
import com.lorvilia.ui.component.InlineNoticeTone
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.time.Instant
import java.util.Date

/**
 * Reloads the current machine's bean. A failure keeps the bean shown so far and puts the reason in
 * [loadError]; a later success clears it.
 */
internal fun refreshCurrentBean(
    scope: CoroutineScope,
    appViewModel: AppViewModel,
    loadError: MutableState<String?>,
    context: Context,
    displayDevice: Device,
) {
    // The reload runs in the given scope, so cancelling that scope stops a reload that has not
    // finished, and then neither handler runs.
    scope.launch {
        appViewModel.refreshCurrentDeviceBean()
            .onSuccess { loadError.value = null }
            .onFailure {
                // The fallback text passed to userMessageOr is beans_load_failed formatted with
                // displayDevice.name. For a machine named Kitchen, that string is shown with
                // Kitchen filled in.
                loadError.value = it.userMessageOr(context.getString(R.string.beans_load_failed, displayDevice.name))
            }
    }
}

/**
 * Shared card shell: full width, 24dp rounded corners, the lowest surface container colour, 20dp
 * inner padding and 10dp between the children that content places.
 */
@Composable
private fun BeanCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = surfaceContainerLowest,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            content()
        }
    }
}

/** Shown while no machine is chosen: beans belong to a machine. */
@Composable
internal fun NoDeviceBeanCard() {
    BeanCard {
        Text(
            text = stringResource(R.string.home_no_device_title),
            style = MaterialTheme.typography.titleMedium,
            color = onSurface,
        )
        Text(
            text = stringResource(R.string.home_no_device_description),
            style = MaterialTheme.typography.bodyMedium,
            color = onSurfaceVariant,
        )
    }
}

/** Shown until the machine's bean is first known. */
@Composable
internal fun LoadingBeanCard() {
    BeanCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A small 20dp indeterminate spinner beside the loading text. It has no progress
            // value, so it keeps spinning until this card is replaced.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            Text(
                text = stringResource(R.string.home_recommendation_loading),
                style = MaterialTheme.typography.bodyMedium,
                color = onSurfaceVariant,
            )
        }
    }
}

/** The machine's current bean (or none), with its details, a change button and a load error. */
@Composable
internal fun CurrentBeanCard(
    deviceName: String,
    bean: DeviceBeanDto?,
    errorMessage: String?,
    onDetails: () -> Unit,
    onNewBean: () -> Unit,
    onRefresh: () -> Unit,
) {
    BeanCard {
        Text(
            text = stringResource(R.string.beans_used_in, deviceName),
            style = MaterialTheme.typography.labelMedium,
            color = primary,
        )
        // With no bean, the headline falls back to the beans_none text, so the card still draws
        // and still offers the change button.
        Text(
            text = bean?.displayName ?: stringResource(R.string.beans_none),
            style = MaterialTheme.typography.headlineSmall,
            color = onSurface,
        )
        // A null, empty or whitespace-only roast date skips this line instead of showing an empty
        // date.
        bean?.roastDate?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = stringResource(R.string.beans_roasted_on, it),
                style = MaterialTheme.typography.bodySmall,
                color = onSurfaceVariant,
            )
        }
        // The error notice sits inside the card, above the buttons. Its retry runs onRefresh, and
        // the bean shown above stays unchanged.
        if (errorMessage != null) {
            InlineNoticeCard(
                title = stringResource(R.string.beans_load_failed_title),
                message = errorMessage,
                tone = InlineNoticeTone.ERROR,
                actionLabel = stringResource(R.string.common_retry),
                onAction = onRefresh,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Details need a bean, so the outlined button appears only when one is set. The change
            // button is always offered.
            if (bean != null) {
                OutlinedButton(onClick = onDetails) { Text(stringResource(R.string.beans_detail_title)) }
            }
            Button(onClick = onNewBean) { Text(stringResource(R.string.home_action_change_bean)) }
        }
    }
}

/**
 * Below the bean card: the recipe recommended for the current bean (brew it, or pick another of its
 * recipes when [canAdjustBrew]) and the recent brews made with it.
 */
@Composable
internal fun BeanContent(
    currentBean: DeviceBeanDto?,
    beanBrews: List<RecentBrewDto>,
    canAdjustBrew: Boolean,
    onNavigateToRecipe: (String) -> Unit,
    onMoreRecipes: (String) -> Unit,
) {
    // With no current bean nothing is drawn at all, not even the history card, even when beanBrews
    // is not empty.
    val bean = currentBean ?: return
    val recipes = bean.baselineRecipes()
    // The first entry of baselineRecipes is taken as the recommendation. An empty list skips the
    // recommendation card, but the history card below can still show.
    val recommended = recipes.firstOrNull()
    if (recommended != null) {
        BeanCard {
            Text(
                text = stringResource(R.string.home_recommendation_title, bean.displayName),
                style = MaterialTheme.typography.labelMedium,
                color = primary,
            )
            Text(text = recommended.name, style = MaterialTheme.typography.titleLarge, color = onSurface)
            // A blank reason is skipped the same way as a blank roast date.
            recommended.reason?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, style = MaterialTheme.typography.bodyMedium, color = onSurfaceVariant)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // When canAdjustBrew is false, both buttons stay visible but are disabled.
                Button(onClick = { onNavigateToRecipe(recommended.id) }, enabled = canAdjustBrew) {
                    Text(stringResource(R.string.home_brew_recommended))
                }
                // The more-recipes button appears only when there are at least two recipes,
                // because a single recipe leaves nothing else to pick. It passes the bean id, not
                // a recipe id.
                if (recipes.size > 1) {
                    OutlinedButton(onClick = { onMoreRecipes(bean.id) }, enabled = canAdjustBrew) {
                        Text(stringResource(R.string.home_more_recipes))
                    }
                }
            }
        }
    }
    // The history card does not depend on the recipes. An empty brew list hides it.
    if (beanBrews.isNotEmpty()) {
        BeanCard {
            Text(
                text = stringResource(R.string.beans_history_title),
                style = MaterialTheme.typography.titleMedium,
                color = onSurface,
            )
            // Counts the brews that have feedback. With 3 of 5 brews rated, the plural
            // beans_feedback_insight gets 3 as both its quantity and its format argument. With
            // none rated, the line is left out.
            val feedbackCount = beanBrews.count { it.feedback != null }
            if (feedbackCount > 0) {
                Text(
                    text = pluralStringResource(R.plurals.beans_feedback_insight, feedbackCount, feedbackCount),
                    style = MaterialTheme.typography.bodySmall,
                    color = onSurfaceVariant,
                )
            }
            // The formatter is created once and then reused across recompositions. It uses SHORT
            // date and time styles in the device's default locale and time zone.
            val formatter = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
            // Brews are listed in the order they are given. No sorting happens here.
            beanBrews.forEach { brew ->
                Column {
                    // Falls back to the recipe key, and then to an empty string when both are
                    // null.
                    Text(
                        text = brew.recipeName ?: brew.recipeKey.orEmpty(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = onSurface,
                    )
                    // A start time that is not an ISO-8601 instant is left out.
                    brew.startedAt?.let { runCatching { formatter.format(Date.from(Instant.parse(it))) }.getOrNull() }?.let {
                        // Instant.parse needs a zone designator such as a trailing Z. A value
                        // without one throws, runCatching turns that into null, and the line is
                        // skipped.
                        Text(text = it, style = MaterialTheme.typography.labelSmall, color = onSurfaceVariant)
                    }
                }
            }
        }
    }
}
