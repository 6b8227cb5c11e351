/*
 * Draws a round microphone button for voice input, with a status line above it and, when
 * recognition fails, a retry button and a link to the app's settings page. The caller's VoiceState
 * picks every text and colour and decides whether the idle ripples show. A separately remembered
 * toggle decides whether a click calls onPress or onRelease, and it drives the shrink effect.
 * State changes from the caller never reset that toggle, so which callback the next click fires
 * depends only on earlier clicks and retries. RippleCircle draws one expanding, fading ring, and
 * two of them are stacked behind the button while idle.
 */
package com.lorvilia.ui.component

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.model.VoiceState
import com.lorvilia.ui.theme.OnPrimaryContainer as onPrimaryContainer
import com.lorvilia.ui.theme.OnTertiary as onTertiary
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.PrimaryContainer as primaryContainer
import com.lorvilia.ui.theme.TertiaryContainer as tertiaryContainer

/**
 * Der zentrale "Push-to-Mic"-Button. Ein Klick schaltet zwischen
 * onPress und onRelease um.
 */
@Composable
fun VoiceButton(
    state: VoiceState,
    onPress: () -> Unit,
    onRelease: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 128.dp,
) {
    // Remembered so the same source survives recompositions. Passing it to clickable with
    // indication = null means a touch draws no ripple or highlight; the scale spring is the only
    // press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // Local toggle that decides which callback a click fires and drives the shrink effect. It is
    // never read from state: a click on the main button flips it, and retry turns it on.
    var isPressed by remember { mutableStateOf(false) }
    // Recomputed from the caller's state on each recomposition. It is true only for Idle and
    // switches on the two background rings.
    var isIdle = state is VoiceState.Idle
    // True only for Pressed. It selects the primaryContainer background and the onPrimaryContainer
    // tint for the icon and label; every other state uses the tertiary pair.
    var isListening = state is VoiceState.Pressed

    // Pressed/Released State für visuelles Feedback
    // Shrinks to 0.9 while toggled on and returns to 1 otherwise. A damping ratio of 0.5 lets the
    // spring overshoot, so the button bounces slightly.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.9f else 1f,
        animationSpec = spring(dampingRatio = 0.5f),
        label = "voice_scale"
    )

    // Stacks the status text, the button area and, on failure, the action row. All three are
    // centred horizontally inside the caller's modifier.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Charming Status Text ÜBER dem Button
        val statusMessage = when (state) {
            is VoiceState.Idle -> stringResource(R.string.voice_greeting)
            is VoiceState.Pressed -> stringResource(R.string.voice_listening_release)
            is VoiceState.Recognizing -> stringResource(R.string.voice_recognizing_dots)
            is VoiceState.Understanding -> stringResource(R.string.voice_you_said, state.text)
            is VoiceState.Failed -> stringResource(R.string.not_clear)
        }
        // For Understanding, state.text is inserted into the format string, so this line changes
        // whenever the recognised text changes.
        Text(
            text = statusMessage,
            style = MaterialTheme.typography.titleLarge,
            color = primary,
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // The area is 40 dp wider than the button and the button sits centred in it. With the
        // default 128 dp, the area is 168 dp and the rings are laid out at 168 and 148 dp. Their
        // animated scale is drawn beyond these bounds without changing the layout.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.size(size + 40.dp)
        ) {
            // Pulsing Ripple Effect when idle (ready for new input)
            if (isIdle) {
                // The outer ring is 40 dp wider than the button. Its 500 ms start offset puts its
                // pulse a quarter of the 2000 ms cycle behind the inner ring, so the two rings
                // pulse in turn rather than together.
                RippleCircle(size = size + 40.dp, delay = 500, color = tertiaryContainer.copy(alpha = 0.15f))
                // The inner ring is 20 dp wider than the button and starts its cycle at once. It
                // is drawn after the outer ring, so it sits above it.
                RippleCircle(size = size + 20.dp, delay = 0, color = tertiaryContainer.copy(alpha = 0.25f))
            }

            // Main button
            Box(
                modifier = Modifier
                    .size(size)
                    .scale(scale)
                    .shadow(
                        elevation = 12.dp,
                        shape = CircleShape,
                        ambientColor = Color(0xFF735C00).copy(alpha = 0.3f),
                        spotColor = Color(0xFF735C00).copy(alpha = 0.3f),
                    )
                    .clip(CircleShape)
                    .background(
                        if (isListening) primaryContainer
                        else tertiaryContainer,
                    )
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = {
                            isPressed = !isPressed
                            if (isPressed) onPress() else onRelease()
                        }
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Holds the icon above a short state label, both centred inside the circular
                // button.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The content description is the same in every state, while the tint follows
                    // isListening so it contrasts with the background chosen above.
                    Icon(
                        imageVector = when {
                            isListening -> Icons.Default.Mic
                            state is VoiceState.Recognizing -> Icons.Default.Mic
                            else -> Icons.Default.Mic
                        },
                        contentDescription = stringResource(R.string.voice_input),
                        tint = if (isListening) onPrimaryContainer
                               else onTertiary,
                        modifier = Modifier.size(32.dp)
                    )
                    Spacer(Modifier.height(4.dp))
                    // Names the action or phase for each state. In Failed it shows the same retry
                    // text as the outlined button below, although a click here runs the toggle
                    // logic rather than always calling onPress.
                    Text(
                        text = when (state) {
                            is VoiceState.Idle -> stringResource(R.string.press_to_talk)
                            is VoiceState.Pressed -> stringResource(R.string.listening)
                            is VoiceState.Recognizing -> stringResource(R.string.recognizing)
                            is VoiceState.Understanding -> stringResource(R.string.voice_understanding)
                            is VoiceState.Failed -> stringResource(R.string.voice_try_again)
                        },
                        color = if (isListening) onPrimaryContainer
                               else onTertiary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        // Fehlerhinweis + Retry
        if (state is VoiceState.Failed) {
            // The spacer and row exist only while state is Failed. They disappear as soon as the
            // caller moves to any other state.
            Spacer(Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Starts listening again and turns the toggle on, so the next click on the main
                // button stops it with onRelease.
                OutlinedButton(onClick = { isPressed = true; onPress() }) { Text(stringResource(R.string.voice_try_again)) }
                // Opens this app's page in the system settings, where the microphone permission is.
                val context = LocalContext.current
                // The context is read during composition and captured by the click lambda. The
                // package URI built from context.packageName selects the app whose details page
                // the system shows.
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                        )
                    },
                ) {
                    Text(stringResource(R.string.open_settings))
                }
            }
        }
    }
}

/**
 * Pulsing ripple circle for idle state
 */
@Composable
private fun RippleCircle(size: Dp, delay: Int, color: Color) {
    // Each ring owns one transition. Both animations below run on its clock with the same duration
    // and start offset, so scale and alpha stay in step.
    val infiniteTransition = rememberInfiniteTransition(label = "ripple")
    // Grows from 1 to 1.2 over 2000 ms, then jumps back to 1 because the repeat mode is Restart
    // rather than Reverse. For example, a 168 dp ring is drawn at about 201.6 dp at the end of
    // each cycle.
    val rippleScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
            initialStartOffset = StartOffset(delay)
        ),
        label = "ripple_scale"
    )
    // Fades from 0.3 to 0 over the same 2000 ms. The ring is therefore invisible at the moment its
    // scale snaps back to 1, which hides the jump.
    val rippleAlpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
            initialStartOffset = StartOffset(delay)
        ),
        label = "ripple_alpha"
    )

    // Scale comes before clip and background, so the circle is drawn larger while the measured
    // size stays fixed at size. The background's alpha is the animated rippleAlpha.
    Box(
        modifier = Modifier
            .size(size)
            .scale(rippleScale)
            .clip(CircleShape)
            .background(color.copy(alpha = rippleAlpha)),
    )
}
