/*
 * Shows the screen after a brew finishes: a success icon, a title and summary, then a card whose
 * content and the actions below it depend on whether taste feedback is recorded, expanded or still
 * collapsed. BrewCompleteCard keeps only one piece of local state, feedbackExpanded. The recorded
 * feedback, status text and submitting flag all come from the caller. A feedback tap only reports
 * through onFeedback, so the caller must pass back feedback or feedbackStatus for the card to
 * switch to its recorded state. FeedbackGrid builds the choices from FeedbackRow pairs of
 * FeedbackOption buttons, and every button is disabled while a submission is in progress.
 */
package com.lorvilia.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.model.BrewResult
import com.lorvilia.model.DrinkType
import com.lorvilia.model.TasteFeedback
import com.lorvilia.ui.theme.OnPrimary as onPrimary
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Primary as primary
import com.lorvilia.ui.theme.SecondaryContainer as secondaryContainer
import com.lorvilia.ui.theme.SurfaceContainerLowest as surfaceContainerLowest

@Composable
fun BrewCompleteCard(
    result: BrewResult,
    onBrewAgain: () -> Unit,
    onFinish: () -> Unit,
    onFeedback: (TasteFeedback) -> Unit,
    modifier: Modifier = Modifier,
    feedback: TasteFeedback? = null,
    feedbackStatus: String? = null,
    feedbackSubmitting: Boolean = false
) {
    // Keyed on brewId and shouldPromptFeedback, so a new brew or a changed prompt flag resets
    // expansion to that flag. Within the same brew, a user's expansion survives recomposition.
    // This code only ever sets it to true; nothing here collapses it again.
    var feedbackExpanded by remember(result.brewId, result.shouldPromptFeedback) { mutableStateOf(result.shouldPromptFeedback) }
    // Either a chosen feedback or a status string counts as recorded. Both when blocks below test
    // this before expansion.
    val feedbackRecorded = feedback != null || feedbackStatus != null
    // Only these four drink types get the extra milk-amount row in FeedbackGrid; any other drink
    // type hides that row.
    val isMilkDrink = result.order.drinkType in setOf(DrinkType.LATTE, DrinkType.CAPPUCCINO, DrinkType.FLAT_WHITE, DrinkType.MACCHIATO)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The null description marks the icon as decorative; the title below carries the same
        // meaning for accessibility.
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            tint = secondaryContainer,
            modifier = Modifier.size(72.dp)
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                stringResource(R.string.brew_complete_title, stringResource(result.order.drinkType.labelRes)),
                style = MaterialTheme.typography.headlineMedium,
                color = primary,
                textAlign = TextAlign.Center
            )
            // The seconds count is used twice, once to pick the plural form and once as its format
            // argument. For example, 1 and 30 can choose different wordings.
            Text(
                stringResource(R.string.brew_complete_summary, result.deviceName, pluralStringResource(R.plurals.brew_seconds, result.totalSeconds, result.totalSeconds)),
                style = MaterialTheme.typography.bodyMedium,
                color = onSurfaceVariant
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = surfaceContainerLowest,
            shadowElevation = 1.dp
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Recorded is checked before expanded, so once feedback arrives the grid
                // disappears even though feedbackExpanded stays true.
                when {
                    feedbackRecorded -> {
                        // This branch runs only when feedback or feedbackStatus is non-null. So
                        // when no status text is given, the saved message takes its label from
                        // feedback.
                        Text(
                            feedbackStatus ?: stringResource(R.string.brew_feedback_saved, feedback?.let { stringResource(it.labelRes) }.orEmpty()),
                            style = MaterialTheme.typography.titleMedium,
                            color = primary
                        )
                    }
                    feedbackExpanded -> {
                        FeedbackGrid(
                            isMilkDrink = isMilkDrink,
                            isSubmitting = feedbackSubmitting,
                            onFeedback = onFeedback,
                            onFinish = onFinish
                        )
                    }
                    else -> {
                        // Tapping the link changes only local state; no callback reaches the
                        // caller.
                        OptionalFeedbackEntry { feedbackExpanded = true }
                    }
                }
            }
        }
        when {
            feedbackRecorded -> {
                Text(stringResource(R.string.brew_returning_home), color = onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // onFinish lets the user leave right away instead of waiting.
                TextButton(onClick = onFinish) {
                    Text(stringResource(R.string.brew_return_now), fontWeight = FontWeight.SemiBold)
                }
            }
            !feedbackExpanded -> {
                Button(
                    onClick = onFinish,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = onPrimary)
                ) {
                    Text(stringResource(R.string.brew_finish), fontWeight = FontWeight.Bold)
                }
                TextButton(onClick = onBrewAgain) {
                    Text(stringResource(R.string.brew_again), color = primary, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * The zero content padding lines the link's text up with the left edge of the note above it. A
 * click only invokes onClick.
 */
@Composable
private fun OptionalFeedbackEntry(onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            stringResource(R.string.brew_same_recipe_note),
            style = MaterialTheme.typography.titleMedium,
            color = onSurface
        )
        TextButton(onClick = onClick, contentPadding = PaddingValues(0.dp)) {
            Text(
                stringResource(R.string.brew_feedback_optional),
                fontWeight = FontWeight.Bold,
                color = primary
            )
        }
    }
}

/**
 * Emits its children straight into the caller's Column and relies on that Column's 10.dp spacing
 * and start alignment rather than its own layout. GOOD gets a full-width filled button, each
 * adjustment row pairs two opposites, and skip calls onFinish. Every button takes enabled from
 * !isSubmitting, so while one report is in flight no second one can be sent.
 */
@Composable
private fun FeedbackGrid(
    isMilkDrink: Boolean,
    isSubmitting: Boolean,
    onFinish: () -> Unit,
    onFeedback: (TasteFeedback) -> Unit
) {
    Text(
        stringResource(R.string.brew_feedback_question),
        style = MaterialTheme.typography.titleMedium,
        color = onSurface
    )
    Button(
        onClick = { onFeedback(TasteFeedback.GOOD) },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = !isSubmitting,
        shape = RoundedCornerShape(12.dp)
    ) { Text(stringResource(R.string.brew_feedback_good)) }
    Text(
        stringResource(R.string.brew_feedback_adjust),
        style = MaterialTheme.typography.bodyMedium,
        color = onSurfaceVariant
    )
    FeedbackRow(isSubmitting, stringResource(TasteFeedback.SOUR.labelRes), TasteFeedback.SOUR, stringResource(TasteFeedback.BITTER.labelRes), TasteFeedback.BITTER, onFeedback)
    FeedbackRow(isSubmitting, stringResource(TasteFeedback.WEAK.labelRes), TasteFeedback.WEAK, stringResource(TasteFeedback.STRONG.labelRes), TasteFeedback.STRONG, onFeedback)
    // Sour/bitter and weak/strong are always shown; the milk pair appears only for the milk drinks
    // chosen in BrewCompleteCard.
    if (isMilkDrink) {
        FeedbackRow(isSubmitting, stringResource(TasteFeedback.MILK_TOO_LITTLE.labelRes), TasteFeedback.MILK_TOO_LITTLE, stringResource(TasteFeedback.MILK_TOO_MUCH.labelRes), TasteFeedback.MILK_TOO_MUCH, onFeedback)
    }
    OutlinedButton(
        onClick = onFinish,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = !isSubmitting,
        shape = RoundedCornerShape(12.dp)
    ) { Text(stringResource(R.string.brew_feedback_skip)) }
    // The progress note sits under the disabled buttons and shows only while submitting.
    if (isSubmitting) {
        Text(stringResource(R.string.brew_feedback_recording), style = MaterialTheme.typography.bodySmall, color = onSurfaceVariant)
    }
}

/**
 * Each option gets weight(1f), so the two split the row's width equally after the 10.dp gap. For
 * example, a 300.dp row gives two 145.dp buttons. The labels are resolved by the caller, and each
 * click sends its own paired TasteFeedback.
 */
@Composable
private fun FeedbackRow(
    isSubmitting: Boolean,
    leftLabel: String,
    leftFeedback: TasteFeedback,
    rightLabel: String,
    rightFeedback: TasteFeedback,
    onFeedback: (TasteFeedback) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        FeedbackOption(
            label = leftLabel,
            enabled = !isSubmitting,
            modifier = Modifier.weight(1f),
            onClick = { onFeedback(leftFeedback) }
        )
        FeedbackOption(
            label = rightLabel,
            enabled = !isSubmitting,
            modifier = Modifier.weight(1f),
            onClick = { onFeedback(rightFeedback) }
        )
    }
}

/**
 * selected chooses a filled Button over an outlined one, and both share the 48.dp height and 12.dp
 * corners. FeedbackRow never passes selected, so every option renders outlined.
 */
@Composable
private fun FeedbackOption(
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    selected: Boolean = false
) {
    if (selected) {
        Button(onClick = onClick, modifier = modifier.height(48.dp), enabled = enabled, shape = RoundedCornerShape(12.dp)) {
            Text(label)
        }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier.height(48.dp), enabled = enabled, shape = RoundedCornerShape(12.dp)) {
            Text(label)
        }
    }
}
