/*
 * Builds the profile tab's body: a fixed header above a scrolling column of cards, all fed by the
 * caller's parameters. The coffee profile, its loading flag and its error string decide what the
 * brew count, taste and persona cards show. Loaded data wins over the loading and error states.
 * The device list decides which machine card appears. Logout runs the view model's logout in the
 * caller's scope, then the caller's own callback.
 */
package com.lorvilia.ui.screen.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CoffeeMaker
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvilia.R
import com.lorvilia.auth.LoginMethod
import com.lorvilia.model.Device
import com.lorvilia.model.UserProfile
import com.lorvilia.network.CoffeeProfileResponse
import com.lorvilia.ui.component.MainTabHeader
import com.lorvilia.ui.theme.appScreenBackground
import com.lorvilia.ui.theme.Outline as outline
import com.lorvilia.viewmodel.AppViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of the profile screen, shown inside the refreshable container. */
@Composable
internal fun BoxScope.ProfileScreenContent(
    onNavigateToChat: () -> Unit,
    onNavigateToDevices: () -> Unit,
    onNavigateToPrivacyCenter: () -> Unit,
    onNavigateToLanguage: () -> Unit,
    currentLanguageLabel: String,
    scope: CoroutineScope,
    appViewModel: AppViewModel,
    onLogout: () -> Unit,
    userProfile: UserProfile,
    loginMethod: LoginMethod?,
    coffeeProfile: CoffeeProfileResponse?,
    isLoadingCoffeeProfile: Boolean,
    coffeeProfileError: String?,
    devices: List<Device>,
    hasResolvedDevices: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxSize().appScreenBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MainTabHeader(
            title = stringResource(R.string.profile),
            icon = Icons.Default.Person,
        )

        // weight(1f) gives this column all the height left under the header, so only the cards
        // scroll while the header stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val nickname = userProfile.nickname
            // Fall back to the e-mail address when no nickname is set
            val displayName = nickname.ifBlank { userProfile.email }
            val email = userProfile.email
            // Loaded stats win; otherwise the loading text comes first, then the error text, then
            // the empty text. For example, with no profile, loading true and an error set, the
            // loading text shows. With a profile whose brewStats is null, not loading and no
            // error, the empty text shows. completedCount is passed twice: once to pick the plural
            // form and once as the format argument.
            val brewCountLabel = coffeeProfile?.brewStats?.let { stats ->
                pluralStringResource(
                    R.plurals.profile_brew_count,
                    stats.completedCount,
                    stats.completedCount,
                )
            } ?: when {
                isLoadingCoffeeProfile -> stringResource(R.string.profile_brew_count_loading)
                coffeeProfileError != null -> stringResource(R.string.profile_brew_count_error)
                else -> stringResource(R.string.profile_brew_count_empty)
            }

            AccountCard(
                displayName = displayName,
                email = email,
                avatarUrl = userProfile.avatarUrl,
                loginMethod = loginMethod,
                brewCountLabel = brewCountLabel,
            )

            // isLoading and hasError are true only while no profile exists yet, so a refresh over
            // existing data keeps the summary and memories visible instead of replacing them.
            // memories becomes an empty list when any link in the chain is null.
            TasteMemoryCard(
                summary = coffeeProfile?.tasteProfile?.summary,
                memories = coffeeProfile?.recentMemories?.items.orEmpty(),
                isLoading = isLoadingCoffeeProfile && coffeeProfile == null,
                hasError = coffeeProfileError != null && coffeeProfile == null,
            )
            // Uses the same no-profile-yet guard as the taste card, so both cards switch between
            // loading, error and content together.
            BuddySoulCard(
                persona = coffeeProfile?.persona?.description,
                isLoading = isLoadingCoffeeProfile && coffeeProfile == null,
                hasError = coffeeProfileError != null && coffeeProfile == null,
                onNavigateToChat = onNavigateToChat,
            )

            // The non-empty check guards devices.first(), which throws on an empty list.
            if (devices.isNotEmpty()) {
                // A device flagged current is preferred; otherwise the first one is shown. With
                // three devices and the second flagged current, the card shows the second and
                // totalDevices is 3.
                val device = devices.firstOrNull { it.isCurrent } ?: devices.first()
                CurrentCoffeeMachineCard(
                    device = device,
                    totalDevices = devices.size,
                    onViewMachines = onNavigateToDevices,
                )
            } else {
                // hasResolvedDevices separates "confirmed no machines" from "device list not known
                // yet", choosing the matching title and body pair.
                EmptyProfileCard(
                    icon = Icons.Default.CoffeeMaker,
                    title = stringResource(
                        if (hasResolvedDevices) R.string.profile_no_machine_title
                        else R.string.profile_machine_unresolved_title
                    ),
                    description = if (hasResolvedDevices) {
                        stringResource(R.string.profile_no_machine_body)
                    } else {
                        stringResource(R.string.profile_machine_unresolved_body)
                    },
                )
            }

            SettingsCard(
                onNavigateToPrivacyCenter = onNavigateToPrivacyCenter,
                onNavigateToLanguage = onNavigateToLanguage,
                currentLanguageLabel = currentLanguageLabel,
            )

            // Keyed on the three captured values, so the same lambda is reused across
            // recompositions and rebuilt only when one of them changes.
            val handleLogout: () -> Unit = remember(scope, appViewModel, onLogout) {
                {
                    // The two calls run in sequence in one coroutine, so onLogout runs only after
                    // logout() returns; if logout() throws, onLogout is not reached.
                    scope.launch {
                        appViewModel.logout()
                        onLogout()
                    }
                }
            }

            OutlinedButton(
                onClick = handleLogout,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                // No content description because the text beside the icon already labels the
                // button.
                Icon(
                    imageVector = Icons.Default.Logout,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.profile_logout), color = MaterialTheme.colorScheme.error)
            }

            // The version string literal is the format argument of profile_version. Its own align
            // overrides the column's Start alignment for this item only.
            Text(
                text = stringResource(R.string.profile_version, "1.0.1-qa.11"),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = MaterialTheme.typography.labelSmall,
                color = outline,
            )
        }
    }
}
