/*
 * Renders brew progress for a list of BrewStep values in two layouts: a compact horizontal rail
 * and a vertical timeline. CompactBrewStepRail picks one step to feature: the first ACTIVE step,
 * else the first PENDING one, else the last. It can show that step's remaining time with a
 * blinking status dot, then draws one CompactStepNode per step. The nodes sit in an equally
 * weighted Row, or in a LazyRow of fixed-width nodes scrolled toward the featured step when each
 * step's share of the width is below 72 dp. compactStepLabel swaps known action keys for short
 * string resources, and StepProgressTimeline stacks StepItem rows whose alpha, colors and icons
 * animate with each step's own status.
 */
package com.lorvilia.ui.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.localization.UiText
import com.lorvilia.localization.asString
import com.lorvilia.model.BrewStep
import com.lorvilia.model.StepStatus
import com.lorvilia.ui.theme.LorviLiaTheme
import com.lorvilia.ui.theme.OnSurface
import com.lorvilia.ui.theme.OnSurfaceVariant
import com.lorvilia.ui.theme.Primary
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.PrimaryContainer as primaryContainer
import com.lorvilia.ui.theme.Secondary as secondary
import com.lorvilia.ui.theme.SecondaryContainer as secondaryContainer
import com.lorvilia.ui.theme.SurfaceContainerHighest as surfaceContainerHighest
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest
import com.lorvilia.ui.theme.SurfaceVariant as surfaceVariant

/**
 * Draws a header row and then the step rail. The header's right-hand text reads activeStep through
 * compactStepLabel only once hasReportedProgress is true; before that it shows the waiting string.
 * steps and activeIndex pass straight to CompactBrewStepRailItems, which runs inside a
 * BoxWithConstraints so it sees the measured full width.
 */
@Composable
internal fun CompactBrewStepRailContent(
    hasReportedProgress: Boolean,
    activeStep: BrewStep,
    isEstimated: Boolean,
    steps: List<BrewStep>,
    activeIndex: Int
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.brew_status_title),
                color = OnSurface,
                style = MaterialTheme.typography.titleSmall
            )
            // The label and its color are chosen separately. Progress that is reported but
            // estimated shows the step label in OnSurfaceVariant, and only reported, non-estimated
            // progress gets Primary. With no reported progress, the waiting string is shown in
            // OnSurfaceVariant whatever activeStep holds.
            Text(
                text = if (hasReportedProgress) compactStepLabel(activeStep) else stringResource(R.string.brew_progress_waiting_start),
                modifier = Modifier.padding(start = 12.dp),
                color = if (hasReportedProgress && !isEstimated) Primary else OnSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            CompactBrewStepRailItems(steps = steps, activeIndex = activeIndex)
        }
    }
}

// ---------------------------------------------------------------------------
// Compact Brew Step Rail
//
// A compact horizontal rail showing completed, active, and pending steps.
// ---------------------------------------------------------------------------

@Composable
fun CompactBrewStepRail(
    steps: List<BrewStep>,
    isEstimated: Boolean = false,
    /**
     * Whether the current step's remaining time is shown above the rail.
     */
    showEstimate: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Returning on an empty list is what lets effectiveIdx below always be a valid index. Nothing
    // is drawn in that case, not even the Surface.
    if (steps.isEmpty()) return

    // Active step takes priority; fallback to first PENDING, then the last step
    val activeIdx = steps.indexOfFirst { it.status == StepStatus.ACTIVE }
    // Worked cases: statuses DONE, DONE, PENDING, PENDING with no ACTIVE give index 2. All DONE
    // gives lastIndex, here 3. DONE, ACTIVE, ACTIVE gives 1, because only the first ACTIVE counts.
    val effectiveIdx = when {
        activeIdx >= 0 -> activeIdx
        else -> steps.indexOfFirst { it.status == StepStatus.PENDING }.takeIf { it >= 0 } ?: steps.lastIndex
    }
    val currentStep = steps[effectiveIdx]

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = surfaceContainerLowest,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The estimate header appears only when it is requested and the featured step carries
            // a completion timestamp. This branch always uses the equally weighted Row below and
            // never the scrolling LazyRow, which exists only in the else branch.
            if (showEstimate && currentStep.estimatedCompleteAt != null) {
                // The remaining time is computed once for each distinct estimatedCompleteAt value
                // and then reused across recompositions. It is clamped at zero, so a timestamp
                // already in the past shows as 0:00 rather than a negative count.
                val remaining = remember(currentStep.estimatedCompleteAt) {
                    (currentStep.estimatedCompleteAt - System.currentTimeMillis()).coerceAtLeast(0L)
                }
                // Worked example: 125,400 ms remaining gives 125 whole seconds, so minutes = 2 and
                // seconds = 5, which the text below renders as "2:05". Sub-second remainders are
                // dropped by the integer division.
                val totalSeconds = (remaining / 1000).toInt()
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The badge shows effectiveIdx + 1, the 1-based position in the list, not any
                    // number stored on the step itself.
                    Box(
                        modifier = Modifier
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(primary),
                    ) {
                        Text(
                            text = (effectiveIdx + 1).toString(),
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    }

                    Text(
                        text = currentStep.label.asString(),
                        modifier = Modifier.weight(1f),
                        color = onSurface,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                    Text(
                        text = "${minutes}:${seconds.toString().padStart(2, '0')}",
                        color = primary,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot's alpha runs from 1 to 0.2 over 800 ms and then reverses, repeating
                    // for as long as this branch stays composed.
                    val infiniteTransition = rememberInfiniteTransition(label = "dot")
                    val dotAlpha by infiniteTransition.animateFloat(
                        initialValue = 1f,
                        targetValue = 0.2f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(800),
                            repeatMode = RepeatMode.Reverse,
                        ),
                        label = "dot_blink",
                    )
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(primary.copy(alpha = dotAlpha)),
                    )
                    // The same dot is followed by either the estimated or the active status
                    // string, chosen by isEstimated alone.
                    Text(
                        text = stringResource(
                            if (isEstimated) R.string.brew_progress_estimated
                            else R.string.brew_progress_active
                        ),
                        color = primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                // A 2 dp track in primaryContainer with an inner bar in primary. The inner bar
                // fills a fixed 62 percent of the width, independent of step count, position or
                // remaining time.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .clip(CircleShape)
                        .background(primaryContainer),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.62f)
                            .height(2.dp)
                            .clip(CircleShape)
                            .background(primary),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each node gets weight 1f, so n steps split the width into n equal columns
                    // however narrow they become.
                    steps.forEachIndexed { index, step ->
                        CompactStepNode(
                            step = step,
                            index = index,
                            steps = steps,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            } else {
                // The list state is created here, outside BoxWithConstraints, so the
                // LaunchedEffect scroll and the LazyRow below share one state that survives
                // recomposition.
                val listState = rememberLazyListState()
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // This arrangement is applied only to the non-scrolling Row.
                    val stepArrangement = Arrangement.SpaceEvenly

                    // Auto-scroll to active step (effectiveIdx)
                    LaunchedEffect(effectiveIdx) {
                        // The effect re-runs only when effectiveIdx changes. It makes the item two
                        // places before the featured step the first visible one, keeping two
                        // earlier steps in view: effectiveIdx 6 scrolls to item 4. maxOf clamps to
                        // 0 for indices 0 and 1.
                        listState.animateScrollToItem(maxOf(0, effectiveIdx - 2))
                    }

                    // maxWidth comes from the BoxWithConstraints scope. The width computed here is
                    // used only by the LazyRow path, since the Row path sizes nodes by weight.
                    val nodeWidth = compactStepNodeWidth(
                        availableWidth = maxWidth,
                        stepCount = steps.size,
                    )
                    // This uses the same clamp as nodeWidth, so a LazyRow is chosen exactly when
                    // the lower 72 dp bound would make the nodes wider than their equal share.
                    val needsScrolling = compactStepsNeedScrolling(
                        availableWidth = maxWidth,
                        stepCount = steps.size,
                    )

                    // Without scrolling, nodes take equal weights and fill the full width, just as
                    // in the estimate branch.
                    if (!needsScrolling) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = stepArrangement,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            steps.forEachIndexed { index, step ->
                                CompactStepNode(
                                    step = step,
                                    index = index,
                                    steps = steps,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    } else {
                        // Nodes here have the fixed clamped width, and spacing is zero so the
                        // outer half-connectors of neighbouring nodes meet without a gap.
                        LazyRow(
                            state = listState,
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(0.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            itemsIndexed(steps) { index, step ->
                                CompactStepNode(
                                    step = step,
                                    index = index,
                                    steps = steps,
                                    modifier = Modifier.width(nodeWidth),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Keep compact nodes readable on longer recipes. */
fun compactStepNodeWidth(availableWidth: Dp, stepCount: Int): Dp {
    // Rejects a zero or negative count with IllegalArgumentException before any division happens.
    // CompactBrewStepRail passes steps.size only after its empty check, so that call site always
    // passes at least 1.
    require(stepCount > 0) { "stepCount must be positive" }
    // The equal share is clamped to the range 72 to 160 dp. For example, 300 dp over 6 steps is a
    // 50 dp share raised to 72; 900 dp over 4 steps is 225 clamped down to 160; 360 dp over 3
    // steps keeps 120.
    return minOf(160.dp, maxOf(72.dp, availableWidth / stepCount))
}

/** Wide phones can fit many stages; narrower or longer recipes must scroll. */
fun compactStepsNeedScrolling(availableWidth: Dp, stepCount: Int): Boolean {
    // Reusing compactStepNodeWidth keeps the scroll decision and the width given to LazyRow items
    // derived from one clamp, so the two cannot disagree. The 160 dp cap only lowers a node's
    // width, so it never causes scrolling.
    val nodeWidth = compactStepNodeWidth(availableWidth, stepCount)
    // True only when availableWidth / stepCount drops below 72 dp, because only the lower clamp
    // can raise a node above its share. For example, 360 dp over 10 steps is a 36 dp share raised
    // to 72 dp, so it scrolls, while 600 dp over 4 steps keeps its 150 dp share, so it does not.
    // The share is compared, not nodeWidth * stepCount with the width: that product rounds, and
    // 392.72727 dp over 5 steps would come out wider than the width it was cut from.
    return nodeWidth > availableWidth / stepCount
}

/**
 * Draws one rail node: a 28 dp row of left connector, circle and right connector, with the label
 * underneath. The full steps list is needed because the left connector's color depends on the
 * previous step's status. index must be a valid position in steps.
 */
@Composable
internal fun CompactStepNode(
    step: BrewStep,
    index: Int,
    steps: List<BrewStep>,
    modifier: Modifier = Modifier,
) {
    val isActive = step.status == StepStatus.ACTIVE
    val isDone = step.status == StepStatus.DONE
    // Only ACTIVE and DONE get their own colors. PENDING and any other status fall through to the
    // else branches in all three tables.
    val circleColor = when {
        isActive -> primary
        isDone -> secondary
        else -> surfaceContainerHighest
    }
    val numberColor = when {
        isActive -> Color.White
        isDone -> Color.White
        else -> onSurfaceVariant
    }
    val labelColor = when {
        isActive -> primary
        isDone -> onSurface
        else -> onSurfaceVariant
    }
    val labelWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The fixed 28 dp height matches the active circle, so 24 dp circles and the 28 dp active
        // one share a centre line and the connectors line up across nodes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The left half-connector takes the color of the link coming into this step. It is
            // transparent on the first node, so the rail does not run past the first circle, and
            // secondary when the previous step is DONE.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(2.dp)
                    .background(
                        when {
                            // This branch is checked first, so steps[index - 1] is never read with
                            // index 0.
                            index == 0 -> Color.Transparent
                            steps[index - 1].status == StepStatus.DONE -> secondary
                            else -> surfaceContainerHighest
                        }
                    ),
            )

            // The active circle is 4 dp larger and gets a primary-tinted shadow. The shadow is
            // applied before clip, so it renders around the circle instead of being cut away with
            // it.
            Box(
                modifier = Modifier
                    .size(if (isActive) 28.dp else 24.dp)
                    .then(
                        if (isActive) {
                            Modifier.shadow(
                                elevation = 7.dp,
                                shape = CircleShape,
                                ambientColor = primary.copy(alpha = 0.28f),
                                spotColor = primary.copy(alpha = 0.28f),
                            )
                        } else {
                            Modifier
                        }
                    )
                    .clip(CircleShape)
                    .background(circleColor),
                contentAlignment = Alignment.Center,
            ) {
                // A DONE step replaces its number with a white check icon on the secondary fill.
                // All other statuses show the 1-based number.
                if (isDone) {
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = Color.White,
                    )
                } else {
                    Text(
                        text = (index + 1).toString(),
                        color = numberColor,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // The right half-connector is transparent on the last node and secondary when this
            // step is DONE. Paired with the next node's left half, the link between steps i and
            // i+1 is secondary on both sides exactly when step i is DONE.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(2.dp)
                    .background(
                        when {
                            index == steps.lastIndex -> Color.Transparent
                            step.status == StepStatus.DONE -> secondary
                            else -> surfaceContainerHighest
                        }
                    ),
            )
        }

        // The label is shortened through compactStepLabel and limited to two centered lines, so
        // long names ellipsize rather than stretching the node.
        Text(
            text = compactStepLabel(step),
            modifier = Modifier.padding(horizontal = 2.dp),
            color = labelColor,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = labelWeight,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Must be composable because stringResource reads resources from the composition. For example, the
 * action "brew_espresso" maps to brew_step_short_extract and "eject_grounds" to
 * brew_step_short_finish. A null or unlisted action falls back to the step's full label.
 */
@Composable
private fun compactStepLabel(step: BrewStep): String {
    val shortLabelRes = when (step.action) {
        "grind_beans" -> R.string.brew_step_short_grind
        "brew_espresso" -> R.string.brew_step_short_extract
        "brew_drip_coffee" -> R.string.brew_step_short_drip
        "brew_cold_brew" -> R.string.brew_step_short_cold_brew
        "dispense_hot_water" -> R.string.brew_step_short_hot_water
        "dispense_hot_milk" -> R.string.brew_step_short_hot_milk
        "make_milk_foam" -> R.string.brew_step_short_milk_foam
        "eject_grounds" -> R.string.brew_step_short_finish
        else -> null
    }
    // The short resource wins whenever the action matched. Otherwise the UiText label is resolved
    // through asString.
    return shortLabelRes?.let { stringResource(it) } ?: step.label.asString()
}

/**
 * Sample rail of ten resource-labelled steps with the ACTIVE step at index 3 and showEstimate
 * false, so the Row or LazyRow path runs inside a box 72 percent of the available width.
 */
@Composable
private fun CompactBrewStepRailPreview() {
    LorviLiaTheme {
        Box(modifier = Modifier.fillMaxWidth(0.72f)) {
            CompactBrewStepRail(
                steps = listOf(
                    BrewStep(1, UiText.Resource(R.string.brew_step_grind_beans), action = "grind_beans", status = StepStatus.DONE),
                    BrewStep(2, UiText.Resource(R.string.brew_step_extract_espresso), action = "brew_espresso", status = StepStatus.DONE),
                    BrewStep(3, UiText.Resource(R.string.brew_step_dispense_milk), action = "dispense_hot_milk", status = StepStatus.DONE),
                    BrewStep(4, UiText.Resource(R.string.brew_step_eject_grounds), action = "eject_grounds", status = StepStatus.ACTIVE),
                    BrewStep(5, UiText.Resource(R.string.brew_step_grind_beans), action = "grind_beans", status = StepStatus.PENDING),
                    BrewStep(6, UiText.Resource(R.string.brew_step_extract_espresso), action = "brew_espresso", status = StepStatus.PENDING),
                    BrewStep(7, UiText.Resource(R.string.brew_step_dispense_milk), action = "dispense_hot_milk", status = StepStatus.PENDING),
                    BrewStep(8, UiText.Resource(R.string.brew_step_eject_grounds), action = "eject_grounds", status = StepStatus.PENDING),
                    BrewStep(9, UiText.Resource(R.string.brew_step_grind_beans), action = "grind_beans", status = StepStatus.PENDING),
                    BrewStep(10, UiText.Resource(R.string.brew_step_eject_grounds), action = "eject_grounds", status = StepStatus.PENDING),
                ),
                isEstimated = false,
                showEstimate = false,
            )
        }
    }
}

/**
 * Ten steps with Dynamic labels and no action, so compactStepLabel shows each label text
 * unchanged. The ACTIVE step sits at index 6, which makes the auto-scroll target item 4 whenever
 * the rail scrolls.
 */
@Composable
private fun CompactLongBrewStepRailPreview() {
    LorviLiaTheme {
        CompactBrewStepRail(
            steps = listOf(
                BrewStep(1, UiText.Dynamic("洗脏"), status = StepStatus.DONE),
                BrewStep(2, UiText.Dynamic("研磨"), status = StepStatus.DONE),
                BrewStep(3, UiText.Dynamic("手冲"), status = StepStatus.DONE),
                BrewStep(4, UiText.Dynamic("接牛奶"), status = StepStatus.DONE),
                BrewStep(5, UiText.Dynamic("奶咖"), status = StepStatus.DONE),
                BrewStep(6, UiText.Dynamic("洗奶路"), status = StepStatus.DONE),
                BrewStep(7, UiText.Dynamic("排渣"), status = StepStatus.ACTIVE),
                BrewStep(8, UiText.Dynamic("冲洗"), status = StepStatus.PENDING),
                BrewStep(9, UiText.Dynamic("bypass"), status = StepStatus.PENDING),
                BrewStep(10, UiText.Dynamic("洗机"), status = StepStatus.PENDING),
            ),
            isEstimated = false,
            showEstimate = false,
        )
    }
}

/**
 * Unlike the rail, this picks no featured step: every row is styled from its own status. All steps
 * are composed eagerly in a plain Column, and only the last row drops its trailing connector.
 */
@Composable
fun StepProgressTimeline(
    steps: List<BrewStep>,
    isEstimated: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = surfaceContainerLowest,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            steps.forEachIndexed { index, step ->
                StepItem(step = step, isLast = index == steps.lastIndex, isEstimated = isEstimated)
            }
        }
    }
}

@Composable
private fun StepItem(
    step: BrewStep,
    isLast: Boolean,
    isEstimated: Boolean,
) {
    val isActive = step.status == StepStatus.ACTIVE
    val isDone = step.status == StepStatus.DONE

    // The row fades toward 1 for ACTIVE, 0.6 for DONE and 0.4 otherwise, animating whenever the
    // step's status changes.
    val rowAlpha by animateFloatAsState(
        targetValue = when {
            isActive -> 1f
            isDone -> 0.6f
            else -> 0.4f
        },
        label = "step_alpha",
    )

    // The icon is chosen by action key first. Steps with an unlisted or null action fall back to
    // exact matches on a Dynamic label's text. Resource labels and unmatched text end at
    // CheckCircle.
    val icon = when (step.action) {
        "grind_beans" -> Icons.Default.Grain
        "brew_espresso", "brew_drip_coffee" -> Icons.Default.WaterDrop
        "dispense_hot_water", "dispense_hot_milk" -> Icons.Default.Whatshot
        "brew_cold_brew" -> Icons.Default.WaterDrop
        "make_milk_foam" -> Icons.Default.Cloud
        "eject_grounds" -> Icons.Default.CleaningServices
        // Unknown actions fall back to matching the dynamic label text
        else -> when ((step.label as? UiText.Dynamic)?.value) {
            "冲洗咖啡管路" -> Icons.Default.CleaningServices
            "出杯中" -> Icons.Default.Person
            "出水中" -> Icons.Default.Person
            "加热中" -> Icons.Default.Whatshot
            "压粉中" -> Icons.Default.FitnessCenter
            "排水中" -> Icons.Default.WaterDrop
            "准备清洗" -> Icons.Default.CleaningServices
            "冲洗奶路" -> Icons.Default.CleaningServices
            else -> Icons.Default.CheckCircle
        }
    }

    Row(
        modifier = Modifier.alpha(rowAlpha),
        verticalAlignment = Alignment.Top,
    ) {
        // Dot + connecting line column
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Circle and icon colors animate between status targets instead of switching
            // instantly.
            val circleColor by animateColorAsState(
                targetValue = when {
                    isActive -> primary
                    isDone -> secondaryContainer
                    else -> surfaceContainerHighest
                },
                label = "circle_color",
            )
            val iconColor by animateColorAsState(
                targetValue = when {
                    isActive -> Color.White
                    isDone -> secondary
                    else -> onSurfaceVariant
                },
                label = "icon_color",
            )

            // The active circle is 32 dp with a primary-tinted shadow and the others are 28 dp. As
            // in the rail, the shadow precedes clip so it stays visible outside the circle.
            Box(
                modifier = Modifier
                    .size(if (isActive) 32.dp else 28.dp)
                    .then(
                        if (isActive) Modifier.shadow(
                            elevation = 8.dp,
                            shape = CircleShape,
                            ambientColor = primary.copy(alpha = 0.3f),
                            spotColor = primary.copy(alpha = 0.3f),
                        ) else Modifier
                    )
                    .clip(CircleShape)
                    .background(circleColor),
                contentAlignment = Alignment.Center,
            ) {
                // DONE rows always show a check tinted secondary, so the action icon and the
                // animated iconColor apply only to ACTIVE and other statuses.
                if (isDone) {
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = secondary,
                    )
                } else {
                    Icon(
                        icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = iconColor,
                    )
                }
            }

            // Each row except the last draws a 20 dp connector, colored secondaryContainer once
            // that row's step is DONE.
            if (!isLast) {
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(20.dp)
                        .background(
                            if (isDone) secondaryContainer else surfaceVariant
                        ),
                )
            }
        }

        Spacer(Modifier.width(12.dp))

        // Labels
        Column(
            modifier = Modifier.padding(bottom = if (isLast) 0.dp else 6.dp),
        ) {
            // The active step's label is larger, bold and in primary. Every other status uses
            // labelMedium in onSurface.
            Text(
                text = step.label.asString(),
                style = if (isActive) {
                    MaterialTheme.typography.titleMedium.copy(
                        color = primary,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    MaterialTheme.typography.labelMedium.copy(color = onSurface)
                },
            )
            val desc = step.description
            // A description is shown for steps without an action, or for the active step. For
            // example, a pending "grind_beans" step hides its description, while a pending step
            // with a null action shows it.
            if (desc != null && (step.action == null || isActive)) {
                Text(
                    text = desc.asString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isActive) primary else onSurfaceVariant,
                )
                // The blinking status row appears only under an active step that also has a
                // description. An active step without one gets no dot.
                if (isActive) {
                    Spacer(Modifier.height(4.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Same blink as the rail: alpha from 1 to 0.2 over 800 ms, reversing, for
                        // as long as the step stays active.
                        val infiniteTransition = rememberInfiniteTransition(label = "dot")
                        val dotAlpha by infiniteTransition.animateFloat(
                            initialValue = 1f,
                            targetValue = 0.2f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(800),
                                repeatMode = RepeatMode.Reverse,
                            ),
                            label = "dot_blink",
                        )
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(primary.copy(alpha = dotAlpha)),
                        )
                        Text(
                            text = stringResource(
                                if (isEstimated) R.string.brew_progress_estimated else R.string.brew_progress_active
                            ),
                            style = MaterialTheme.typography.labelSmall,
                            color = primary,
                        )
                    }
                }
            }
        }
    }
}
