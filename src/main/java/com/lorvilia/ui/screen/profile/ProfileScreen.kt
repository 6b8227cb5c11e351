/*
 * Collects four AppViewModel flows and keeps the coffee-profile load state in remembered
 * MutableStates. Those states are handed to loadCoffeeProfile on entry and to refreshCoffeeProfile
 * on pull-to-refresh, so both loaders write the same states that the content reads. Everything is
 * then passed down to ProfileScreenContent as values and callbacks, together with the language
 * label worked out here.
 */
package com.lorvilia.ui.screen.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.lorvilia.R
import com.lorvilia.localization.AppLanguage
import com.lorvilia.localization.AppLocaleManager
import com.lorvilia.localization.LorviLiaLanguages
import com.lorvilia.network.CoffeeProfileResponse
import com.lorvilia.ui.component.RefreshableScreen
import com.lorvilia.viewmodel.AppViewModel
import kotlinx.coroutines.launch

/**
 * The profile tab: the coffee profile loads on entry and again on pull-to-refresh (which also
 * refreshes the machines); logout ends in onLogin.
 */
@Composable
fun ProfileScreen(
    viewModel: AppViewModel,
    onDeviceList: () -> Unit,
    onChat: () -> Unit,
    onPrivacyCenter: () -> Unit,
    onLanguageSettings: () -> Unit,
    onLogin: () -> Unit,
) {
    val userProfile by viewModel.userProfile.collectAsState()
    val loginMethod by viewModel.loginMethod.collectAsState()
    val devices by viewModel.devices.collectAsState()
    val hasResolvedDevices by viewModel.hasResolvedDevices.collectAsState()
    val scope = rememberCoroutineScope()
    // This flag is handed to refreshCoffeeProfile, so it is that function that drives the
    // pull-to-refresh indicator.
    val isRefreshing = remember { mutableStateOf(false) }
    // These states are remembered, not saved, so they live only while ProfileScreen stays in
    // composition. Returning to the tab starts from null and loads again.
    val isLoadingCoffeeProfile = remember { mutableStateOf(false) }
    val coffeeProfile = remember { mutableStateOf<CoffeeProfileResponse?>(null) }
    val coffeeProfileError = remember { mutableStateOf<String?>(null) }
    // Resolved here because stringResource works only during composition; the suspend loaders
    // receive the finished string.
    val profileLoadFailedMessage = stringResource(R.string.profile_load_failed)
    // The app language as chosen: "follow system", or the chosen language's own name.
    val currentLanguageLabel = when (val language = AppLocaleManager.currentLanguage()) {
        // If no supported language matches an explicit choice, the raw language tag itself is
        // shown as the label.
        AppLanguage.System -> stringResource(R.string.language_follow_system)
        is AppLanguage.Explicit -> LorviLiaLanguages.catalog.supportedLanguages
            .firstOrNull { LorviLiaLanguages.catalog.matches(language, it) }
            ?.nativeName ?: language.languageTag
    }

    // Keyed on Unit, so the effect runs once each time the screen enters composition, not on
    // recomposition. It is cancelled when the screen leaves.
    LaunchedEffect(Unit) {
        loadCoffeeProfile(
            appViewModel = viewModel,
            isLoadingCoffeeProfile = isLoadingCoffeeProfile,
            coffeeProfile = coffeeProfile,
            coffeeProfileError = coffeeProfileError,
            profileLoadFailedMessage = profileLoadFailedMessage,
        )
    }

    // Each refresh is launched in the remembered scope, so it outlives the gesture callback but is
    // cancelled when the screen leaves composition.
    RefreshableScreen(
        isRefreshing = isRefreshing.value,
        onRefresh = {
            scope.launch {
                refreshCoffeeProfile(
                    appViewModel = viewModel,
                    isRefreshingCoffeeProfile = isRefreshing,
                    isLoadingCoffeeProfile = isLoadingCoffeeProfile,
                    coffeeProfile = coffeeProfile,
                    coffeeProfileError = coffeeProfileError,
                    profileLoadFailedMessage = profileLoadFailedMessage,
                )
            }
        },
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // onLogin is passed as onLogout, so finishing a logout navigates to the login flow.
            ProfileScreenContent(
                onNavigateToChat = onChat,
                onNavigateToDevices = onDeviceList,
                onNavigateToPrivacyCenter = onPrivacyCenter,
                onNavigateToLanguage = onLanguageSettings,
                currentLanguageLabel = currentLanguageLabel,
                scope = scope,
                appViewModel = viewModel,
                onLogout = onLogin,
                userProfile = userProfile,
                loginMethod = loginMethod,
                coffeeProfile = coffeeProfile.value,
                isLoadingCoffeeProfile = isLoadingCoffeeProfile.value,
                coffeeProfileError = coffeeProfileError.value,
                devices = devices,
                hasResolvedDevices = hasResolvedDevices,
            )
        }
    }
}
