/*
 * Builds two sample rails as composable lambdas with no arguments. Each creates a fixed BrewStep
 * list inside the lambda and hands it to CompactBrewStepRail with 16.dp padding. The short sample
 * uses fixed Chinese labels; the long one generates "Step 1" to "Step 16" from the index, so
 * neither depends on string resources. Each step carries its own status, and the samples pass no
 * active index.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvilia.model.BrewStep
import com.lorvilia.model.StepStatus

/**
 * A short sample that covers every status: one done, one active and two pending steps.
 */
internal val compactBrewStepRailSample: @Composable () -> Unit = {
    val sampleSteps =
        listOf(
            BrewStep(label = "研磨咖啡豆", status = StepStatus.DONE),
            BrewStep(label = "萃取浓缩咖啡", status = StepStatus.ACTIVE),
            BrewStep(label = "加入热牛奶", status = StepStatus.PENDING),
            BrewStep(label = "排出咖啡渣", status = StepStatus.PENDING),
        )
    CompactBrewStepRail(
        steps = sampleSteps,
        modifier = Modifier.padding(16.dp),
    )
}

/**
 * Sixteen entries put the active step far from the start of the rail.
 */
internal val compactLongBrewStepRailSample: @Composable () -> Unit = {
    // Sixteen steps: the first ten done, the eleventh active, the rest pending
    val longSteps =
        List(16) { index ->
            BrewStep(
                label = "Step ${index + 1}",
                status = when {
                    // The branches are checked in order, so indexes 11 to 15 fall through to else.
                    index < 10 -> StepStatus.DONE
                    // Indices start at zero, so index 10 is the eleventh step, labelled "Step 11".
                    index == 10 -> StepStatus.ACTIVE
                    else -> StepStatus.PENDING
                },
            )
        }
    CompactBrewStepRail(
        steps = longSteps,
        modifier = Modifier.padding(16.dp),
    )
}
