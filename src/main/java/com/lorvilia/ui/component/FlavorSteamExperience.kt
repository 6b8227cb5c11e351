/*
 * Renders a rounded card that describes a bean profile during a brew, with a drawn cup, steam
 * ribbons and flavor words that float up from the cup. FlavorSteamExperience turns the profile's
 * keys into labels and builds one spoken description for the card. It then stacks
 * FlavorAtmosphereCanvas, a text header, either floating words or static chips, and a stage line.
 * Motion needs both the caller's progress flag and a nonzero system animator scale, which
 * rememberSystemMotionEnabled watches. The dp sizing helpers call brewCupGeometry with dp values
 * and a scale of 1, so the insets they return match the cup the canvas draws in pixels.
 */
package com.lorvilia.ui.component

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorvilia.R
import com.lorvilia.model.BrewFlavorProfile
import com.lorvilia.ui.theme.CaramelGold
import com.lorvilia.ui.theme.LorviLiaTheme
import com.lorvilia.ui.theme.CoffeeInk
import com.lorvilia.ui.theme.DeepGreen
import com.lorvilia.ui.theme.LatteBeige
import com.lorvilia.ui.theme.MilkWhite
import com.lorvilia.ui.theme.PowderBlue
import kotlin.math.PI
import kotlin.math.sin

/**
 * Draws nothing when the profile is null. Flavor labels are mapped in order from flavorKeys, so
 * label i and flavorKeys[i] always name the same note; the floating words and chips look up the
 * key by label position and depend on this. The card is read aloud as one description, and which
 * of its four string forms is used depends on whether any flavor labels exist and whether any
 * identity text exists.
 */
@Composable
fun FlavorSteamExperience(
    profile: BrewFlavorProfile?,
    stage: String?,
    hasReportedProgress: Boolean,
    modifier: Modifier = Modifier
) {
    val activeProfile = profile ?: return
    val flavorLabels = activeProfile.flavorKeys.map { beanFlavorLabel(it) }
    val originLabels = activeProfile.originKeys.map { beanOriginLabel(it) }
    val processLabels = activeProfile.processKeys.map { beanProcessLabel(it) }
    val roastLabel = activeProfile.roastKey?.let { beanRoastLabel(it) }
    // Identity joins origins, then processes, then roast with " · ". It is empty when all three
    // are absent, which hides the subtitle line and selects the accessibility strings without
    // identity. For example, origins [A], no process and roast R give "A · R".
    val identity = buildList {
        addAll(originLabels)
        addAll(processLabels)
        if (roastLabel != null) add(roastLabel)
    }.joinToString(" · ")
    val stageMessage = flavorStageMessage(stage, hasReportedProgress)
    val accessibilityLabel = when {
        flavorLabels.isEmpty() && identity.isNotEmpty() -> stringResource(
            R.string.brew_profile_accessibility_with_identity,
            activeProfile.beanName,
            identity,
            stageMessage
        )
        flavorLabels.isEmpty() -> stringResource(
            R.string.brew_profile_accessibility,
            activeProfile.beanName,
            stageMessage
        )
        identity.isNotEmpty() -> stringResource(
            R.string.brew_flavor_accessibility_with_identity,
            activeProfile.beanName,
            identity,
            flavorLabels.joinToString(" · "),
            stageMessage
        )
        else -> stringResource(
            R.string.brew_flavor_accessibility,
            activeProfile.beanName,
            flavorLabels.joinToString(" · "),
            stageMessage
        )
    }
    // Stays at 0 until progress is reported, then eases over 420 ms toward the stage's weight from
    // actionIntensity, such as 1 for espresso or 0.58 for grinding. The State itself is passed
    // down, so drawing code reads the value without recomposing this function.
    val stageIntensity = animateFloatAsState(
        targetValue = if (hasReportedProgress) actionIntensity(stage) else 0f,
        animationSpec = tween(420, easing = FastOutSlowInEasing),
        label = "brew stage intensity"
    )
    val motionEnabled = rememberSystemMotionEnabled()
    // When this is false the canvas draws still steam and the flavors appear as static chips
    // instead of floating words.
    val animatedSteam = hasReportedProgress && motionEnabled
    // One shared 9.6 s linear loop from 0 to 1 drives every floating word. It is created only when
    // there is at least one label to animate, and is null otherwise.
    val steamRise = if (animatedSteam && flavorLabels.isNotEmpty()) {
        rememberInfiniteTransition(label = "flavor steam")
            .animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(9_600, easing = LinearEasing)),
                label = "steam rise"
            )
    } else {
        null
    }
    val density = LocalDensity.current
    // Width comes from the window container, not from this card's constraints, so a card placed in
    // a narrow pane of a wide window still gets the wide-window height.
    val availableWidth = with(density) { LocalWindowInfo.current.containerSize.width.toDp() }
    // For example, a 400 dp window at font scale 1.5 gives 232 + 26 = 258 dp.
    val cardHeightForWindow = flavorCardHeight(availableWidth, density.fontScale)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(cardHeightForWindow)
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.verticalGradient(
                    listOf(DeepGreen, Color(0xFF244638), CoffeeInk)
                )
            )
            .clearAndSetSemantics { contentDescription = accessibilityLabel }
    ) {
        // Drawn first so the header, words and stage line sit on top of the glows, steam and cup.
        FlavorAtmosphereCanvas(
            hasReportedProgress = hasReportedProgress,
            stageIntensity = stageIntensity,
            showAnimatedSteam = animatedSteam,
            modifier = Modifier.fillMaxSize()
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = stringResource(
                    if (flavorLabels.isEmpty()) R.string.brew_flavor_profile_title
                    else R.string.brew_flavor_expectation
                ),
                color = CaramelGold,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = activeProfile.beanName,
                color = MilkWhite,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (identity.isNotEmpty()) {
                Text(
                    text = identity,
                    color = MilkWhite.copy(alpha = 0.68f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // steamRise is non-null exactly when the first two conditions hold; the explicit null
        // check lets the compiler treat it as a non-null State inside this branch.
        if (flavorLabels.isNotEmpty() && animatedSteam && steamRise != null) {
            // maxWidth and maxHeight are the card's measured size inside BoxWithConstraints.
            // Taller cards stretch the words' rise and lift their lowest point further above the
            // cup.
            val wordScale = flavorVerticalScale(maxHeight)
            val cupBottomInset = flavorBottomInset(
                cardWidth = maxWidth,
                cardHeight = maxHeight
            )
            // Each word gets a track from its index, with the tracks repeating every five words,
            // and its own phase offset in the shared loop, so the words do not rise together.
            flavorLabels.forEachIndexed { index, label ->
                val track = flavorWordTrack(maxWidth, index)
                FloatingFlavorWord(
                    label = label,
                    flavorKey = activeProfile.flavorKeys[index],
                    index = index,
                    count = flavorLabels.size,
                    rise = steamRise,
                    startOffset = track.startOffset,
                    horizontalDrift = track.travelOffset,
                    maxWordWidth = track.maxWordWidth,
                    containerWidth = maxWidth,
                    verticalScale = wordScale,
                    bottomInset = cupBottomInset,
                    stageIntensity = stageIntensity,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        } else if (flavorLabels.isNotEmpty()) {
            // Static fallback: when flavors exist but motion is off or no progress is reported,
            // the labels wrap as centered chips in the middle of the card.
            FlowRow(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                flavorLabels.forEachIndexed { index, label ->
                    FlavorChip(
                        label = label,
                        flavorKey = activeProfile.flavorKeys[index]
                    )
                }
            }
        }

        // The end padding follows the cup's drawn bounds, so the stage text wraps before it
        // reaches the cup; flavorStageEndInset works out the width.
        Text(
            text = stageMessage,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(
                    start = 20.dp,
                    top = 0.dp,
                    end = flavorStageEndInset(
                        cardWidth = maxWidth,
                        cardHeight = maxHeight
                    ),
                    bottom = 17.dp
                ),
            color = MilkWhite.copy(alpha = 0.78f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Moves one label along a looping path above the cup. All movement is set inside graphicsLayer, so
 * each frame updates only the layer and does not re-measure the text. Dp values are converted to
 * pixels once per composition. Rise distances are multiplied by verticalScale, but sway is not.
 */
@Composable
private fun FloatingFlavorWord(
    label: String,
    flavorKey: String,
    index: Int,
    count: Int,
    rise: State<Float>,
    startOffset: Dp,
    horizontalDrift: Dp,
    maxWordWidth: Dp,
    containerWidth: Dp,
    verticalScale: Float,
    bottomInset: Dp,
    stageIntensity: State<Float>,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val riseStart = with(density) { 48.dp.toPx() } * verticalScale
    val riseRange = with(density) { 86.dp.toPx() } * verticalScale
    val extraRise = with(density) { 28.dp.toPx() } * verticalScale
    val minimumBottomDistance = with(density) { bottomInset.toPx() }
    val baseSway = with(density) { 7.dp.toPx() }
    val swayBoost = with(density) { 6.dp.toPx() }
    val startOffsetPx = with(density) { startOffset.toPx() }
    val horizontalDriftPx = with(density) { horizontalDrift.toPx() }
    val safeAreaWidthPx = with(density) { containerWidth.toPx() }
    val horizontalInsetPx = with(density) { 12.dp.toPx() }
    val wordColor = flavorColor(flavorKey)
    Text(
        text = label,
        modifier = modifier
            .widthIn(max = maxWordWidth)
            .graphicsLayer {
                // Both States are read inside the layer block, so changes to rise and intensity
                // refresh only this layer.
                val intensity = stageIntensity.value
                val riseTravel = riseRange + extraRise * intensity
                val horizontalSway = swayBoost * intensity + baseSway
                // Each word starts at its own point of the shared loop.
                val phase = (rise.value + index.toFloat() / maxOf(count, 1)) % 1f
                // Words stay fully opaque through the first 58 % of the loop. They then fade
                // linearly to zero by 72 % and stay hidden for the rest; phase 0.65 gives (0.72 −
                // 0.65) / 0.14 = 0.5.
                val fade = when {
                    phase <= 0.58f -> 1f
                    phase >= 0.72f -> 0f
                    else -> (0.72f - phase) / 0.14f
                }
                // pulse is 0 at phase 0 and rises with the sine, so each word fades in from
                // nothing. It drives both the word's opacity and its size swell.
                val pulse = sin(phase * PI).toFloat().coerceAtLeast(0f) * fade
                // Negative Y moves the word up from its bottom-centre anchor. At scale 1 and full
                // intensity it climbs from 48 dp toward 48 + 86 + 28 = 162 dp. The cap holds it at
                // least bottomInset above the bottom (60 dp on the reference card), so the early
                // part of the climb is pinned at that height.
                translationY = (
                    -(riseStart + riseTravel * phase)
                    ).coerceAtMost(-minimumBottomDistance)
                // X is measured from the card's centre. It is the sum of the track's start offset,
                // a linear drift across the loop, and a sine sway of 7 dp plus up to 6 dp more at
                // full intensity. The index × 1.37 term shifts each word's sway out of step with
                // the others.
                translationX = startOffsetPx +
                    phase * horizontalDriftPx +
                    sin(phase * 2f * PI + index * 1.37f).toFloat() * horizontalSway
                // Scale runs from 0.88 to 0.96 at peak pulse, or to 1.04 at peak pulse with full
                // intensity.
                val scale = 0.88f + pulse * (0.08f + intensity * 0.08f)
                val renderedWidth = size.width * scale
                // The clamp uses the scaled width, so the word stays inside the card with a 12 dp
                // margin. For example, a 360 dp card and a 100 dp word at scale 1 allow at most
                // (360 − 100) / 2 − 12 = 118 dp of travel either way. A word too wide for any
                // travel gets 0 and stays centred.
                val maxRenderedTravel = ((safeAreaWidthPx - renderedWidth) / 2f - horizontalInsetPx)
                    .coerceAtLeast(0f)
                translationX = translationX.coerceIn(-maxRenderedTravel, maxRenderedTravel)
                alpha = pulse * (0.68f + intensity * 0.32f)
                scaleX = scale
                scaleY = scale
            }
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clearAndSetSemantics { },
        color = wordColor,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Paints, in order, two soft glows, three steam ribbons rising above the cup, then the saucer,
 * handle and cup. This order lets the cup cover the roots of the ribbons.
 */
@Composable
private fun FlavorAtmosphereCanvas(
    hasReportedProgress: Boolean,
    stageIntensity: State<Float>,
    showAnimatedSteam: Boolean,
    modifier: Modifier = Modifier
) {
    // Three separate loops with different periods and start values (0, 0.36, 0.72), so the ribbons
    // drift out of step. Values past 1 are wrapped with % 1 when they are read.
    val motionCurve = if (showAnimatedSteam) {
        val transition = rememberInfiniteTransition(label = "steam curves")
        listOf(
            transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(5_200, easing = LinearEasing)),
                label = "steam curve 1"
            ),
            transition.animateFloat(
                initialValue = 0.36f,
                targetValue = 1.36f,
                animationSpec = infiniteRepeatable(tween(6_100, easing = LinearEasing)),
                label = "steam curve 2"
            ),
            transition.animateFloat(
                initialValue = 0.72f,
                targetValue = 1.72f,
                animationSpec = infiniteRepeatable(tween(4_700, easing = LinearEasing)),
                label = "steam curve 3"
            )
        )
    } else {
        // The list is read only when showAnimatedSteam is true, which is the same branch that
        // fills it.
        emptyList()
    }
    // Still steam positions used when motion is off.
    val fixedPhases = listOf(0.32f, 0.47f, 0.66f)

    Canvas(modifier = modifier) {
        val intensity = stageIntensity.value
        // Computed in pixels here; the dp helpers call the same function with dp values, so both
        // agree on where the cup sits.
        val cup = brewCupGeometry(
            cardSize = size,
            saucerOffset = 9.dp.toPx(),
            dpScale = 1.dp.toPx()
        )
        // The cool glow brightens from alpha 0.06 to 0.14 once progress is reported.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    PowderBlue.copy(alpha = if (hasReportedProgress) 0.14f else 0.06f),
                    Color.Transparent
                ),
                center = Offset(size.width * 0.26f, size.height * 0.42f),
                radius = size.width * 0.56f
            ),
            radius = size.width * 0.56f,
            center = Offset(size.width * 0.26f, size.height * 0.42f)
        )
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(CaramelGold.copy(alpha = 0.16f), Color.Transparent),
                center = Offset(size.width * 0.86f, size.height * 0.72f),
                radius = size.width * 0.42f
            ),
            radius = size.width * 0.42f,
            center = Offset(size.width * 0.86f, size.height * 0.72f)
        )
        // Each ribbon's phase decides which stretch of its path is drawn. Over phases 0 to 0.42
        // the ribbon grows in (visibility, a cubic ease). From 0.48 to 1 its lower end is pulled
        // upward (captureEase, a smoothstep), so the ribbon seems to detach and rise away. At
        // phase 0.66, visibility is 1 and capture 0.346 eases to about 0.277, leaving about 0.72
        // of the path visible.
        repeat(3) { index ->
            val phase = if (showAnimatedSteam) motionCurve[index].value % 1f else fixedPhases[index]
            val pulse = sin(phase * PI).toFloat().coerceAtLeast(0f)
            val inactive = 1f - (phase / 0.42f).coerceIn(0f, 1f)
            val visibility = 1f - inactive * inactive * inactive
            val captureProgress = ((phase - 0.48f) / 0.52f).coerceIn(0f, 1f)
            val captureEase = captureProgress * captureProgress * (3f - 2f * captureProgress)
            val visibleTravel = (visibility - captureEase).coerceAtLeast(0f)
            // The ribbon roots sit at 78 %, 82 % and 86 % of the width, above the cup body, which
            // spans 74 % to 92 %. Each ribbon leans its own way: left, slightly right, and right.
            val convergingX = size.width * (0.04f * index + 0.78f)
            val convergenceDirection = when (index) {
                0 -> -1f
                1 -> 0.12f
                else -> 0.9f
            }
            val seed = when (index) {
                0 -> 0.35f
                1 -> 2.15f
                else -> 4.45f
            }
            val riseDistance = size.height * when (index) {
                0 -> 0.35f
                1 -> 0.39f
                else -> 0.37f
            }
            // Base opacity is 0.08 while waiting. Once progress is reported it is 0.17, rising to
            // 0.27 at full intensity.
            val baseAlpha = if (hasReportedProgress) 0.10f * intensity + 0.17f else 0.08f
            // Nearly empty ribbons are skipped. This includes the start of each loop, when
            // visibility is near zero.
            if (visibleTravel <= 0.015f) return@repeat
            // The ribbon runs from the captured lower end, captureEase, up to captureEase +
            // visibleTravel, split into 18 segments.
            var previous = organicSteamPoint(
                progress = captureEase,
                phase = phase,
                startX = convergingX,
                startY = cup.body.top,
                riseDistance = riseDistance,
                directionBias = convergenceDirection,
                seed = seed,
                canvasWidth = size.width,
                stageIntensity = intensity
            )
            repeat(18) { step ->
                val traveled = (step + 1) / 18f
                val capturedTravel = captureEase + visibleTravel * traveled
                val point = organicSteamPoint(
                    progress = capturedTravel,
                    phase = phase,
                    startX = convergingX,
                    startY = cup.body.top,
                    riseDistance = riseDistance,
                    directionBias = convergenceDirection,
                    seed = seed,
                    canvasWidth = size.width,
                    stageIntensity = intensity
                )
                // Along the ribbon, fade is 0.28 at both ends and 1 in the middle, so the strands
                // taper instead of stopping abruptly.
                val fade = (sin(traveled * PI).toFloat().coerceAtLeast(0f) * 0.72f) + 0.28f
                val alpha = baseAlpha * pulse * fade
                val width = (1.05f + index * 0.16f + 0.24f * pulse).dp.toPx()
                // Each segment is drawn twice: first a halo 1.8 dp wider at 18 % of the alpha,
                // then the core stroke. The round caps hide the seams between segments.
                drawLine(
                    color = MilkWhite.copy(alpha = alpha * 0.18f),
                    start = previous,
                    end = point,
                    strokeWidth = width + 1.8.dp.toPx(),
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = MilkWhite.copy(alpha = alpha),
                    start = previous,
                    end = point,
                    strokeWidth = width,
                    cap = StrokeCap.Round
                )
                previous = point
            }
        }

        val body = cup.body
        val bodyWidth = body.width
        val bodyHeight = body.height
        val left = body.left
        val top = body.top
        val rimHeight = cup.rim.height
        // The shadow, saucer and handle are drawn before the body path, so the body covers the
        // handle's left end, which starts inside the body at 78 % of its width.
        drawOval(
            color = Color.Black.copy(alpha = 0.16f),
            topLeft = cup.saucerShadow.topLeft,
            size = cup.saucerShadow.size
        )
        drawOval(
            color = MilkWhite.copy(alpha = 0.78f),
            topLeft = cup.saucer.topLeft,
            size = cup.saucer.size
        )
        // The arc starts near the top of the handle box and sweeps 196° clockwise through its
        // right side, leaving an open loop.
        drawArc(
            color = MilkWhite.copy(alpha = 0.90f),
            startAngle = -82f,
            sweepAngle = 196f,
            useCenter = false,
            topLeft = cup.handle.topLeft,
            size = cup.handle.size,
            style = Stroke(width = cup.handleStrokeWidth, cap = StrokeCap.Round)
        )
        // The cup's outline starts at 44 % of the rim height. It narrows from 4–96 % of the body
        // width to 14–86 % at 86 % of the body height, then rounds into a flat base between 27 %
        // and 73 % with quadratic corners.
        val cupPath = Path().apply {
            moveTo(left + bodyWidth * 0.04f, top + rimHeight * 0.44f)
            lineTo(left + bodyWidth * 0.96f, top + rimHeight * 0.44f)
            lineTo(left + bodyWidth * 0.86f, top + bodyHeight * 0.86f)
            quadraticTo(
                left + bodyWidth * 0.84f,
                cup.body.bottom,
                left + bodyWidth * 0.73f,
                cup.body.bottom
            )
            lineTo(left + bodyWidth * 0.27f, cup.body.bottom)
            quadraticTo(
                left + bodyWidth * 0.16f,
                cup.body.bottom,
                left + bodyWidth * 0.14f,
                top + bodyHeight * 0.86f
            )
            close()
        }
        drawPath(cupPath, MilkWhite.copy(alpha = 0.94f))
        drawOval(
            color = MilkWhite.copy(alpha = 0.98f),
            topLeft = cup.rim.topLeft,
            size = cup.rim.size
        )
        // The dark coffee surface is inset within the rim. The highlight after it brightens from
        // alpha 0.16 to 0.24 as stage intensity rises.
        drawOval(
            color = CoffeeInk.copy(alpha = 0.92f),
            topLeft = Offset(left + bodyWidth * 0.08f, top + rimHeight * 0.18f),
            size = Size(bodyWidth * 0.84f, rimHeight * 0.64f)
        )
        drawOval(
            color = MilkWhite.copy(alpha = 0.16f + intensity * 0.08f),
            topLeft = Offset(left + bodyWidth * 0.18f, top + rimHeight * 0.30f),
            size = Size(bodyWidth * 0.30f, rimHeight * 0.16f)
        )
    }
}

// Point on a rising steam ribbon: it drifts sideways with an eased bias and wobbles more as it climbs.
private fun organicSteamPoint(
    progress: Float,
    phase: Float,
    startX: Float,
    startY: Float,
    riseDistance: Float,
    directionBias: Float,
    seed: Float,
    canvasWidth: Float,
    stageIntensity: Float
): Offset {
    // The sideways lean uses a smoothstep, so it starts gently and levels off. At progress 1 it
    // reaches directionBias × 5.5 % of the canvas width, for example −5.5 % for the ribbon that
    // leans left.
    val easedCapture = progress * progress * (3f - 2f * progress)
    // Wobble grows linearly with height, from 0 at the root to 1 % of the width, or 1.6 % at full
    // intensity. The two sine terms have different frequencies and are shifted by phase and seed,
    // so the ribbons differ from each other and move over time.
    val turbulence = (0.006f * stageIntensity + 0.010f) * canvasWidth * progress
    return Offset(
        x = startX +
            directionBias * easedCapture * canvasWidth * 0.055f +
            sin((progress * 1.55f + phase * 0.42f) * 2f * PI + seed).toFloat() * turbulence +
            sin((progress * 3.1f - phase * 0.28f) * 2f * PI + seed * 0.73f).toFloat() * turbulence * 0.34f,
        y = startY - riseDistance * progress
    )
}

/**
 * The progress flag takes priority: before any progress, the waiting text shows whatever the stage
 * is. Known stage ids are grouped the same way as in actionIntensity, and null or unknown ids fall
 * back to the unfolding text.
 */
@Composable
private fun flavorStageMessage(stage: String?, hasReportedProgress: Boolean): String {
    if (!hasReportedProgress) return stringResource(R.string.brew_flavor_waiting)
    return stringResource(
        when (stage) {
            "brew_espresso", "brew_drip_coffee", "brew_cold_brew" -> R.string.brew_flavor_stage_extracting
            "dispense_hot_milk", "make_milk_foam" -> R.string.brew_flavor_stage_milk
            "dispense_hot_water" -> R.string.brew_flavor_stage_water
            "eject_grounds" -> R.string.brew_flavor_stage_finishing
            "grind_beans" -> R.string.brew_flavor_stage_grinding
            else -> R.string.brew_flavor_stage_unfolding
        }
    )
}

/**
 * Gives the stage weights that become stageIntensity; null or unknown actions get 0.62. The weight
 * scales steam opacity and turbulence, and the words' rise, sway, size and opacity.
 */
private fun actionIntensity(action: String?): Float = when (action) {
    "brew_espresso", "brew_drip_coffee", "brew_cold_brew" -> 1f
    "dispense_hot_milk", "make_milk_foam" -> 0.68f
    "dispense_hot_water" -> 0.82f
    "eject_grounds" -> 0.42f
    "grind_beans" -> 0.58f
    else -> 0.62f
}

/**
 * Sorts flavor keys into a few colour families. Matching is exact and case-sensitive, and any key
 * not listed is drawn in MilkWhite.
 */
internal fun flavorColor(key: String): Color = when (key) {
    "jasmine", "rose", "black_tea", "chamomile" -> PowderBlue
    "citric_acid", "orange", "pomelo", "pineapple", "pear", "apple", "grape", "peach", "acidic_aroma" ->
        Color(0xFFF3C56B)
    "blackberry", "cherry", "raspberry", "strawberry", "pomegranate", "blueberry" -> Color(0xFFF3A0A3)
    "apricot_kernel", "almond", "cereal", "peanut", "malt", "hazelnut", "coconut" -> LatteBeige
    "honey_sugar", "honey", "syrup", "vanilla", "caramel" -> CaramelGold
    "acetic_acid", "spice", "alcoholic", "whiskey" -> Color(0xFFE89C6C)
    "dark_chocolate", "chocolate" -> Color(0xFFD9A17C)
    else -> MilkWhite
}

/**
 * Shows the card with progress reported during espresso, so it animates when the system animator
 * scale is nonzero.
 */
@Composable
private fun FlavorSteamActivePreview() {
    LorviLiaTheme {
        FlavorSteamExperience(
            profile = FlavorPreviews.preparationProfile,
            stage = "brew_espresso",
            hasReportedProgress = true
        )
    }
}

/**
 * Progress is not reported here, so the stage is ignored, the waiting text shows, and flavors
 * appear as still chips.
 */
@Composable
private fun FlavorSteamWaitingPreview() {
    LorviLiaTheme {
        FlavorSteamExperience(
            profile = FlavorPreviews.preparationProfile,
            stage = "grind_beans",
            hasReportedProgress = false
        )
    }
}

@Composable
private fun FlavorSteamTabletLargeTextPreview() {
    LorviLiaTheme {
        FlavorSteamExperience(
            profile = FlavorPreviews.preparationProfile,
            stage = "brew_espresso",
            hasReportedProgress = true
        )
    }
}

/**
 * Hot-water stage, which has a weight of 0.82.
 */
@Composable
private fun FlavorSteamSmallScreenPreview() {
    LorviLiaTheme {
        FlavorSteamExperience(
            profile = FlavorPreviews.preparationProfile,
            stage = "dispense_hot_water",
            hasReportedProgress = true
        )
    }
}

@Composable
private fun FlavorSteamWithoutNotesPreview() {
    LorviLiaTheme {
        FlavorSteamExperience(
            profile = FlavorPreviews.profileWithoutNotes,
            stage = "brew_cold_brew",
            hasReportedProgress = true
        )
    }
}

/**
 * Reads the setting once per Context into State, then listens for changes to
 * ANIMATOR_DURATION_SCALE on the main looper. Turning animations off in system settings therefore
 * recomposes the card without a restart. The observer watches only that exact URI and is removed
 * when the composable leaves or the resolver changes.
 */
@Composable
private fun rememberSystemMotionEnabled(): Boolean {
    val context = LocalContext.current
    val contentResolver = context.contentResolver
    val motionEnabled = remember(context) {
        mutableStateOf(readSystemMotionEnabled(context))
    }
    DisposableEffect(contentResolver) {
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                motionEnabled.value = readSystemMotionEnabled(context)
            }
        }
        contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer
        )
        onDispose { contentResolver.unregisterContentObserver(observer) }
    }
    return motionEnabled.value
}

// Motion counts as enabled unless the system animator duration scale is zero; unreadable settings count as enabled.
internal fun readSystemMotionEnabled(context: Context): Boolean =
    runCatching {
        // The default of 1f covers a setting that was never written, so it reads as normal speed.
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }.getOrDefault(true)

// Lays out the cup, rim, saucer and handle near the card's bottom-right corner.
internal fun brewCupGeometry(
    cardSize: Size,
    saucerOffset: Float = 9f,
    dpScale: Float = 1f
): BrewCupGeometry {
    val width = cardSize.width
    val height = cardSize.height
    // The body is 18 % of the card width. Its height is the larger of 14 % of the card height and
    // width / 1.85, so short wide cards keep a cup shape. For a 360 × 232 card: width 64.8, height
    // max(32.5, 35.0) = 35.0, bottom 206.5, top 171.5.
    val bodyWidth = width * 0.18f
    val bodyHeight = maxOf(height * 0.14f, bodyWidth / 1.85f)
    val bodyBottom = height * 0.89f
    val bodyLeft = width * 0.74f
    val body = Rect(
        left = bodyLeft,
        top = bodyBottom - bodyHeight,
        right = width * 0.74f + bodyWidth,
        bottom = bodyBottom
    )
    // The minimum sizes are multiplied by dpScale so the rim and saucer do not shrink to slivers
    // on small cards. With dpScale 1 and dp inputs, these minimums are in dp.
    val rimHeight = maxOf(7f * dpScale, bodyHeight * 0.20f)
    // saucerOffset must use the same unit as cardSize: pixels from the canvas, or dp from the
    // inset helpers.
    val saucerCenterY = bodyBottom + saucerOffset
    val saucerHeight = maxOf(4f * dpScale, bodyHeight * 0.15f)
    val saucerLeft = body.left - bodyWidth * 0.17f
    val saucerWidth = bodyWidth * 1.42f
    val saucer = Rect(
        left = saucerLeft,
        top = saucerCenterY - saucerHeight * 0.50f,
        right = saucerLeft + saucerWidth,
        bottom = saucerCenterY + saucerHeight * 0.50f
    )
    // The shadow is as wide as the saucer but shifted down almost half its height, so it shows
    // below the saucer.
    val saucerShadow = Rect(
        left = saucerLeft,
        top = saucerCenterY - saucerHeight * 0.05f,
        right = saucerLeft + saucerWidth,
        bottom = saucerCenterY + saucerHeight * 0.95f
    )
    // The handle box starts inside the body at 78 % of the body width and reaches out to 126 %.
    val handle = Rect(
        left = body.left + bodyWidth * 0.78f,
        top = body.top + bodyHeight * 0.22f,
        right = body.left + bodyWidth * 1.26f,
        bottom = body.top + bodyHeight * 0.80f
    )
    val handleStrokeWidth = maxOf(4f * dpScale, bodyWidth * 0.09f)
    val rim = Rect(
        left = body.left,
        top = body.top,
        right = body.right,
        bottom = body.top + rimHeight
    )
    val halfStroke = handleStrokeWidth / 2f
    // The union of all parts, with the handle widened by half its stroke because the stroke is
    // centred on the arc. Its left edge comes from the saucer, 17 % of the body width left of the
    // body, and flavorStageEndInset relies on it.
    val visualLeft = minOf(
        body.left,
        rim.left,
        saucer.left,
        saucerShadow.left,
        handle.left - halfStroke
    )
    val visualTop = minOf(
        body.top,
        rim.top,
        saucer.top,
        saucerShadow.top,
        handle.top - halfStroke
    )
    val visualRight = maxOf(
        body.right,
        rim.right,
        saucer.right,
        saucerShadow.right,
        handle.right + halfStroke
    )
    val visualBottom = maxOf(
        body.bottom,
        rim.bottom,
        saucer.bottom,
        saucerShadow.bottom,
        handle.bottom + halfStroke
    )
    return BrewCupGeometry(
        body,
        saucerCenterY,
        rim,
        saucer,
        saucerShadow,
        handle,
        handleStrokeWidth,
        Rect(visualLeft, visualTop, visualRight, visualBottom)
    )
}

internal fun flavorCardHeight(availableWidth: Dp, fontScale: Float): Dp {
    val compactHeight = if (availableWidth >= 600.dp) 288.dp else 232.dp
    // Only font scales above 1 add height, and the extra is capped at scale 2. For example, 0.85
    // adds 0, 1.5 adds 26 dp, and 2.5 adds 52 dp.
    val boundedFontScale = (fontScale - 1f).coerceIn(0f, 1f)
    return compactHeight + 52.dp * boundedFontScale
}

/**
 * Card height divided by the 232 dp reference, never below 1, so words never rise less than on the
 * reference card; a 258 dp card gives about 1.11. The divisor is floored at 1 dp so it is never
 * zero.
 */
internal fun flavorVerticalScale(cardHeight: Dp, referenceCardHeight: Dp = 232.dp): Float =
    maxOf(1f, cardHeight.value / maxOf(1.dp, referenceCardHeight).value)

/**
 * Cards no taller than the reference get the 60 dp default. Taller cards get the distance from the
 * card bottom to the cup body top plus 8 dp. For 360 × 258: the top is at 193.5, so 258 − 193.5 +
 * 8 = 72.5 dp.
 */
internal fun flavorBottomInset(
    cardWidth: Dp,
    cardHeight: Dp,
    defaultInset: Dp = 60.dp,
    referenceCardHeight: Dp = 232.dp
): Dp {
    if (cardHeight <= referenceCardHeight) return defaultInset
    val cup = brewCupGeometry(
        cardSize = Size(cardWidth.value, cardHeight.value),
        saucerOffset = 9f,
        dpScale = 1f
    )
    return maxOf(
        defaultInset,
        (cardHeight.value - cup.body.top + 8f).dp
    )
}

/**
 * The card width minus the leftmost drawn edge of the cup, plus spacing, and never below 104 dp.
 * For 360 × 232: the saucer's left edge is 266.4 − 11.0 = 255.4, giving 104.6 + 12 ≈ 116.6 dp.
 */
internal fun flavorStageEndInset(
    cardWidth: Dp,
    cardHeight: Dp,
    minimumInset: Dp = 104.dp,
    cupSpacing: Dp = 12.dp
): Dp {
    val cup = brewCupGeometry(
        cardSize = Size(cardWidth.value, cardHeight.value),
        saucerOffset = 9f,
        dpScale = 1f
    )
    return maxOf(minimumInset, (cardWidth.value - cup.visualBounds.left).dp + cupSpacing)
}

internal fun flavorWordTrack(containerWidth: Dp, index: Int): FlavorWordTrack {
    // Words are at most 132 dp wide, and no wider than the card minus 32 dp, never negative.
    val wordWidthLimit = minOf(132.dp, maxOf(0.dp, containerWidth - 32.dp))
    // Cards wider than 360 dp move every start offset right by 24 % of the extra width; a 600 dp
    // card adds 57.6 dp.
    val widthScale = maxOf(0.dp, containerWidth - 360.dp) * 0.24f
    // Five tracks repeat by index % 5, so word 7 uses track 2: it starts at 112 dp and drifts +42
    // dp. The offsets are measured from the card centre because the words are aligned
    // bottom-centre.
    val startOffset = when (index % 5) {
        0 -> 96.dp
        1 -> 108.dp
        2 -> 112.dp
        3 -> 88.dp
        else -> 104.dp
    } + widthScale
    val travelOffset = when (index % 5) {
        0 -> (-70).dp
        1 -> (-16).dp
        2 -> 42.dp
        3 -> (-46).dp
        else -> 34.dp
    }
    return FlavorWordTrack(startOffset, travelOffset, wordWidthLimit)
}

/**
 * Uses the same limit as the clamp inside FloatingFlavorWord, but takes the unscaled width and the
 * scale separately. For container 360, word 100, scale 0.96 and inset 12, the limit is (360 − 96)
 * / 2 − 12 = 120. A request of 150 becomes 120, and −150 becomes −120.
 */
internal fun constrainFlavorWordOffset(
    requestedOffset: Float,
    containerWidth: Float,
    renderedWordWidth: Float,
    scale: Float,
    horizontalInset: Float
): Float {
    val maximumRenderedTravel = maxOf(
        0f,
        (containerWidth - renderedWordWidth * scale) / 2f - horizontalInset
    )
    return requestedOffset.coerceIn(-maximumRenderedTravel, maximumRenderedTravel)
}
