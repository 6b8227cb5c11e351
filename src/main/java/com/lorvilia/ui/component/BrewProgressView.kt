/*
 * Lays out the brew screen while a drink is being made: a heading with the drink name, the flavor
 * steam view, and a card holding the compact step rail. The active index is clamped once, and that
 * same value drives both the steam view's stage and the rail, so the two always agree. The whole
 * column scrolls vertically, is centred, and is capped at brewProgressContentMaxWidth.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.model.BrewProgress
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest

/** The brew screen's content and its stop button stay this narrow on wide screens. */
val brewProgressContentMaxWidth: Dp = 560.dp

/**
 * A brew in progress: the drink, the bean's flavor card and the step rail, which follows the
 * step the machine last reported.
 */
@Composable
fun BrewProgressView(
    progress: BrewProgress,
    modifier: Modifier = Modifier,
) {
    // The reported index is kept inside the plan, so a stale index never reads past the last step.
    val activeIndex = progress.currentStepIndex.coerceIn(0, maxOf(0, progress.steps.lastIndex))
    // Because the index is already clamped, getOrNull gives null only for an empty plan. With 4
    // steps and a reported index of 7, the clamp gives 3 and the fourth step shows. A negative
    // index clamps to 0.
    val activeStep = progress.steps.getOrNull(activeIndex)
    // TopCenter centres the width-capped column whenever the screen is wider than 560.dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = brewProgressContentMaxWidth)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = stringResource(R.string.brew_progress_making, stringResource(progress.order.drinkType.labelRes)),
                color = onSurface,
                style = MaterialTheme.typography.headlineSmall,
            )
            // Called even for an empty plan, in which case stage is null.
            FlavorSteamExperience(
                profile = progress.flavorProfile,
                stage = activeStep?.action,
                hasReportedProgress = progress.hasReportedProgress,
            )
            // An empty plan has no step to show.
            if (activeStep != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = surfaceContainerLowest,
                    shadowElevation = 1.dp,
                ) {
                    // The rail gets the clamped activeIndex and the same hasReportedProgress flag
                    // as the steam view, plus whether the plan is only estimated.
                    CompactBrewStepRailContent(
                        hasReportedProgress = progress.hasReportedProgress,
                        activeStep = activeStep,
                        isEstimated = progress.isEstimatedPlan,
                        steps = progress.steps,
                        activeIndex = activeIndex,
                    )
                }
            }
        }
    }
}
