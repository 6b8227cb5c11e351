/*
 * Holds the stateless cards that make up the profile screen, each wrapped in DetailCard. Data
 * arrives as plain parameters and leaves only through navigation callbacks, so no card reads or
 * changes view-model state itself. Cards with remote content choose among loading, error, empty
 * and filled states in a fixed priority order. Private helpers give titles, notes and round icons
 * the same typography and tint across cards. Settings rows share one clickable row layout with an
 * optional trailing value.
 */
package com.lorvilia.ui.screen.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CoffeeMaker
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lorvilia.R
import com.lorvilia.auth.LoginMethod
import com.lorvilia.localization.asString
import com.lorvilia.model.Device
import com.lorvilia.model.statusSubtitle
import com.lorvilia.network.CoffeeProfileMemoryItemDto
import com.lorvilia.ui.screen.device.detail.DetailCard
import com.lorvilia.ui.theme.BlueSoft as blueSoft
import com.lorvilia.ui.theme.OnSurface as onSurface
import com.lorvilia.ui.theme.OnSurfaceVariant as onSurfaceVariant
import com.lorvilia.ui.theme.Outline as outline
import com.lorvilia.ui.theme.Primary as primary

/** The user's picture from the sign-in provider, cropped to a circle. */
@Composable
fun ProfileAvatar(avatarUrl: String) {
    // Coil loads the URL asynchronously. Crop fills the 56 dp square before the circular clip, so
    // a non-square picture is cropped rather than stretched.
    AsyncImage(
        model = avatarUrl,
        contentDescription = stringResource(R.string.profile_avatar_description),
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape),
    )
}

/**
 * Shows the user's identity: the avatar or a placeholder, the name, the e-mail when it differs
 * from the name, the sign-in provider and the caller's brew-count label.
 */
@Composable
internal fun AccountCard(
    displayName: String,
    email: String,
    avatarUrl: String?,
    loginMethod: LoginMethod?,
    brewCountLabel: String,
) {
    DetailCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A null or blank URL falls back to a person icon of the same 56 dp size, so the text
            // column starts at the same spot either way.
            if (avatarUrl.isNullOrBlank()) {
                CardIcon(Icons.Default.Person, size = 56)
            } else {
                AccountAvatarContent(avatarUrl = avatarUrl)
            }
            // The weight gives the text column all the width the avatar leaves free.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(displayName, style = MaterialTheme.typography.titleLarge, color = onSurface)
                // The e-mail already stands as the name when no nickname is set.
                if (email.isNotBlank() && email != displayName) {
                    Text(email, style = MaterialTheme.typography.bodySmall, color = onSurfaceVariant)
                }
                Text(
                    text = loginMethod?.let {
                        // With a known login method, the provider's name is inserted into the
                        // signed-in text. A null method falls through the elvis to the plain
                        // signed-in text.
                        stringResource(R.string.profile_signed_in_provider, stringResource(it.providerNameRes))
                    } ?: stringResource(R.string.profile_signed_in),
                    style = MaterialTheme.typography.bodySmall,
                    color = onSurfaceVariant,
                )
                // The label is shown exactly as the caller formatted it; this card does no
                // counting.
                Text(brewCountLabel, style = MaterialTheme.typography.labelMedium, color = primary)
            }
        }
    }
}

/**
 * The when has no else branch, so a new LoginMethod constant will not compile until it gets a
 * provider name here.
 */
private val LoginMethod.providerNameRes: Int
    get() = when (this) {
        LoginMethod.GOOGLE -> R.string.provider_google
        LoginMethod.WECHAT -> R.string.provider_wechat
        LoginMethod.APPLE -> R.string.provider_apple
    }

/** What the buddy has learnt of the user's taste: the summary and the latest memories. */
@Composable
internal fun TasteMemoryCard(
    summary: String?,
    memories: List<CoffeeProfileMemoryItemDto>,
    isLoading: Boolean,
    hasError: Boolean,
) {
    DetailCard {
        CardTitle(stringResource(R.string.profile_taste_memory_title))
        // Loading is checked before error, and error before emptiness. A card that is reloading
        // after a failure therefore shows the loading note, not the stale error.
        when {
            isLoading -> CardNote(stringResource(R.string.profile_taste_memory_loading))
            hasError -> CardNote(stringResource(R.string.profile_taste_memory_error))
            // The empty note needs both a blank summary and no memories. Either one alone is
            // enough to render content.
            summary.isNullOrBlank() && memories.isEmpty() ->
                CardNote(stringResource(R.string.profile_taste_memory_empty))
            else -> {
                // A blank summary is skipped even when memories exist, so the list can appear
                // without a summary above it.
                summary?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = onSurface)
                }
                if (memories.isNotEmpty()) {
                    Text(
                        text = stringResource(R.string.profile_recent_memories),
                        style = MaterialTheme.typography.labelMedium,
                        color = onSurfaceVariant,
                    )
                    // Every memory passed in is rendered in list order; this card sets no limit on
                    // how many.
                    memories.forEach { memory ->
                        Text("• ${memory.content}", style = MaterialTheme.typography.bodySmall, color = onSurface)
                    }
                }
            }
        }
    }
}

/** The buddy's persona; adjusting it happens by talking to the buddy in chat. */
@Composable
internal fun BuddySoulCard(
    persona: String?,
    isLoading: Boolean,
    hasError: Boolean,
    onNavigateToChat: () -> Unit,
) {
    // The adjust button sits outside the when, so it appears in the loading, error and empty
    // states too, and chat stays reachable from every state.
    DetailCard {
        CardTitle(stringResource(R.string.profile_persona_title))
        when {
            isLoading -> CardNote(stringResource(R.string.profile_persona_loading))
            hasError -> CardNote(stringResource(R.string.profile_persona_error))
            // A null or blank persona shows the empty note, and the smart cast makes persona
            // non-null in the else branch.
            persona.isNullOrBlank() -> CardNote(stringResource(R.string.profile_persona_empty))
            else -> Text(persona, style = MaterialTheme.typography.bodyMedium, color = onSurface)
        }
        TextButton(onClick = onNavigateToChat) {
            Text(stringResource(R.string.profile_persona_adjust), color = primary)
        }
    }
}

/**
 * Summarises the device the caller chose as current, along with how many machines are linked. The
 * manage button hands control to onViewMachines.
 */
@Composable
internal fun CurrentCoffeeMachineCard(
    device: Device,
    totalDevices: Int,
    onViewMachines: () -> Unit,
) {
    DetailCard {
        CardTitle(stringResource(R.string.profile_current_machine))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CardIcon(Icons.Default.CoffeeMaker, size = 40)
            Column(modifier = Modifier.weight(1f)) {
                Text(device.name, style = MaterialTheme.typography.titleMedium, color = onSurface)
                Text(
                    text = when {
                        // Offline is tested first, so an offline device shows the offline text
                        // whatever its readiness. Only online devices that are not ready fall
                        // through to the device's own status subtitle.
                        !device.online -> stringResource(R.string.profile_machine_offline)
                        device.isReadyForBrew -> stringResource(R.string.profile_machine_ready)
                        else -> device.statusSubtitle().asString()
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = onSurfaceVariant,
                )
                // totalDevices is passed twice: once to choose the plural form and once as the
                // number in the text. For example, 1 picks the singular form and 3 the plural
                // form.
                Text(
                    text = pluralStringResource(R.plurals.profile_linked_machine_count, totalDevices, totalDevices),
                    style = MaterialTheme.typography.labelSmall,
                    color = outline,
                )
            }
        }
        TextButton(onClick = onViewMachines) {
            Text(stringResource(R.string.profile_manage), color = primary)
        }
    }
}

/**
 * A placeholder card with an icon, a title and a description and no action, for sections that have
 * nothing to show.
 */
@Composable
internal fun EmptyProfileCard(icon: ImageVector, title: String, description: String) {
    DetailCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CardIcon(icon, size = 40)
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = onSurface)
                Text(description, style = MaterialTheme.typography.bodySmall, color = onSurfaceVariant)
            }
        }
    }
}

/**
 * Two settings rows: language, which shows the current language label, and privacy, which shows no
 * value. Each row only forwards its tap to its callback.
 */
@Composable
internal fun SettingsCard(
    onNavigateToPrivacyCenter: () -> Unit,
    onNavigateToLanguage: () -> Unit,
    currentLanguageLabel: String,
) {
    DetailCard {
        SettingsRow(
            title = stringResource(R.string.profile_language),
            value = currentLanguageLabel,
            onClick = onNavigateToLanguage,
        )
        SettingsRow(
            title = stringResource(R.string.profile_privacy_legal),
            value = null,
            onClick = onNavigateToPrivacyCenter,
        )
    }
}

@Composable
private fun SettingsRow(title: String, value: String?, onClick: () -> Unit) {
    // clickable comes before the vertical padding, so the padded height is part of the touch
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = onSurface,
        )
        // With a null value nothing is drawn here, and the chevron follows the title's weighted
        // space directly.
        value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = onSurfaceVariant) }
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = outline)
    }
}

@Composable
private fun CardTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, color = onSurface)
}

@Composable
private fun CardNote(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = onSurfaceVariant)
}

/**
 * Draws the icon at half the circle's size using integer division. For example, 56 gives a 28 dp
 * glyph, and 41 gives a 20 dp glyph.
 */
@Composable
private fun CardIcon(icon: ImageVector, size: Int) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(blueSoft),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = primary, modifier = Modifier.size((size / 2).dp))
    }
}
